// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
