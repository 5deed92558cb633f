// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit.scheduler;

public interface BukkitTask {
}
