package de.obsafen.mclogger.paper.listeners;

import de.obsafen.mclogger.paper.PaperLoggerPlugin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerLevelChangeEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Writes teleports, sign edits, and level and game-mode changes as player stats.
 */
public class PlayerMiscListener implements Listener {

    private final PaperLoggerPlugin plugin;

    public PlayerMiscListener(PaperLoggerPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        Player p = event.getPlayer();
        Location from = event.getFrom();
        Location to = event.getTo();
        plugin.getDb().insertTeleport(p.getUniqueId().toString(), p.getName(),
                from.getWorld().getName(), from.getX(), from.getY(), from.getZ(),
                to.getWorld().getName(), to.getX(), to.getY(), to.getZ(),
                event.getCause().name());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSignChange(SignChangeEvent event) {
        Player p = event.getPlayer();
        Block b = event.getBlock();
        // The four lines are stored as plain text, as the player wrote them.
        plugin.getDb().insertSignEdit(p.getUniqueId().toString(), p.getName(),
                b.getWorld().getName(), b.getX(), b.getY(), b.getZ(),
                plain(event.line(0)), plain(event.line(1)), plain(event.line(2)), plain(event.line(3)));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLevelChange(PlayerLevelChangeEvent event) {
        Player p = event.getPlayer();
        plugin.getDb().insertPlayerStat("level_change", p.getUniqueId().toString(), p.getName(),
                String.valueOf(event.getOldLevel()), String.valueOf(event.getNewLevel()), null);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameModeChange(PlayerGameModeChangeEvent event) {
        Player p = event.getPlayer();
        // The event fires before the change, so the player still has the old game mode.
        plugin.getDb().insertPlayerStat("gamemode_change", p.getUniqueId().toString(), p.getName(),
                p.getGameMode().name(), event.getNewGameMode().name(), null);
    }

    /** A missing line is stored as NULL. */
    private String plain(Component line) {
        return line != null ? PlainTextComponentSerializer.plainText().serialize(line) : null;
    }
}
