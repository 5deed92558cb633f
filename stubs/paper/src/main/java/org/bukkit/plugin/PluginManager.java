// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);
    void disablePlugin(Plugin plugin);
    Plugin getPlugin(String name);
}
