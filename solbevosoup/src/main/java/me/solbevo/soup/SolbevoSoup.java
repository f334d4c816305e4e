/*
 * Makes a configured soup item restore health or food when right-clicked, lets permitted players
 * create signs that open a view full of soup, and offers a refill command that fills a player's
 * empty slots with soup after a delay. onEnable writes config defaults, registers this object as
 * its own listener and tries to hook an economy through Vault. The vaultEnabled flag it sets
 * decides whether onCommand charges the configured cost. Item ids and options are reread from the
 * config on every event or command.
 */
package me.solbevo.soup;

import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Sign;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class SolbevoSoup extends JavaPlugin implements Listener {
	private static final Logger log = Logger.getLogger("Minecraft");
	/**
	 * Set only by setupEconomy and left null when no provider is found.
	 */
	public static Economy econ = null;
	
	/**
	 * Starts true and is cleared when setupEconomy fails; onCommand charges only while it is true
	 * and the cost is above zero.
	 */
	boolean vaultEnabled = true;
	
	@Override
	public void onEnable() {
		getConfig().options().header("SolbevoSoup plugin by ExampleDev.\r\n"
				+ "NOTE: Vault is required if you want to change the refill cost!\r\n"
				+ "http://dev.bukkit.org/bukkit-plugins/vault/");
		getConfig().addDefault("items.soup", 282);
		getConfig().addDefault("items.bowl", 281);
		getConfig().addDefault("options.usesound", true);
		getConfig().addDefault("options.usesigns", true);
		getConfig().addDefault("options.refillcost", 0);
		// With copyDefaults on, keys missing from the file are filled in, and saveConfig then
		// writes them out.
		getConfig().options().copyDefaults(true);
		
		saveConfig();
		
		getServer().getPluginManager().registerEvents(this, this);
		// Listeners are already registered at this point, so soup and sign handling work even when
		// the economy hook fails.
		if (!setupEconomy()) {
	        log.severe(String.format("[%s] - Refill cost disabled due to no Vault dependency found!", getDescription().getName()));
	        vaultEnabled = false;
	        return;
	    }
	}
	
	/**
	 * Returns true only when the Vault plugin is loaded, an Economy service is registered and its
	 * provider is non-null.
	 */
	private boolean setupEconomy() {
	    if (getServer().getPluginManager().getPlugin("Vault") == null) {
	        return false;
	    }
	    RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
	    if (rsp == null) {
	    	return false;
	    }
	    econ = (Economy) rsp.getProvider();
	    if(econ != null) return true;
	    return false;
	}
	
	@EventHandler
	public void onPlayerInteract(PlayerInteractEvent e) {
		final Material soup = Material.getMaterial(getConfig().getInt("items.soup"));
		Material bowl = Material.getMaterial(getConfig().getInt("items.bowl"));
		Player p = e.getPlayer();
		
		if(e.getAction() == Action.RIGHT_CLICK_BLOCK && getConfig().getBoolean("options.usesigns")) {
			if(e.getClickedBlock().getType() == Material.WALL_SIGN || e.getClickedBlock().getType() == Material.SIGN_POST) {
				Sign s = (Sign)e.getClickedBlock().getState();
				// Matches only the aqua-colored line that onSignChange writes, so a sign with
				// plain typed text does not open the view.
				if(s.getLine(0).equals(ChatColor.AQUA + "[SOUP]")) {
					Inventory inv = Bukkit.createInventory(null, 54, ChatColor.GOLD + "Free soup");
					for(int i = 0; i <= 54; i++) {
						inv.addItem(new ItemStack(getConfig().getInt("items.soup")));
					}
					p.openInventory(inv);
				}
			}
		}
		
		// Reached after the sign check as well, so clicking a soup sign while holding soup also
		// eats it.
		if(e.getPlayer().getItemInHand().getType() != soup)
			return;
		
		if(e.getAction() == Action.RIGHT_CLICK_AIR || e.getAction() == Action.RIGHT_CLICK_BLOCK) {
			// Cancelled so the held item's normal use does not run alongside the custom effect.
			e.setCancelled(true);
			// Food is restored only at full health of 20; otherwise control falls to the healing
			// branch.
			if (p.getInventory().getItemInHand().getType() == soup && p.getHealth() == 20 && p.getFoodLevel() < 20) {

				// Example: food 10 becomes 17; food 15 takes the else branch and is set to 20, so
				// food never exceeds 20.
				if (p.getFoodLevel() < 13) {
					p.setFoodLevel(p.getFoodLevel() + 7);
					p.setSaturation(6);
					if(getConfig().getBoolean("options.usesound"))
						p.getWorld().playSound(p.getLocation(), Sound.BURP, 10, 1);
					p.setItemInHand(new ItemStack(bowl, 1));
				} else {
					p.setFoodLevel(20);
					p.setSaturation(6);
					if(getConfig().getBoolean("options.usesound"))
						p.getWorld().playSound(p.getLocation(), Sound.BURP, 10, 1);
					p.setItemInHand(new ItemStack(bowl, 1));
				}
				// Returning here keeps one soup from both feeding and healing.
				return;
			}

			if (p.getInventory().getItemInHand().getType() == soup && p.getHealth() < 20) {

				// Example: health 13 becomes 20, while 16 takes the else branch and is set to 20;
				// either way the soup is swapped for one bowl.
				if (p.getHealth() <= 13) {
					p.setHealth(p.getHealth() + 7);
					if(getConfig().getBoolean("options.usesound"))
					p.getWorld().playSound(p.getLocation(), Sound.BURP, 10, 1);
					p.setItemInHand(new ItemStack(bowl, 1));
				} else {
					p.setHealth(20);
					if(getConfig().getBoolean("options.usesound"))
					p.getWorld().playSound(p.getLocation(), Sound.BURP, 10, 1);
					p.setItemInHand(new ItemStack(bowl, 1));
				}
			}
		}
	}
	
	public boolean onCommand(final CommandSender sender, Command cmd, String label, String[] args) {
		final Player p = (Player)sender;
		final Material soup = Material.getMaterial(getConfig().getInt("items.soup"));
		if(cmd.getName().equalsIgnoreCase("refill")) {
			if(p.hasPermission("hypnozsoup.refill")) {
				// Read on every call; a cost of zero or less, or a missing economy, sends the
				// player to the free branch below.
				final int cost = getConfig().getInt("options.refillcost");
				if(vaultEnabled && cost > 0) {
					if(econ.getBalance(p) < cost) {
						p.sendMessage(ChatColor.RED + "You don't have enough money!");
						return true;
					}
					
					// The balance is checked first and the money is taken now, before the delayed
					// refill runs.
					EconomyResponse r = econ.withdrawPlayer(p, cost);
					
					if(r.transactionSuccess()) {
						// The effects last 100 ticks, the same as the scheduler delay, so they
						// cover the wait until the refill.
						p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 100, 0));
						p.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 100, 9));
						p.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 100, 9));
				        Bukkit.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
				        	public void run() {
				        		// Adds one soup per pass until firstEmpty returns -1, meaning no
				        		// slot is empty.
				        		while(p.getInventory().firstEmpty() != -1) {
				        			p.getInventory().addItem(new ItemStack(soup, 1));
				        		}
				        		p.sendMessage(ChatColor.GREEN + "You have refilled your inventory for " + ChatColor.YELLOW + "$" + cost);
				        	}
				        }, 100);
				    } else {
				        p.sendMessage(String.format(ChatColor.RED + "An error occured: %s", r.errorMessage));
				    }
				} else {
					p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 100, 0));
					p.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 100, 9));
					p.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 100, 9));
			        Bukkit.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
			        	public void run() {
			        		while(p.getInventory().firstEmpty() != -1) {
			        			p.getInventory().addItem(new ItemStack(soup, 1));
			        		}
			        		p.sendMessage(ChatColor.GREEN + "You have refilled your inventory!");
			        	}
			        }, 100);
				}
			} else {
				p.sendMessage(ChatColor.RED + "No permission.");
			}
		}
		// Returns true on every path, so the command's usage message is never shown.
		return true;
	}
	
	@EventHandler
	public void onSignChange(SignChangeEvent e) {
		Player p = e.getPlayer();
		// The tag is matched without regard to case, but only for players with the permission and
		// only while signs are enabled.
		if(e.getLine(0).equalsIgnoreCase("[soup]") && p.hasPermission("hypnozsoup.createsign") && getConfig().getBoolean("options.usesigns")) {
			e.setLine(0, ChatColor.AQUA + "[SOUP]");
			// Clearing the other lines leaves only the tag on the sign.
			e.setLine(1, "");
			e.setLine(2, "");
			e.setLine(3, "");
		}
	}
}
