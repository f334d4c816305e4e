/*
 * Exercises the plug-in end to end through Host: each test builds a Host with optional config and
 * economy YAML, fires Bukkit events or dispatches /refill, then checks calls on the mocked player,
 * the slot arrays and the economy balance saved on disk. Delayed effects are checked on both sides
 * of host.runTasks, so a test can tell what happens at once from what the scheduler defers.
 */
package me.solbevo.soup;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Effect;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class SoupPluginTest {

	/**
	 * A null expected type requires every slot to be empty; otherwise every slot must hold that
	 * type.
	 */
	private static void assertAll(ItemStack[] slots, Material type) {
		for (ItemStack item : slots) {
			assertEquals(type, item == null ? null : item.getType());
		}
	}

	/**
	 * Puts the item in the hand and sets health and food before firing the right-click, so the
	 * plug-in reads these values.
	 */
	private static void eat(Host host, Material hand, double health, int food) {
		host.slots[0] = new ItemStack(hand);
		when(host.player.getHealth()).thenReturn(health);
		when(host.player.getFoodLevel()).thenReturn(food);
		host.pluginManager.callEvent(new PlayerInteractEvent(host.player, Action.RIGHT_CLICK_AIR, host.slots[0], null, BlockFace.SELF));
	}

	private static void refillWithPermission(Host host) {
		when(host.player.hasPermission("hypnozsoup.refill")).thenReturn(true);
		host.commands.dispatch(host.player, "refill");
	}

	/**
	 * This reads the file on disk rather than the plug-in's memory; it reflects a withdrawal only
	 * because the economy saves its config each time.
	 */
	private static double balance(Host host) {
		return YamlConfiguration.loadConfiguration(new File(host.plugins, "Vault/config.yml")).getDouble("balances.Steve");
	}

	@Test
	public void enableWritesEveryDefaultAndActsOnTheConfig() throws Exception {
		final Host fresh = new Host(null, null);
		final YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(fresh.plugins, "SolbevoSoup/config.yml"));
		assertEquals(282, config.getInt("items.soup"));
		assertEquals(281, config.getInt("items.bowl"));
		assertFalse(config.getBoolean("options.disabledrop", true));
		assertFalse(config.getBoolean("options.enableblood", true));
		assertTrue(config.getBoolean("options.usesound", false));
		assertTrue(config.getBoolean("options.usesigns", false));
		assertEquals(0, config.getInt("options.refillcost", -1));

		// With items.soup overridden, mushroom soup stops healing while an apple heals 10 to 17.
		final Host apple = new Host("items:\n  soup: 260\n", null);
		eat(apple, Material.MUSHROOM_SOUP, 10, 20);
		verify(apple.player, never()).setHealth(anyDouble());
		eat(apple, Material.APPLE, 10, 20);
		verify(apple.player).setHealth(17.0);
	}

	@Test
	public void soupHealsThenFeedsAndLeavesABowl() throws Exception {
		// Healing adds 7 and caps at 20: 10 becomes 17, and 15 becomes 20 rather than 22. At full
		// health, food rises by 7 with the same cap: 5 becomes 12, 15 becomes 20. The bowl
		// replaces the soup only after runTasks.
		final Host host = new Host(null, null);
		eat(host, Material.MUSHROOM_SOUP, 10, 20);
		verify(host.player).setHealth(17.0);
		assertEquals(Material.MUSHROOM_SOUP, host.slots[0].getType());
		host.runTasks();
		assertEquals(Material.BOWL, host.slots[0].getType());
		eat(host, Material.MUSHROOM_SOUP, 15, 20);
		verify(host.player).setHealth(20.0);
		eat(host, Material.MUSHROOM_SOUP, 20, 5);
		verify(host.player).setFoodLevel(12);
		eat(host, Material.MUSHROOM_SOUP, 20, 15);
		verify(host.player).setFoodLevel(20);
	}

	@Test
	public void soupDoesNothingWhenFullOrNotInHand() throws Exception {
		final Host host = new Host(null, null);
		// At full health and food the soup is left alone, and a bowl in hand is ignored outright,
		// so no bowl swap is ever queued.
		eat(host, Material.MUSHROOM_SOUP, 20, 20);
		eat(host, Material.BOWL, 10, 5);
		host.runTasks();
		verify(host.player, never()).setHealth(anyDouble());
		verify(host.player, never()).setFoodLevel(anyInt());
		assertEquals(Material.BOWL, host.slots[0].getType());
		assertTrue(Host.tasks.isEmpty());
	}

	@Test
	public void refillNeedsPermission() throws Exception {
		final Host host = new Host(null, null);
		// The permission is never granted here, so the player mock answers false.
		host.commands.dispatch(host.player, "refill");
		verify(host.player).sendMessage(ChatColor.RED + "No permission.");
		verify(host.player, never()).addPotionEffect(any());
		assertTrue(Host.tasks.isEmpty());
	}

	@Test
	public void refillIsFreeWithoutVault() throws Exception {
		// With a cost set but no economy plug-in loaded, the refill still goes ahead and its
		// message names no price.
		final Host host = new Host("options:\n  refillcost: 5\n", null);
		refillWithPermission(host);
		final ArgumentCaptor<PotionEffect> effects = ArgumentCaptor.forClass(PotionEffect.class);
		verify(host.player, times(3)).addPotionEffect(effects.capture());
		final List<PotionEffectType> types = new ArrayList<PotionEffectType>();
		for (PotionEffect effect : effects.getAllValues()) {
			types.add(effect.getType());
		}
		assertTrue(types.containsAll(Arrays.asList(PotionEffectType.BLINDNESS, PotionEffectType.SLOW, PotionEffectType.WEAKNESS)));
		// Slot 5 is still empty because filling is deferred to the scheduler; the three effects
		// are applied at once.
		assertNull(host.slots[5]);
		host.runTasks();
		assertAll(host.slots, Material.MUSHROOM_SOUP);
		verify(host.player).sendMessage(ChatColor.GREEN + "You have refilled your inventory!");
	}

	@Test
	public void paidRefillWithdrawsTheCostFromVault() throws Exception {
		final Host host = new Host("options:\n  refillcost: 20\n", "balances:\n  Steve: 50\n");
		refillWithPermission(host);
		host.runTasks();
		// The balance of 50 minus the cost of 20 leaves 30 saved in the economy's config.
		assertEquals(30.0, balance(host), 0);
		assertAll(host.slots, Material.MUSHROOM_SOUP);
		verify(host.player).sendMessage(ChatColor.GREEN + "You have refilled your inventory for " + ChatColor.YELLOW + "$20");
	}

	@Test
	public void paidRefillRefusesTooLittleMoney() throws Exception {
		// A balance of 10 is below the cost of 20, so nothing is withdrawn and no slot is filled,
		// not even the hand, which this test never sets.
		final Host host = new Host("options:\n  refillcost: 20\n", "balances:\n  Steve: 10\n");
		refillWithPermission(host);
		host.runTasks();
		verify(host.player).sendMessage(ChatColor.RED + "You don't have enough money!");
		assertEquals(10.0, balance(host), 0);
		assertAll(host.slots, null);
	}

	/**
	 * The event is returned so the caller can read whether a listener cancelled it.
	 */
	private static PlayerDropItemEvent drop(Host host, Material type) {
		final Item item = mock(Item.class);
		when(item.getItemStack()).thenReturn(new ItemStack(type));
		final PlayerDropItemEvent event = new PlayerDropItemEvent(host.player, item);
		host.pluginManager.callEvent(event);
		return event;
	}

	@Test
	public void dropOfSoupIsCancelledOnlyWhenDisabled() throws Exception {
		// Only soup is blocked when dropping is disabled; a bowl still drops, and the default
		// config blocks nothing.
		final Host disabled = new Host("options:\n  disabledrop: true\n", null);
		assertTrue(drop(disabled, Material.MUSHROOM_SOUP).isCancelled());
		verify(disabled.player).sendMessage(contains("You can't drop that!"));
		assertFalse(drop(disabled, Material.BOWL).isCancelled());
		assertFalse(drop(new Host(null, null), Material.MUSHROOM_SOUP).isCancelled());
	}

	private static String[] writeSign(Host host, String line) {
		final SignChangeEvent event = new SignChangeEvent(mock(Block.class), host.player, new String[] { line, "a", "b", "c" });
		host.pluginManager.callEvent(event);
		return event.getLines();
	}

	private static void clickSign(Host host, String line) {
		final Block block = mock(Block.class);
		final Sign sign = mock(Sign.class);
		// A wall sign is one of the two block types the sign handler accepts.
		when(block.getType()).thenReturn(Material.WALL_SIGN);
		when(block.getState()).thenReturn(sign);
		when(sign.getLine(0)).thenReturn(line);
		host.pluginManager.callEvent(new PlayerInteractEvent(host.player, Action.RIGHT_CLICK_BLOCK, null, block, BlockFace.NORTH));
	}

	@Test
	public void soupSignsAreMadeWithPermissionAndOpenFreeSoup() throws Exception {
		final Host host = new Host(null, null);
		final ItemStack[] chest = new ItemStack[54];
		final Inventory inventory = Host.inventory(chest);
		// Bukkit.createInventory goes through the shared server, so the stub hands the plug-in an
		// array-backed chest the test can inspect.
		when(Host.server.createInventory(null, 54, ChatColor.GOLD + "Free soup")).thenReturn(inventory);
		// Without the create permission the sign comes back unchanged.
		assertArrayEquals(new String[] { "[soup]", "a", "b", "c" }, writeSign(host, "[soup]"));
		when(host.player.hasPermission("hypnozsoup.createsign")).thenReturn(true);
		assertArrayEquals(new String[] { ChatColor.AQUA + "[SOUP]", "", "", "" }, writeSign(host, "[Soup]"));

		// A different first line must not open anything, since the tag match is exact.
		clickSign(host, "[Shop]");
		verify(host.player, never()).openInventory(any(Inventory.class));
		clickSign(host, ChatColor.AQUA + "[SOUP]");
		verify(host.player).openInventory(inventory);
		// All 54 chest slots end up holding soup.
		assertAll(chest, Material.MUSHROOM_SOUP);
	}

	@Test
	public void soupSignsDoNothingWhenDisabled() throws Exception {
		// With signs disabled, permission is not enough: the tag stays as typed and clicks open
		// nothing.
		final Host host = new Host("options:\n  usesigns: false\n", null);
		when(host.player.hasPermission("hypnozsoup.createsign")).thenReturn(true);
		assertEquals("[soup]", writeSign(host, "[soup]")[0]);
		clickSign(host, ChatColor.AQUA + "[SOUP]");
		verify(host.player, never()).openInventory(any(Inventory.class));
	}

	@Test
	public void damageBleedsOnlyWhenBloodIsEnabled() throws Exception {
		final Host bloody = new Host("options:\n  enableblood: true\n", null);
		bloody.pluginManager.callEvent(new EntityDamageEvent(bloody.player, DamageCause.FALL, 1.0));
		// Only the blood option makes damage play the effect at the player's own location; the
		// default config plays nothing.
		verify(bloody.world).playEffect(bloody.location, Effect.STEP_SOUND, Material.REDSTONE_BLOCK);

		final Host plain = new Host(null, null);
		plain.pluginManager.callEvent(new EntityDamageEvent(plain.player, DamageCause.FALL, 1.0));
		verify(plain.world, never()).playEffect(any(), any(), any());
	}
}
