/*
 * Records proxy activity for each player in the database through the plugin's DB helper. A login
 * stores its time in loginTimes, and the disconnect takes it back out to close the session with
 * its duration. A pre-connect remembers the target server in pendingTargets, and onServerConnected
 * consumes it when writing the switch row. Backend servers send "uuid|/command" keys on the
 * "mclogger:logged" channel into paperLoggedCommands. Each player command is checked against that
 * set 300 ms later and written only if no key was reported. Chat and commands are tagged with the
 * current server name, or with the proxy name when there is none.
 */
package de.obsafen.mclogger.velocity.listeners;

import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;

import de.obsafen.mclogger.velocity.VelocityLoggerPlugin;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listens to Velocity proxy events and writes them to the database.
 */
public class VelocityEventListener {

    /**
     * Source of the database helper, logger and scheduler used by every handler.
     */
    private final VelocityLoggerPlugin plugin;
    /**
     * Epoch milliseconds at login per player, which onDisconnect removes to compute the session
     * length.
     */
    private final Map<UUID, Long> loginTimes = new ConcurrentHashMap<>();

    /**
     * Keys ("uuid|/command") of commands that the Paper backend reported as already logged.
     */
    private final Set<String> paperLoggedCommands = ConcurrentHashMap.newKeySet();

    /**
     * Target server chosen at pre-connect, by player; the switch row gets it once connected.
     */
    private final Map<UUID, String> pendingTargets = new ConcurrentHashMap<>();

    public VelocityEventListener(VelocityLoggerPlugin plugin) {
        this.plugin = plugin;
    }

    // ─────────────────────────── login / disconnect ──────────────────────────

    @Subscribe(order = PostOrder.LAST)
    public void onLogin(PostLoginEvent event) {
        Player p = event.getPlayer();
        // The time is stored before any database call, so it exists for onDisconnect even if a
        // write below is slow.
        loginTimes.put(p.getUniqueId(), System.currentTimeMillis());

        // Falls back to "unknown" when the player has no remote address, so the player, session
        // and event rows always get an ip value.
        String ip = p.getRemoteAddress() != null
            ? p.getRemoteAddress().getAddress().getHostAddress()
            : "unknown";

        // The player row is upserted before the session row is opened for the same uuid.
        plugin.getDb().upsertPlayer(p.getUniqueId().toString(), p.getUsername(), ip);
        String clientBrand = p.getClientBrand() != null ? p.getClientBrand() : "unknown";
        plugin.getDb().insertSessionLogin(p.getUniqueId().toString(), p.getUsername(), ip, clientBrand);

        Map<String, Object> details = new HashMap<>();
        details.put("ip", ip);
        details.put("client_brand", p.getClientBrand() != null ? p.getClientBrand() : "unknown");
        details.put("protocol", p.getProtocolVersion().getProtocol());
        details.put("ping", p.getPing());
        // Labels the connection "java" when the proxy reports online mode, otherwise
        // "offline/bedrock".
        details.put("online_mode", p.isOnlineMode() ? "java" : "offline/bedrock");

        plugin.getDb().insertProxyEvent("login", p.getUniqueId().toString(),
            p.getUsername(), null, null, ip, details);

        plugin.getLogger().info("[MCLogger] LOGIN: " + p.getUsername() + " (" + ip + ")");
    }

    @Subscribe(order = PostOrder.LAST)
    public void onDisconnect(DisconnectEvent event) {
        Player p = event.getPlayer();
        UUID uuid = p.getUniqueId();

        // Removing the entry means a second disconnect for the same uuid gets no login time and
        // logs 0 seconds. Login at 1,000,000 ms and disconnect at 1,125,500 ms gives 125,500 /
        // 1000 = 125 s, because integer division truncates.
        Long loginTimeMs = loginTimes.remove(uuid);
        long durationSec = loginTimeMs != null
            ? (System.currentTimeMillis() - loginTimeMs) / 1000
            : 0L;

        // The session is closed on the player's current server, or on the proxy name if they are
        // on no server.
        String lastServer = p.getCurrentServer()
            .map(s -> s.getServerInfo().getName())
            .orElse(plugin.getDb().getProxyName());

        plugin.getDb().closeSession(uuid.toString(), lastServer, durationSec);

        Map<String, Object> details = new HashMap<>();
        details.put("reason", event.getLoginStatus().name());
        details.put("session_duration_sec", durationSec);
        details.put("current_server", lastServer);

        // Unlike lastServer, the from field here is null rather than the proxy name when there is
        // no current server.
        plugin.getDb().insertProxyEvent("disconnect", uuid.toString(), p.getUsername(),
            p.getCurrentServer().map(s -> s.getServerInfo().getName()).orElse(null),
            null, null, details);

        plugin.getLogger().info("[MCLogger] DISCONNECT: " + p.getUsername()
            + " (duration: " + durationSec + "s, reason: " + event.getLoginStatus().name() + ")");
    }

