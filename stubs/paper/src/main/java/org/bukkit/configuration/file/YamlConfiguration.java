// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    private YamlConfiguration(Map<?, ?> root) { super(root); }

    /** A missing or unreadable file gives an empty configuration, as on Paper. */
    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return new YamlConfiguration(new Yaml().load(in) instanceof Map<?, ?> map ? map : null);
        } catch (IOException e) {
            return new YamlConfiguration(null);
        }
    }
}
