/*
 * Plays a step effect with redstone-block particles and sound at the location of any damaged
 * living entity, but only while the blood option in Main is on.
 */
package me.solbevo.soup;

import org.bukkit.Effect;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;

public class BloodEffect implements Listener {

	@EventHandler
	public void onEntityDamage(EntityDamageEvent e) {
		final Entity entity = e.getEntity();

		if (Main.enableBlood && entity instanceof LivingEntity) {
			entity.getWorld().playEffect(entity.getLocation(), Effect.STEP_SOUND, Material.REDSTONE_BLOCK);
		}
	}
}
