// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    private final QuitReason reason;

    public PlayerQuitEvent(Player player, QuitReason reason) {
        super(player);
        this.reason = reason;
    }

    public QuitReason getReason() { return reason; }

    public enum QuitReason { DISCONNECTED, KICKED, TIMED_OUT, ERRONEOUS_STATE }
}
