/*
 * Velocity proxy plugin entry point. It loads a YAML config from the data directory and opens the
 * database through VelocityDatabaseManager. Only when both succeed does it register the
 * mclogger:logged channel and the event listener and record a proxy_start event. On shutdown it
 * records proxy_stop, pauses briefly and closes the pool. Other code reaches the shared database
 * manager through getDb, so it depends on onInitialize having completed.
 */
package de.obsafen.mclogger.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import de.obsafen.mclogger.velocity.database.VelocityDatabaseManager;
import de.obsafen.mclogger.velocity.listeners.VelocityEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.spongepowered.configurate.ConfigurationNode;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

@Plugin(
    id = "mclogger-velocity",
    name = "MCLogger-Velocity",
    version = "1.0.0",
    description = "Comprehensive proxy event logger with MariaDB storage",
    authors = {"ExampleAuthor"},
    url = "https://mclogger.example"
)
public class VelocityLoggerPlugin {

    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;
    // Null until onInitialize builds it. If connect fails it stays set but unconnected, which is
    // why onShutdown checks isConnected and not only null.
    private VelocityDatabaseManager db;

    // Velocity's Guice injector supplies the proxy, its logger and this plugin's data directory.
    @Inject
    public VelocityLoggerPlugin(ProxyServer server, Logger logger,
                                 @DataDirectory Path dataDirectory) {
        this.server        = server;
        this.logger        = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onInitialize(ProxyInitializeEvent event) {
        // A null node means an IOException while creating the directory, copying the default or
        // loading the file; the plugin then registers nothing and stays inactive.
        ConfigurationNode cfg = loadConfig();
        if (cfg == null) {
            logger.error("[MCLogger] Failed to load configuration!");
            return;
        }

        db = new VelocityDatabaseManager(this);
        // The channel and the listener are registered only after this returns true, so the
        // listener is only created once a working connection exists.
        if (!db.connect(cfg)) {
            logger.error("[MCLogger] No database connection – plugin inactive.");
            return;
        }

        // Register plugin channel
        server.getChannelRegistrar().register(
            MinecraftChannelIdentifier.from("mclogger:logged")
        );

        // Register Listeners
        server.getEventManager().register(this, new VelocityEventListener(this));

        // Log proxy start
        Map<String, Object> details = new HashMap<>();
        details.put("velocity_version", server.getVersion().getVersion());
        details.put("max_players", server.getConfiguration().getShowMaxPlayers());
        // The player, server and IP arguments are null because this event belongs to the proxy
        // itself; details is stored as a JSON object with velocity_version and max_players.
        db.insertProxyEvent("proxy_start", null, null, null, null, null, details);

        logger.info("[MCLogger] Velocity plugin started! Proxy: " + db.getProxyName());
    }

    @Subscribe
    public void onShutdown(ProxyShutdownEvent event) {
        if (db != null && db.isConnected()) {
            Map<String, Object> details = new HashMap<>();
            details.put("online_players", server.getPlayerCount());
            db.insertProxyEvent("proxy_stop", null, null, null, null, null, details);
            // insertProxyEvent only queues the write, so this 300 ms pause gives it a chance to
            // take a connection before disconnect closes the pool; it does not wait for the write
            // to finish.
            try { Thread.sleep(300); } catch (InterruptedException ignored) {}
            db.disconnect();
        }
        logger.info("[MCLogger] Velocity plugin shut down.");
    }

    // Creates the data directory if needed and, on first start only, copies the bundled
    // velocity-config.yml to config.yml; an existing config.yml is never overwritten, and if the
    // resource is absent nothing is copied.
    private ConfigurationNode loadConfig() {
        try {
            if (!Files.exists(dataDirectory)) Files.createDirectories(dataDirectory);
            Path configFile = dataDirectory.resolve("config.yml");
            if (!Files.exists(configFile)) {
                try (InputStream in = getClass()
                        .getResourceAsStream("/velocity-config.yml")) {
                    if (in != null) Files.copy(in, configFile);
                }
            }
            YamlConfigurationLoader loader = YamlConfigurationLoader.builder()
                    .path(configFile).build();
            return loader.load();
        } catch (IOException e) {
            logger.error("[MCLogger] Error loading configuration: " + e.getMessage());
            return null;
        }
    }

    // getLogger is how the database manager reports; getDb returns null before initialization and
    // a disconnected manager after a failed connect.
    public ProxyServer              getServer() { return server; }
    public Logger                   getLogger() { return logger; }
    public VelocityDatabaseManager  getDb()     { return db; }
}
