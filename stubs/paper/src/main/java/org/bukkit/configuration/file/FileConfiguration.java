// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit.configuration.file;

import java.util.Map;

/**
 * Values are looked up by dotted path ("database.host") through the nested maps of the YAML file.
 */
public abstract class FileConfiguration {
    private final Map<?, ?> root;

    protected FileConfiguration(Map<?, ?> root) { this.root = root != null ? root : Map.of(); }

    private Object get(String path, Object def) {
        Object node = root;
        for (String part : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map) || !map.containsKey(part)) return def;
            node = map.get(part);
        }
        return node != null ? node : def;
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }
}
