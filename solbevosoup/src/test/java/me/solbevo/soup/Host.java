/*
 * Builds a throwaway plug-in environment for tests: one shared mock Server, plus a plugins folder,
 * plug-in manager, command map and mocked player for each Host. The mock scheduler queues tasks
 * instead of running them. The constructor lays out configs and jars, wires the player's inventory
 * to a plain array, then loads, registers and enables every plug-in it finds. Tests fire events
 * through pluginManager or dispatch commands, inspect slots, and call runTasks to let delayed work
 * happen. The task queue and listener registrations are global, so each new Host clears them.
 */
package me.solbevo.soup;

import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.PluginCommandYamlParser;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.SimpleServicesManager;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** The server around the plug-in: Bukkit's own plug-in manager and command map over a mocked host. */
class Host {
	/**
	 * Bukkit.setServer accepts only one server per JVM, so this mock is static and shared by every
	 * Host.
	 */
	static final Server server = mock(Server.class);
	static final List<Runnable> tasks = new ArrayList<Runnable>();

	static {
		final BukkitScheduler scheduler = mock(BukkitScheduler.class);
		// Both scheduling calls only record the Runnable (argument 1); nothing runs until
		// runTasks. ArrayList.add always returns true, so the first yields task id 1 and the
		// second a mock task.
		doAnswer(a -> tasks.add(a.getArgument(1)) ? 1 : 0).when(scheduler).scheduleSyncDelayedTask(any(), any(Runnable.class), anyLong());
		doAnswer(a -> tasks.add(a.getArgument(1)) ? mock(BukkitTask.class) : null).when(scheduler).runTaskLater(any(), any(Runnable.class), anyLong());
		when(server.getScheduler()).thenReturn(scheduler);
		when(server.getLogger()).thenReturn(Logger.getLogger("Host"));
		when(server.getUpdateFolder()).thenReturn("update");
		// This placeholder answers until a Host constructor swaps in its real manager.
		when(server.getPluginManager()).thenReturn(mock(PluginManager.class));
		Bukkit.setServer(server);
	}

	final File plugins;
	final SimplePluginManager pluginManager;
	final SimpleCommandMap commands = new SimpleCommandMap(server);
	/**
	 * Slot 0 doubles as the hand; 36 slots is what assertAll walks to check a full refill.
	 */
	final ItemStack[] slots = new ItemStack[36];
	final CraftPlayer player = mock(CraftPlayer.class);
	final World world = mock(World.class);
	final Location location = new Location(world, 1, 2, 3);

	/** A plugins folder with SolbevoSoup's config.yml (and, when given, the Vault stand-in and its config.yml). */
	Host(String config, String vaultConfig) throws Exception {
		// Listeners are dispatched through static handler lists, so without this an earlier Host's
		// plug-in would also react to this Host's events.
		tasks.clear();
		HandlerList.unregisterAll();
		// A fresh folder per Host keeps one test's saved config from leaking into another.
		plugins = Files.createTempDirectory(new File("target").toPath(), "plugins").toFile();
		write("SolbevoSoup", config);
		// The plugin.jar system property must name the built plug-in jar, since new File(null)
		// throws.
		copy(System.getProperty("plugin.jar"));
		if (vaultConfig != null) {
			write("Vault", vaultConfig);
			copy(System.getProperty("vault.jar"));
		}
		pluginManager = new SimplePluginManager(server, commands);
		pluginManager.registerInterface(JavaPluginLoader.class);
		when(server.getPluginManager()).thenReturn(pluginManager);
		// A new services manager per Host means an Economy registered by an earlier Host is not
		// seen.
		when(server.getServicesManager()).thenReturn(new SimpleServicesManager());

		final PlayerInventory inventory = inventory(slots);
		when(player.getName()).thenReturn("Steve");
		when(player.getInventory()).thenReturn(inventory);
		when(player.getItemInHand()).thenAnswer(a -> inventory.getItemInHand());
		// Writing straight into slot 0 lets the plug-in's hand swap show up in slots.
		doAnswer(a -> slots[0] = a.getArgument(0)).when(player).setItemInHand(any());
		when(player.getWorld()).thenReturn(world);
		when(player.getLocation()).thenReturn(location);
		// Health 20 and food 20 make the player full by default; tests change these per call.
		when(player.getHealth()).thenReturn(20.0);
		when(player.getFoodLevel()).thenReturn(20);

		for (Plugin plugin : pluginManager.loadPlugins(plugins)) {
			// Commands are parsed from each plug-in's descriptor so commands.dispatch can reach
			// them.
			commands.registerAll(plugin.getName(), PluginCommandYamlParser.parse(plugin));
			pluginManager.enablePlugin(plugin);
		}
	}

	/** An inventory whose slots are the array; slot 0 is the hand. */
	static PlayerInventory inventory(final ItemStack[] slots) {
		final PlayerInventory inventory = mock(PlayerInventory.class);
		// With no null slot, indexOf gives -1, matching Bukkit's "no empty slot".
		when(inventory.firstEmpty()).thenAnswer(a -> Arrays.asList(slots).indexOf(null));
		when(inventory.addItem(any())).thenAnswer(a -> {
			// The item goes into the first null slot, and the empty map reports nothing left over.
			// With every slot filled the index is -1 and the array store throws.
			slots[Arrays.asList(slots).indexOf(null)] = a.getArgument(0);
			return new HashMap<Integer, ItemStack>();
		});
		// The live array is returned, so the plug-in's changes to contents and the test's view
		// stay the same.
		when(inventory.getContents()).thenReturn(slots);
		when(inventory.getItemInHand()).thenAnswer(a -> slots[0] == null ? new ItemStack(Material.AIR) : slots[0]);
		return inventory;
	}

	void runTasks() {
		// Tasks run in scheduling order and the list is not cleared, so a second call runs them
		// all again.
		for (Runnable task : tasks) {
			task.run();
		}
	}

	private void write(String plugin, String yaml) throws Exception {
		// A null yaml writes nothing, leaving the plug-in to create its own default config.
		if (yaml != null) {
			new File(plugins, plugin).mkdirs();
			Files.write(new File(plugins, plugin + "/config.yml").toPath(), yaml.getBytes("UTF-8"));
		}
	}

	private void copy(String jar) throws Exception {
		Files.copy(new File(jar).toPath(), new File(plugins, new File(jar).getName()).toPath());
	}
}
