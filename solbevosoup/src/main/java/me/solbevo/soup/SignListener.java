/*
 * Turns player-written signs whose first line reads "[soup]" into colour-coded soup signs, and
 * opens a fresh chest of soup to anyone who right-clicks such a sign. Both handlers do nothing
 * when Main.useSigns is off.
 */
package me.solbevo.soup;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class SignListener implements Listener {

	@EventHandler
	public void onSignChange(SignChangeEvent e) {
		final Player p = e.getPlayer();
		// The tag is matched ignoring case, so "[Soup]" also qualifies, but only for players with
		// the create permission.
		if (e.getLine(0).equalsIgnoreCase("[soup]") && p.hasPermission("hypnozsoup.createsign") && Main.useSigns) {
			e.setLine(0, ChatColor.AQUA + "[SOUP]");
			e.setLine(1, "");
			e.setLine(2, "");
			e.setLine(3, "");
		}
	}

	@EventHandler
	public void onPlayerInteract(PlayerInteractEvent e) {
		if (e.getAction() == Action.RIGHT_CLICK_BLOCK && Main.useSigns) {
			if (e.getClickedBlock().getType() == Material.WALL_SIGN || e.getClickedBlock().getType() == Material.SIGN_POST) {
				final Sign s = (Sign) e.getClickedBlock().getState();
				// The match is exact, colour code included, so the plain-text tag or any other
				// sign is ignored.
				if (s.getLine(0).equals(ChatColor.AQUA + "[SOUP]")) {
					final Material soup = Material.getMaterial(Main.soupItem);
					// A new 54-slot inventory is built on every click, so soup taken from one
					// chest never empties the sign for later clicks.
					final Inventory inv = Bukkit.createInventory(null, 54, ChatColor.GOLD + "Free soup");
					for (int i = 0; i < 54; i++) {
						inv.addItem(new ItemStack(soup));
					}
					e.getPlayer().openInventory(inv);
				}
			}
		}
	}
}
