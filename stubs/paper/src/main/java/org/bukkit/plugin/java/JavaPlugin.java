// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * The base of a plug-in's main class. The server calls init once after constructing it, then
 * setEnabled, which runs onEnable or onDisable.
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private File file;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    public final void init(Server server, String name, File dataFolder, File file) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.file = file;
        this.logger = Logger.getLogger(name);
    }

    @Override public String getName()      { return name; }
    @Override public boolean isEnabled()   { return enabled; }
    public Server getServer()              { return server; }
    public Logger getLogger()              { return logger; }
    public void onEnable()                 { }
    public void onDisable()                { }

    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    /** The command of this name or alias from this plug-in's plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    /** Copies config.yml out of the plug-in jar unless the data folder already holds one. */
    public void saveDefaultConfig() {
        File target = new File(dataFolder, "config.yml");
        if (target.exists()) return;
        try (JarFile jar = new JarFile(file)) {
            var entry = jar.getEntry("config.yml");
            if (entry == null) return;
            Files.createDirectories(dataFolder.toPath());
            try (InputStream in = jar.getInputStream(entry)) {
                Files.copy(in, target.toPath());
            }
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e);
        }
    }
}
