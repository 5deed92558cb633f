// Stand-in for the players of a Velocity proxy, which no registry serves: plain fields behind the API.
package standin.velocity;

import com.velocitypowered.api.network.ProtocolVersion;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

/** A player of an offline-mode proxy. */
public class StandInPlayer implements Player {
    private final String username;
    private final UUID uuid;
    private final InetSocketAddress address;
    private final String clientBrand;
    volatile ServerConnection currentServer;

    StandInPlayer(String username, InetSocketAddress address, String clientBrand) {
        this.username = username;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
        this.address = address;
        this.clientBrand = clientBrand;
    }

    @Override public String getUsername()                            { return username; }
    @Override public UUID getUniqueId()                              { return uuid; }
    @Override public InetSocketAddress getRemoteAddress()            { return address; }
    @Override public String getClientBrand()                         { return clientBrand; }
    /**
     * Every player here reports protocol 1.21.4, a ping of 20 and no online mode, where Velocity
     * gives each client's own values.
     */
    @Override public ProtocolVersion getProtocolVersion()            { return ProtocolVersion.MINECRAFT_1_21_4; }
    @Override public long getPing()                                  { return 20; }
    @Override public boolean isOnlineMode()                          { return false; }
    @Override public Optional<ServerConnection> getCurrentServer()   { return Optional.ofNullable(currentServer); }

    /** A backend server as the proxy's configuration would list it. */
    record Backend(ServerInfo getServerInfo) implements RegisteredServer { }

    /** The player's connection to one backend server. */
    record Connection(RegisteredServer getServer, Player getPlayer) implements ServerConnection {
        @Override public ServerInfo getServerInfo() { return getServer.getServerInfo(); }
    }
}