    // ─────────────────────────── server switches ─────────────────────────────

    @Subscribe(order = PostOrder.LAST)
    public void onServerConnected(ServerConnectedEvent event) {
        Player p = event.getPlayer();
        // Empty on a first join, which the log line below prints as "joining".
        String from = event.getPreviousServer().map(s -> s.getServerInfo().getName()).orElse(null);
        String to   = event.getServer().getServerInfo().getName();

        Map<String, Object> details = new HashMap<>();
        details.put("ping", p.getPing());
        // Consumes the target stored at pre-connect, and stores null if none was recorded.
        details.put("target_server",
            pendingTargets.remove(p.getUniqueId()));

        plugin.getDb().insertProxyEvent("server_switch", p.getUniqueId().toString(),
            p.getUsername(), from, to, null, details);

        plugin.getLogger().info("[MCLogger] SERVER-SWITCH: " + p.getUsername()
            + " | " + (from != null ? from : "joining") + " → " + to);
    }

    @Subscribe(order = PostOrder.LAST)
    public void onServerPreConnect(ServerPreConnectEvent event) {
        // A result with no server sends the player nowhere, so nothing is remembered.
        if (event.getResult().getServer().isEmpty()) return;
        Player p = event.getPlayer();

        // Only remembered: the connection may still fail, so onServerConnected writes the switch.
        pendingTargets.put(p.getUniqueId(),
            event.getResult().getServer().get().getServerInfo().getName());
    }

    // ─────────────────────── plugin message from Paper ───────────────────────

    /**
     * Empfängt auf dem Channel "mclogger:logged" die Keys von Befehlen, die Paper
     * bereits geloggt hat, und merkt sie in paperLoggedCommands vor, damit
     * onCommand denselben Befehl NICHT nochmal loggt.
     */
    @Subscribe
    public void onPluginMessage(PluginMessageEvent event) {
        // Messages on other channels are left untouched for other listeners.
        if (!event.getIdentifier().getId().equals("mclogger:logged")) return;

        // The result is set to handled before the source check, so even non-backend messages on
        // this channel are not forwarded.
        event.setResult(PluginMessageEvent.ForwardResult.handled());

        // Only backend servers report logged commands
        if (!(event.getSource() instanceof ServerConnection)) return;

        // Payload: "uuid|/command"
        String key = new String(event.getData(), StandardCharsets.UTF_8);
        // Stored as sent, so a backend key only matches when it has exactly onCommand's format,
        // e.g. "<uuid>|/spawn" for the command "spawn".
        paperLoggedCommands.add(key);
    }

    // ─────────────────────────────── commands ────────────────────────────────

    /**
     * Logt Befehle, die Paper nicht innerhalb von 300ms über den Channel
     * "mclogger:logged" als bereits geloggt gemeldet hat (→ onPluginMessage oben).
     */
    @Subscribe(order = PostOrder.LAST)
    public void onCommand(CommandExecuteEvent event) {
        // Only players are logged, so console and other command sources are skipped.
        if (!(event.getCommandSource() instanceof Player)) return;
        Player p = (Player) event.getCommandSource();

        String rawCommand = event.getCommand();
        // The "/" is added here because the key must match the backend payload, and the stored
        // command text gets the same prefix.
        String key = p.getUniqueId() + "|/" + rawCommand;

        // The server is resolved now, before the delay, so a switch during the 300 ms does not
        // change the logged server.
        String serverName = p.getCurrentServer()
            .map(s -> s.getServerInfo().getName())
            .orElse(plugin.getDb().getProxyName());

        // Prüfe nach 300ms ob Paper diesen Command schon gemeldet hat
        plugin.getServer().getScheduler()
            .buildTask(plugin, () -> {
                // remove() consumes the marker, so a later run of the same command by the same
                // player needs a new report before it is skipped again.
                if (paperLoggedCommands.remove(key)) return; // Paper hat ihn geloggt → nicht doppelt
                plugin.getDb().insertCommandWithServer(p.getUniqueId().toString(),
                    p.getUsername(), serverName, "/" + rawCommand);
            })
            .delay(Duration.ofMillis(300))
            .schedule();
    }

    // ──────────────────────────────── chat ───────────────────────────────────

    @Subscribe(order = PostOrder.LAST)
    public void onChat(PlayerChatEvent event) {
        // Chat that an earlier listener denied is not logged.
        if (!event.getResult().isAllowed()) return;
        Player p = event.getPlayer();

        String serverName = p.getCurrentServer()
            .map(s -> s.getServerInfo().getName())
            .orElse(plugin.getDb().getProxyName());

        // Writes the message text from the event together with the server name resolved above.
        plugin.getDb().insertChatWithServer(p.getUniqueId().toString(),
            p.getUsername(), serverName, event.getMessage());
    }
}
