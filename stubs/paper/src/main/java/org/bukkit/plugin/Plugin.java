// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
    boolean isEnabled();
}
