package de.obsafen.mclogger.paper.listeners;

import de.obsafen.mclogger.paper.PaperLoggerPlugin;

import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Writes player deaths. Deaths of other entities are written by EntityListener.onDeath.
 */
public class PlayerDeathListener implements Listener {

    private final PaperLoggerPlugin plugin;

    public PlayerDeathListener(PaperLoggerPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent event) {
        Player p = event.getEntity();
        Location loc = p.getLocation();

        // Falls back to "UNKNOWN" when the player has no recorded last damage.
        EntityDamageEvent last = p.getLastDamageCause();
        String cause = last != null ? last.getCause().name() : "UNKNOWN";
        // The killer columns are filled only when a player got the kill. The killer type is the
        // type of whatever entity dealt the last damage, a mob as well as a player.
        Player killer = p.getKiller();
        String killerType = last instanceof EntityDamageByEntityEvent byEntity
                ? byEntity.getDamager().getType().name() : null;

        // Item type to total amount, e.g. {"DIRT": 64, "IRON_SWORD": 1}. Null when nothing dropped.
        Map<String, Object> itemsLost = null;
        if (!event.getDrops().isEmpty()) {
            itemsLost = new HashMap<>();
            for (ItemStack item : event.getDrops()) {
                itemsLost.merge(item.getType().name(), item.getAmount(), (a, b) -> (int) a + (int) b);
            }
        }

        plugin.getDb().insertDeath(p.getUniqueId().toString(), p.getName(),
                loc.getWorld().getName(), loc.getX(), loc.getY(), loc.getZ(),
                event.deathMessage() != null ? PlainTextComponentSerializer.plainText().serialize(event.deathMessage()) : null,
                cause,
                killer != null ? killer.getUniqueId().toString() : null,
                killer != null ? killer.getName() : null,
                killerType, p.getLevel(), itemsLost);
    }
}
