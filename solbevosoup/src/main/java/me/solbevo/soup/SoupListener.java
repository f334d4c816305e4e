/*
 * Lets a right-click with the configured soup item consume it. At exactly 20 health it restores
 * hunger; below that it heals. Either way it can play a burp sound, and it swaps the held item for
 * a bowl one tick later.
 */
package me.solbevo.soup;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class SoupListener implements Listener {

	@EventHandler
	public void onPlayerInteract(PlayerInteractEvent e) {
		final Material soup = Material.getMaterial(Main.soupItem);
		final Player p = e.getPlayer();
		if (e.getPlayer().getItemInHand().getType() != soup)
			return;

		if (e.getAction() == Action.RIGHT_CLICK_AIR || e.getAction() == Action.RIGHT_CLICK_BLOCK) {
			// At 20 health with food already at 20, neither branch matches and the soup is kept.
			if (p.getInventory().getItemInHand().getType() == soup && p.getHealth() == 20.0 && p.getFoodLevel() < 20) {
				// Adding 7 stops at 20: food 12 becomes 19, while food 13 or above is set straight
				// to 20.
				if (p.getFoodLevel() < 13) {
					p.setFoodLevel(p.getFoodLevel() + 7);
					p.setSaturation(6);
					if (Main.useSound) {
					p.playSound(p.getLocation(), Sound.BURP, 1.0F, 1.0F);
					}
					setBowl(p);
				} else {
					p.setFoodLevel(20);
					p.setSaturation(6);
					if (Main.useSound) {
					p.playSound(p.getLocation(), Sound.BURP, 1.0F, 1.0F);
					}
					setBowl(p);
				}
			} else if (p.getInventory().getItemInHand().getType() == soup && p.getHealth() < 20.0) {
				// Health 13 becomes 20. Above 13, for example 15, health is set to 20 instead of
				// 22.
				if (p.getHealth() <= 13.0) {
					p.setHealth(p.getHealth() + 7.0);
					if (Main.useSound) {
					p.playSound(p.getLocation(), Sound.BURP, 1.0F, 1.0F);
					}
					setBowl(p);
				} else {
					p.setHealth(20.0);
					if (Main.useSound) {
					p.playSound(p.getLocation(), Sound.BURP, 1.0F, 1.0F);
					}
					setBowl(p);
				}
			}
		}
	}

	/**
	 * The bowl swap runs one tick later through the scheduler, after the current interaction event
	 * has finished.
	 */
	public void setBowl(final Player p) {
		new BukkitRunnable() {
			Material bowl = Material.getMaterial(Main.bowlItem);
			@Override
			public void run() {
				p.setItemInHand(new ItemStack(bowl, 1));
			}
		}.runTaskLater(Main.getPlugin(), 1);
	}
}
