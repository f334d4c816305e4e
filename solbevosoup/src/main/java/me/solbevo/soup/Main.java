/*
 * Plugin entry point. On enable it writes default config keys, registers its listeners, hooks
 * Vault's economy service if one is present, and copies config values into public static fields.
 * The other classes read those statics directly (item IDs, refill cost, feature flags) instead of
 * holding config, so the values only mean anything once onEnable has run. getPlugin exposes the
 * running instance as the owner for scheduled tasks, and the refill command is handed to
 * RefillCommand.
 */
package me.solbevo.soup;

import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener {
	private static final Logger log = Logger.getLogger("Minecraft");
	public static Economy econ = null;
	public static boolean vaultEnabled = true;
	public static boolean disableDrop = false;
	public static boolean enableBlood = false;
	public static boolean useSigns = false;
	public static boolean useSound = false;
	/**
	 * Numeric item IDs that the listeners turn into a Material with Material.getMaterial on each
	 * event.
	 */
	public static int soupItem;
	public static int bowlItem;
	public static int refillCost;

	/**
	 * Set at the start of onEnable and cleared in onDisable; delayed tasks in the other classes
	 * pass it as their owner.
	 */
	private static Plugin plugin;

	@Override
	public void onEnable() {
		plugin = this;
		getConfig().options().header(
				"SolbevoSoup plugin by SampleAuthor.\r\n" 
						+ "NOTE: Vault is required if you want to change the refill cost!\r\n"
						+ "http://dev.bukkit.org/bukkit-plugins/vault/");
		getConfig().addDefault("items.soup", 282);
		getConfig().addDefault("items.bowl", 281);
		getConfig().addDefault("options.disabledrop", false);
		getConfig().addDefault("options.enableblood", false);
		getConfig().addDefault("options.usesound", true);
		getConfig().addDefault("options.usesigns", true);
		getConfig().addDefault("options.refillcost", 0);
		// copyDefaults followed by saveConfig adds any missing keys to the config file and keeps
		// values that are already set.
		getConfig().options().copyDefaults(true);
		saveConfig();
		getServer().getPluginManager().registerEvents(this, this);
		getServer().getPluginManager().registerEvents(new SoupListener(), plugin);
		getServer().getPluginManager().registerEvents(new SignListener(), plugin);
		getServer().getPluginManager().registerEvents(new DropListener(), plugin);
		getServer().getPluginManager().registerEvents(new BloodEffect(), plugin);

		// Without Vault only the refill cost is disabled; the rest of the config still loads
		if (!setupEconomy()) {
			log.severe(String.format("[%s] - Refill cost disabled due to no Vault dependency found!", getDescription().getName()));
			vaultEnabled = false;
		}

		// These two flags are only ever set to true here, so when an option is off the field keeps
		// its initial false.
		if (this.getConfig().getBoolean("options.usesigns")) {
			useSigns = true;
		}

		if (this.getConfig().getBoolean("options.usesound")) {
			useSound = true;
		}

		disableDrop = getConfig().getBoolean("options.disabledrop");
		enableBlood = getConfig().getBoolean("options.enableblood");
		soupItem = getConfig().getInt("items.soup");
		bowlItem = getConfig().getInt("items.bowl");
		refillCost = getConfig().getInt("options.refillcost");
	}

	@Override
	public void onDisable() {
		plugin = null;
	}

	public static Plugin getPlugin() {
		return plugin;
	}

	/**
	 * Returns false when no Vault plugin is loaded, no Economy provider is registered, or the
	 * provider is null. econ is only assigned in the last case, and vaultEnabled is set false
	 * whenever this fails.
	 */
	private boolean setupEconomy() {
		if (getServer().getPluginManager().getPlugin("Vault") == null) {
			return false;
		}
		RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
		if (rsp == null) {
			return false;
		}
		econ = rsp.getProvider();
		return econ != null;
	}

	@Override
	public  boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		Player p = (Player) sender;
		// Any other command name still returns true and does nothing.
		if (cmd.getName().equalsIgnoreCase("refill")) {
			RefillCommand.refill(p);
		} return true;
	}
}
