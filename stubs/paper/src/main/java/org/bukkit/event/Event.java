// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit.event;

/**
 * The cancelled state lives here for every event; only the events that implement Cancellable use it.
 */
public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled()                 { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
