// Stand-in for the Velocity API, which no registry serves: only the members this project calls.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;

public final class ServerConnectedEvent {
    private final Player player;
    private final RegisteredServer server;
    private final RegisteredServer previousServer;

    /**
     * Velocity's constructor rejects a null player or server; this stub stores either unchecked.
     */
    public ServerConnectedEvent(Player player, RegisteredServer server, RegisteredServer previousServer) {
        this.player = player;
        this.server = server;
        this.previousServer = previousServer;
    }

    public Player getPlayer()                            { return player; }
    public RegisteredServer getServer()                  { return server; }
    public Optional<RegisteredServer> getPreviousServer() { return Optional.ofNullable(previousServer); }
}
