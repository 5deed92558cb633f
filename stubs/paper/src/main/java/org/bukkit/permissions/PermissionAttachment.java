// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit.permissions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Permission nodes that a plug-in sets on one player, overriding the op default. */
public class PermissionAttachment {
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();

    public Map<String, Boolean> getPermissions()  { return permissions; }
    public void setPermission(String name, boolean value) { permissions.put(name.toLowerCase(), value); }
    public void unsetPermission(String name)      { permissions.remove(name.toLowerCase()); }
}
