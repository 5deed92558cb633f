package de.obsafen.mclogger.paper.listeners;

import de.obsafen.mclogger.paper.PaperLoggerPlugin;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.weather.LightningStrikeEvent;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.event.world.PortalCreateEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;

/**
 * Writes world loads and unloads, weather changes, lightning strikes and portal creation. Events
 * without a position store NULL coordinates.
 */
public class WorldListener implements Listener {

    private final PaperLoggerPlugin plugin;

    public WorldListener(PaperLoggerPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onWorldLoad(WorldLoadEvent event) {
        plugin.getDb().insertWorldEvent("world_load", event.getWorld().getName(), null, null, null, null);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onWorldUnload(WorldUnloadEvent event) {
        plugin.getDb().insertWorldEvent("world_unload", event.getWorld().getName(), null, null, null, null);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onWeatherChange(WeatherChangeEvent event) {
        Map<String, Object> details = new HashMap<>();
        details.put("weather", event.toWeatherState() ? "rain" : "clear");
        plugin.getDb().insertWorldEvent("weather_change", event.getWorld().getName(), null, null, null, details);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLightning(LightningStrikeEvent event) {
        Location loc = event.getLightning().getLocation();
        Map<String, Object> details = new HashMap<>();
        details.put("cause", event.getCause().name());
        plugin.getDb().insertWorldEvent("lightning_strike", event.getWorld().getName(),
                loc.getX(), loc.getY(), loc.getZ(), details);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPortalCreate(PortalCreateEvent event) {
        Map<String, Object> details = new HashMap<>();
        details.put("reason", event.getReason().name());
        details.put("blocks", event.getBlocks().size());
        // The position is that of the portal's first block, or NULL when the list is empty.
        BlockState first = event.getBlocks().isEmpty() ? null : event.getBlocks().get(0);
        plugin.getDb().insertWorldEvent("portal_create", event.getWorld().getName(),
                first != null ? (double) first.getX() : null,
                first != null ? (double) first.getY() : null,
                first != null ? (double) first.getZ() : null, details);
    }
}
