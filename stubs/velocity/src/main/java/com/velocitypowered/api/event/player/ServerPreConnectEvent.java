// Stand-in for the Velocity API, which no registry serves: only the members this project calls.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;

/** Fired before the player connects; the result names the server the player is sent to, if any. */
public final class ServerPreConnectEvent implements ResultedEvent<ServerPreConnectEvent.ServerResult> {
    private final Player player;
    private ServerResult result;

    public ServerPreConnectEvent(Player player, RegisteredServer originalServer) {
        this.player = player;
        this.result = ServerResult.allowed(originalServer);
    }

    public Player getPlayer()                   { return player; }
    @Override public ServerResult getResult()           { return result; }
    @Override public void setResult(ServerResult result) { this.result = result; }

    public static final class ServerResult implements ResultedEvent.Result {
        private final RegisteredServer server;

        private ServerResult(RegisteredServer server) { this.server = server; }

        public static ServerResult allowed(RegisteredServer server) { return new ServerResult(server); }
        public Optional<RegisteredServer> getServer()              { return Optional.ofNullable(server); }
        @Override public boolean isAllowed()                       { return server != null; }
    }
}
