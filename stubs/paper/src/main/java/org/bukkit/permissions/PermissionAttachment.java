// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit.permissions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

/** Permission nodes that a plug-in sets on one player, overriding the op default. */
public class PermissionAttachment {
    private final Plugin plugin;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();

    public PermissionAttachment(Plugin plugin) { this.plugin = plugin; }

    public Plugin getPlugin()                     { return plugin; }
    public Map<String, Boolean> getPermissions()  { return permissions; }
    public void setPermission(String name, boolean value) { permissions.put(name.toLowerCase(), value); }
    public void unsetPermission(String name)      { permissions.remove(name.toLowerCase()); }
}
