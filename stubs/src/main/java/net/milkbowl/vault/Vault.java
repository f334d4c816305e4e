// Stand-in for the Vault plug-in, which no registry here serves: registers an Economy whose
// balances are kept in this plug-in's config.yml under balances.<player name>.
package net.milkbowl.vault;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class Vault extends JavaPlugin implements Economy {

	@Override
	public void onEnable() {
		// Unlike the real Vault, this plug-in is itself the Economy it registers.
		getServer().getServicesManager().register(Economy.class, this, this, ServicePriority.Normal);
	}

	@Override
	public double getBalance(OfflinePlayer player) {
		return getConfig().getDouble("balances." + player.getName());
	}

	@Override
	public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
		final double balance = getBalance(player);
		if (amount > balance) {
			return new EconomyResponse("Insufficient funds: " + balance);
		}
		getConfig().set("balances." + player.getName(), balance - amount);
		saveConfig();
		return new EconomyResponse(null);
	}
}
