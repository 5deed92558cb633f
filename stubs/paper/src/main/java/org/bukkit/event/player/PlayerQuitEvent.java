// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    private final Component quitMessage;
    private final QuitReason reason;

    public PlayerQuitEvent(Player player, Component quitMessage, QuitReason reason) {
        super(player);
        this.quitMessage = quitMessage;
        this.reason = reason;
    }

    public Component quitMessage() { return quitMessage; }
    public QuitReason getReason()  { return reason; }

    public enum QuitReason { DISCONNECTED, KICKED, TIMED_OUT, ERRONEOUS_STATE }
}
