/*
 * Records entity activity in the plugin database by handling Bukkit entity events at MONITOR
 * priority and skipping cancelled ones, so each write reflects the outcome other handlers settled
 * on. Every handler reads the affected entity's world, coordinates, type and UUID, collects any
 * acting player and an event-specific details map, then passes them to the database from
 * plugin.getDb() in one insert call. Player-on-player hits go to a separate player-stat insert
 * instead of an entity-event insert. The only state is the plugin reference, so handlers are
 * independent and need no call order.
 */
package de.obsafen.mclogger.paper.listeners;

import de.obsafen.mclogger.paper.PaperLoggerPlugin;

import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.EntityTameEvent;

public class EntityListener implements Listener {

    /**
     * Supplies the database; getDb() is called again on each event rather than being cached here.
     */
    private final PaperLoggerPlugin plugin;

    public EntityListener(PaperLoggerPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSpawn(EntitySpawnEvent event) {
        // Items, xp orbs and arrows are not logged
        Entity e = event.getEntity();
        // Only these three types are filtered, so any other entity, including other projectiles,
        // reaches the insert.
        if (e instanceof Item
                || e instanceof ExperienceOrb
                || e instanceof Arrow) return;

        String killerUuid = null;
        String killerName = null;
        // When the spawned entity is itself a player, the killer fields hold that player's UUID
        // and name; for every other entity they stay null.
        if (e instanceof Player p) {
            killerUuid = p.getUniqueId().toString();
            killerName = p.getName();
        }

        Map<String, Object> details = new HashMap<>();
        // Only CreatureSpawnEvent carries a spawn reason, so spawns from a plain EntitySpawnEvent
        // are tagged "other".
        details.put("spawn_reason", event instanceof CreatureSpawnEvent c ? c.getSpawnReason().name() : "other");
        // Entities that are not a Mob, such as armor stands, record has_ai as false because the
        // pattern match fails.
        details.put("has_ai", e instanceof Mob mob && mob.hasAI());

        // Every insertEntityEvent call in this class uses the same positional order: kind, world,
        // x, y, z, entity type, entity UUID, plain-text custom name (null when unnamed), actor
        // UUID and name, cause, damage amount, details. Spawn passes no cause and 0.0 damage.
        plugin.getDb().insertEntityEvent("spawn",
                e.getWorld().getName(),
                e.getLocation().getX(),
                e.getLocation().getY(),
                e.getLocation().getZ(),
                e.getType().name(),
                e.getUniqueId().toString(),
                e.customName() != null ? PlainTextComponentSerializer.plainText().serialize(e.customName()) : null,
                killerUuid, killerName, null, 0.0, details);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(EntityDeathEvent event) {
        var e = event.getEntity();
        // Player deaths are skipped, so only non-player deaths reach the entity log.
        if (e instanceof Player) return;

        // getKiller only yields a player, so a mob killed by another mob or by the environment
        // gets null killer fields.
        Player killer = e.getKiller();
        String killerUuid = killer != null ? killer.getUniqueId().toString() : null;
        String killerName = killer != null ? killer.getName() : null;

        // The cause is the enum name of the last damage cause, so a fall death gives FALL; with no
        // recorded damage it becomes "UNKNOWN".
        String cause = e.getLastDamageCause() != null
                ? e.getLastDamageCause().getCause().name() : "UNKNOWN";

        Map<String, Object> details = new HashMap<>();
        // Only the number of dropped stacks and the XP amount are kept, not the items themselves.
        details.put("drops", event.getDrops().size());
        details.put("exp", event.getDroppedExp());

        plugin.getDb().insertEntityEvent("death",
                e.getWorld().getName(),
                e.getLocation().getX(),
                e.getLocation().getY(),
                e.getLocation().getZ(),
                e.getType().name(),
                e.getUniqueId().toString(),
                e.customName() != null ? PlainTextComponentSerializer.plainText().serialize(e.customName()) : null,
                killerUuid, killerName, cause, 0.0, details);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        // Only direct player hits on non-players are logged; when the damager is a projectile the
        // player fired, the damager is not a Player and the hit is skipped.
        if (!(event.getDamager() instanceof Player p)) return;
        if (event.getEntity() instanceof Player) return; // player hits are logged by onPvP

        var e = event.getEntity();
        // This is the only entity insert that passes a real damage value: getFinalDamage, the
        // amount after reductions. The attacking player fills the actor fields and the damage
        // cause name fills the cause.
        plugin.getDb().insertEntityEvent("damage",
                e.getWorld().getName(),
                e.getLocation().getX(),
                e.getLocation().getY(),
                e.getLocation().getZ(),
                e.getType().name(),
                e.getUniqueId().toString(),
                e.customName() != null ? PlainTextComponentSerializer.plainText().serialize(e.customName()) : null,
                p.getUniqueId().toString(), p.getName(),
                event.getCause().name(),
                event.getFinalDamage(), null);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTame(EntityTameEvent event) {
        // Tamers that are not players are ignored, and the custom name is passed as null even if
        // the animal has one.
        if (!(event.getOwner() instanceof Player p)) return;
        var e = event.getEntity();
        plugin.getDb().insertEntityEvent("tame",
                e.getWorld().getName(),
                e.getLocation().getX(),
                e.getLocation().getY(),
                e.getLocation().getZ(),
                e.getType().name(),
                e.getUniqueId().toString(),
                null, p.getUniqueId().toString(), p.getName(), null, 0.0, null);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreed(EntityBreedEvent event) {
        var e = event.getEntity();
        // Without a player breeder, both actor fields are null but the birth is still logged.
        var breeder = event.getBreeder() instanceof Player pl ? pl : null;

        Map<String, Object> details = new HashMap<>();
        details.put("mother", event.getMother().getType().name());
        details.put("father", event.getFather().getType().name());
        // bred_with is the material name of the item used, and it is added only when the event
        // reports an item.
        if (event.getBredWith() != null) {
            details.put("bred_with", event.getBredWith().getType().name());
        }

        // The logged type, position and UUID belong to the offspring; the parents appear only as
        // type names in details.
        plugin.getDb().insertEntityEvent("breed",
                e.getWorld().getName(),
                e.getLocation().getX(),
                e.getLocation().getY(),
                e.getLocation().getZ(),
                e.getType().name(),
                e.getUniqueId().toString(),
                null,
                breeder != null ? breeder.getUniqueId().toString() : null,
                breeder != null ? breeder.getName() : null,
                null, 0.0, details);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent event) {
        // blocks_destroyed counts the block list as it stands at MONITOR time, after earlier
        // handlers may have trimmed it.
        var e = event.getEntity();
        Map<String, Object> details = new HashMap<>();
        details.put("blocks_destroyed", event.blockList().size());
        details.put("yield", event.getYield());

        plugin.getDb().insertEntityEvent("explode",
                e.getWorld().getName(),
                e.getLocation().getX(),
                e.getLocation().getY(),
                e.getLocation().getZ(),
                e.getType().name(),
                e.getUniqueId().toString(),
                null, null, null, null, 0.0, details);
    }

    /**
     * This shares its event with onDamage, which returns early for player victims, so a
     * player-on-player hit is written once, here, and never as an entity event.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPvP(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) return;
        if (!(event.getDamager() instanceof Player attacker)) return;

        Map<String, Object> details = new HashMap<>();
        details.put("cause", event.getCause().name());
        details.put("damage", event.getFinalDamage());
        // Health is read before this hit is applied, so the remaining health is estimated and
        // clamped at zero: 4.0 health taking 6.5 damage records 0.0, not -2.5.
        details.put("victim_health_after", Math.max(0.0, victim.getHealth() - event.getFinalDamage()));

        // The attacker fills the first UUID/name pair and the victim the second.
        plugin.getDb().insertPlayerStat("pvp_hit",
                attacker.getUniqueId().toString(),
                attacker.getName(),
                victim.getUniqueId().toString(),
                victim.getName(), details);
    }
}
