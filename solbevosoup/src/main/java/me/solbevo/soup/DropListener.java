/*
 * Cancels a player's item drop when the dropped stack matches the configured soup item and the
 * drop-disable option is on, and tells the player why.
 */
package me.solbevo.soup;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerDropItemEvent;

public class DropListener implements Listener {

	@EventHandler
	public void onItemDrop(PlayerDropItemEvent e) {
		final Material soup = Material.getMaterial(Main.soupItem);
		final Player p = e.getPlayer();

		// If the configured ID maps to no material, soup is null and equals is false, so no drop
		// is blocked.
		if (e.getItemDrop().getItemStack().getType().equals(soup) && Main.disableDrop) {
			e.setCancelled(true);
			p.sendMessage(String.format("%s[%s!%s] %sYou can't drop that!", ChatColor.GRAY, ChatColor.RED,
					ChatColor.GRAY, ChatColor.DARK_RED));
		}
	}
}
