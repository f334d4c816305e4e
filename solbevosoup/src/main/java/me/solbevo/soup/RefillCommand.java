/*
 * Handles the refill command. After a permission check it either charges the configured cost
 * through Vault or refills for free. In both cases it applies blindness, slowness and weakness for
 * 100 ticks, then after a 100-tick delay fills every empty inventory slot with single soup items.
 */
package me.solbevo.soup;

import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class RefillCommand {

	public static void refill(final Player p) {
		final Material soup = Material.getMaterial(Main.soupItem);

		if (!p.hasPermission("hypnozsoup.refill")) {
			p.sendMessage(ChatColor.RED + "No permission.");
			return;
		} else {
			final int cost = Main.refillCost;
			// The paid path needs both a Vault hook and a positive cost. A cost of zero or less,
			// or no Vault, falls through to the free branch.
			if (Main.vaultEnabled && cost > 0) {
				// A balance below the cost returns here, before any withdrawal is tried.
				if (Main.econ.getBalance(p) < cost) {
					p.sendMessage(ChatColor.RED + "You don't have enough money!");
					return;
				}
				EconomyResponse r = Main.econ.withdrawPlayer(p, cost);
				if(r.transactionSuccess()) {
					p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 100, 0));
					// Potion amplifiers start at 0, so 4 is level V. The free branch uses 9, level
					// X, which gives stronger effects.
					p.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 100, 4));
					p.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 100, 4));
					// The delay is in server ticks, matching the 100-tick effect duration, so the
					// soup arrives as the effects end.
					Bukkit.getScheduler().scheduleSyncDelayedTask(Main.getPlugin(), new Runnable() {
						@Override
						public void run() {
							// The loop stops once firstEmpty returns -1, meaning no empty slot is
							// left.
							while(p.getInventory().firstEmpty() != -1) {
								p.getInventory().addItem(new ItemStack(soup, 1));
							} p.sendMessage(ChatColor.GREEN + "You have refilled your inventory for " + ChatColor.YELLOW + "$" + cost);
						}
					}, 100L);
				} else {
					p.sendMessage(String.format(ChatColor.RED + "An error occured: %s", r.errorMessage));
				}
			} else {
				p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 100, 0));
				p.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 100, 9));
				p.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 100, 9));
				Bukkit.getScheduler().scheduleSyncDelayedTask(Main.getPlugin(), new Runnable() {
					@Override
					public void run() {
						while(p.getInventory().firstEmpty() != -1) {
							p.getInventory().addItem(new ItemStack(soup, 1));
						} p.sendMessage(ChatColor.GREEN + "You have refilled your inventory!");
					}
				}, 100L);
			}
		}
	}
}
