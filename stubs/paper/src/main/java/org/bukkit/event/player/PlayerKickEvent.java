// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerKickEvent extends PlayerEvent implements Cancellable {
    private final String reason;
    private final Cause cause;

    public PlayerKickEvent(Player player, String reason, Cause cause) {
        super(player);
        this.reason = reason;
        this.cause = cause;
    }

    public String getReason() { return reason; }
    public Cause getCause()   { return cause; }

    public enum Cause { PLUGIN, WHITELIST, BANNED, IP_BANNED, KICK_COMMAND, FLYING_PLAYER, TIMEOUT, UNKNOWN }
}
