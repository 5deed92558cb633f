/*
 * Logs player sessions in the plugin database: login refreshes the stored player record, and join,
 * quit and kick each write a server event with a details map. Join stores the current time in
 * loginTimes under the player's UUID, and quit removes it to compute playtime, so the two pair up
 * per player. That map is the only state the handlers share.
 */
package de.obsafen.mclogger.paper.listeners;

import de.obsafen.mclogger.paper.PaperLoggerPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Captures player lifecycle events: login, join, quit, kick.
 */
public class PlayerSessionListener implements Listener {

    private final PaperLoggerPlugin plugin;
    /**
     * Join time in milliseconds for each online player; an entry lasts from join until quit
     * removes it.
     */
    private final Map<UUID, Long> loginTimes = new ConcurrentHashMap<>();

    public PlayerSessionListener(PaperLoggerPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLogin(PlayerLoginEvent event) {
        Player p = event.getPlayer();
        // The login result is not checked, so the upsert also runs for logins the server refuses;
        // a missing address is stored as "unknown".
        String ip = event.getAddress() != null ? event.getAddress().getHostAddress() : "unknown";
        // The display name is cut to its first 64 characters before storing, while the name,
        // locale tag and op flag are stored as they are.
        plugin.getDb().upsertPlayer(
                p.getUniqueId().toString(),
                p.getName(),
                p.getDisplayName().length() > 64 ? p.getDisplayName().substring(0, 64) : p.getDisplayName(),
                ip,
                p.locale().toLanguageTag(),
                p.isOp()
        );
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        loginTimes.put(p.getUniqueId(), System.currentTimeMillis());

        String ip = p.getAddress() != null
                ? p.getAddress().getAddress().getHostAddress() : "unknown";

        Map<String, Object> details = new HashMap<>();
        // A suppressed (null) join message is stored as an empty string.
        details.put("join_message", event.joinMessage() != null
                ? PlainTextComponentSerializer.plainText().serialize(event.joinMessage()) : "");
        // hasPlayedBefore is negated, so true marks a player's first join.
        details.put("first_join", !p.hasPlayedBefore());
        details.put("gamemode", p.getGameMode().name());

        plugin.getDb().insertServerEvent("player_join", p.getName() + " joined the server", details);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player p = event.getPlayer();
        UUID uuid = p.getUniqueId();
        // remove both reads and clears the entry, which keeps the map from growing. Joining at
        // 1,000,000 ms and quitting at 1,125,500 ms gives 125 s, because integer division drops
        // the remainder; with no stored join time, playtime is 0.
        Long storedLogin = loginTimes.remove(uuid);
        long durationSec = storedLogin != null
                ? (System.currentTimeMillis() - storedLogin) / 1000 : 0;

        Map<String, Object> details = new HashMap<>();
        details.put("reason", event.getReason().name());
        details.put("playtime_sec", durationSec);

        plugin.getDb().insertServerEvent("player_quit", p.getName() + " left the server", details);
    }

    /**
     * Because cancelled events are ignored, a kick that is cancelled before MONITOR is not logged.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onKick(PlayerKickEvent event) {
        Player p = event.getPlayer();
        Map<String, Object> details = new HashMap<>();
        // The kick reason text is stored in details and also repeated in the summary message.
        details.put("reason", event.getReason());
        details.put("cause", event.getCause().name());

        plugin.getDb().insertServerEvent("player_kick", p.getName() + " was kicked: " + event.getReason(), details);
    }
}
