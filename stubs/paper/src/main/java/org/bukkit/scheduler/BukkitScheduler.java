// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Runs the task on the server thread. */
    BukkitTask runTask(Plugin plugin, Runnable task);
    /** Runs the task on a pool thread, off the server thread. */
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
}
