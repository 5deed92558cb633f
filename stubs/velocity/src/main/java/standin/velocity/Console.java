// Stand-in for a Velocity proxy's console, which no registry serves: player actions as verbs.
package standin.velocity;

import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One verb per event the plug-in's listener handles, fired as a proxy would. */
final class Console {
    private final StandInProxy proxy;
    private final Map<String, RegisteredServer> servers = new ConcurrentHashMap<>();

    Console(StandInProxy proxy) { this.proxy = proxy; }

    void handle(String line) throws Exception {
        String[] a = line.strip().split("\\s+");
        if (a[0].isEmpty()) return;
        StandInPlayer p = a.length > 1 && !a[0].equalsIgnoreCase("login") ? online(a[1]) : null;
        switch (a[0].toLowerCase()) {
            case "login" -> {
                if (proxy.players.containsKey(a[1].toLowerCase())) throw new IllegalArgumentException(a[1] + " is already online");
                InetAddress ip = InetAddress.getByName(a.length > 2 ? a[2] : "127.0.0.1");
                StandInPlayer player = new StandInPlayer(a[1], new InetSocketAddress(ip, 50000),
                        a.length > 3 ? tail(line, 3) : null);
                proxy.players.put(a[1].toLowerCase(), player);
                // Only PostLoginEvent is fired; Velocity fires PreLoginEvent and LoginEvent before
                // it, which a listener here never sees.
                proxy.fire(new PostLoginEvent(player));
                proxy.println(a[1] + " logged in from " + ip.getHostAddress());
            }
            case "connect" -> {
                RegisteredServer target = servers.computeIfAbsent(a[2], name -> new StandInPlayer.Backend(new ServerInfo(name)));
                RegisteredServer to = proxy.fire(new ServerPreConnectEvent(p, target)).join().getResult().getServer().orElse(null);
                if (to == null) {
                    proxy.println(a[1] + " was not allowed to connect to " + a[2]);
                    return;
                }
                RegisteredServer from = p.getCurrentServer().map(ServerConnection::getServer).orElse(null);
                proxy.fire(new ServerConnectedEvent(p, to, from));
                p.currentServer = new StandInPlayer.Connection(to, p);
                proxy.println(a[1] + " connected to " + to.getServerInfo().getName());
            }
            case "chat" -> {
                String message = tail(line, 2);
                boolean allowed = proxy.fire(new PlayerChatEvent(p, message)).join().getResult().isAllowed();
                // An allowed message is only printed here, not sent on to a backend server as
                // Velocity would.
                proxy.println(allowed ? "<" + a[1] + "> " + message : "chat of " + a[1] + " denied");
            }
            case "command" -> {
                String command = tail(line, 2).replaceFirst("^/", "");
                boolean allowed = proxy.fire(new CommandExecuteEvent(p, command)).join().getResult().isAllowed();
                // An allowed command is only printed; the proxy neither runs it nor forwards it to
                // the backend.
                proxy.println(a[1] + " ran /" + command + (allowed ? "" : " (denied)"));
            }
            case "report" -> {
                // The player's backend server reports a command it has logged.
                ServerConnection backend = p.getCurrentServer().orElseThrow(() -> new IllegalArgumentException(a[1] + " is on no server"));
                String text = p.getUniqueId() + "|/" + tail(line, 2).replaceFirst("^/", "");
                message(backend, "mclogger:logged", text);
            }
            case "message" -> message(p, a[2], tail(line, 3));
            case "disconnect" -> {
                // The status is always SUCCESSFUL_LOGIN, even for a player who never connected to
                // a server, where Velocity reports PRE_SERVER_JOIN.
                proxy.fire(new DisconnectEvent(p, DisconnectEvent.LoginStatus.SUCCESSFUL_LOGIN));
                proxy.players.remove(a[1].toLowerCase());
                proxy.println(a[1] + " disconnected");
            }
            default -> proxy.println("Unknown verb: " + a[0]);
        }
    }

    /** Messages on channels that no plug-in registered pass without an event, as on a proxy. */
    private void message(ChannelMessageSource source, String channel, String text) {
        MinecraftChannelIdentifier id = MinecraftChannelIdentifier.from(channel);
        boolean forwarded = !proxy.channels.contains(id) || proxy.fire(new PluginMessageEvent(source, id,
                text.getBytes(StandardCharsets.UTF_8))).join().getResult().isAllowed();
        proxy.println("[plugin message " + channel + "] " + text + (forwarded ? " (forwarded)" : " (handled by the proxy)"));
    }

    private StandInPlayer online(String name) {
        StandInPlayer p = proxy.players.get(name.toLowerCase());
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    /** The rest of the line after the first n words, spacing kept. */
    private static String tail(String line, int n) {
        String rest = line.stripLeading();
        for (int k = 0; k < n; k++) rest = rest.replaceFirst("^\\S+\\s?", "");
        return rest;
    }
}
