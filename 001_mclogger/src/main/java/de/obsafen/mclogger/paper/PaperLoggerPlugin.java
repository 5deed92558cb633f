/*
 * Starts and stops the logging plugin. It connects the DatabaseManager first, and only after that
 * succeeds does it open the outgoing plugin channel, register the event listeners, the optional
 * LuckPerms hook and the /mclogger command, and record a server_start event. On shutdown it
 * records server_stop with the online player count, waits briefly and disconnects. The static
 * instance and the db field are the shared state, exposed through getInstance and getDb.
 */
package de.obsafen.mclogger.paper;

import de.obsafen.mclogger.paper.commands.MCLoggerCommand;
import de.obsafen.mclogger.paper.database.DatabaseManager;
import de.obsafen.mclogger.paper.listeners.BlockListener;
import de.obsafen.mclogger.paper.listeners.EntityListener;
import de.obsafen.mclogger.paper.listeners.InventoryListener;
import de.obsafen.mclogger.paper.listeners.LuckPermsListener;
import de.obsafen.mclogger.paper.listeners.PlayerChatCommandListener;
import de.obsafen.mclogger.paper.listeners.PlayerDeathListener;
import de.obsafen.mclogger.paper.listeners.PlayerMiscListener;
import de.obsafen.mclogger.paper.listeners.PlayerSessionListener;
import de.obsafen.mclogger.paper.listeners.WorldListener;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import net.luckperms.api.LuckPerms;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Paper plugin entry point for MCLogger.
 *
 * Registers all event listeners, optionally hooks into LuckPerms,
 * connects to the database via {@link DatabaseManager}, and sets up the
 * /mclogger command.
 */
public class PaperLoggerPlugin extends JavaPlugin {

    /**
     * Set at the start of onEnable, so getInstance returns null before enable; nothing here clears
     * it on disable.
     */
    private static PaperLoggerPlugin instance;
    private DatabaseManager db;

    @Override
    public void onEnable() {
        instance = this;

        // Bukkit writes the bundled config.yml only if no file exists yet, and this runs before
        // the DatabaseManager is constructed.
        saveDefaultConfig();

        db = new DatabaseManager(this);
        // If the connection fails, db stays assigned. disablePlugin then runs onDisable, which
        // still tries to log server_stop and disconnects on this manager.
        if (!db.connect()) {
            getLogger().severe("[MCLogger] Could not connect to database – disabling plugin.");
            getServer().getPluginManager().disablePlugin(this);
            // Returning here skips the channel, listeners, command and server_start event, so a
            // failed connection logs nothing.
            return;
        }

        // Register outgoing plugin channel
        getServer().getMessenger().registerOutgoingPluginChannel(this, "mclogger:logged");

        // Listeners are registered only after a successful connect.
        registerListeners();
        registerLuckPermsListener();

        MCLoggerCommand cmdHandler = new MCLoggerCommand(this);
        // getCommand returns null when plugin.yml does not declare the command; the command is
        // then simply left without a handler.
        PluginCommand cmd = getCommand("mclogger");
        if (cmd != null) {
            // One handler object serves as both executor and tab completer.
            cmd.setExecutor(cmdHandler);
            cmd.setTabCompleter(cmdHandler);
        }

        // Server metadata is stored as a key/value map, for example "online_mode" mapped to a
        // boolean and "max_players" to an int.
        Map<String, Object> details = new HashMap<>();
        details.put("version",        getServer().getVersion());
        details.put("bukkit_version", getServer().getBukkitVersion());
        details.put("online_mode",    getServer().getOnlineMode());
        details.put("max_players",    getServer().getMaxPlayers());
        db.insertServerEvent("server_start", "Server started", details);

        getLogger().info("[MCLogger] started successfully! Server: " + db.getServerName());
    }

    @Override
    public void onDisable() {
        // db is null only if onEnable never reached the DatabaseManager construction.
        if (db != null) {
            Map<String, Object> details = new HashMap<>();
            details.put("online_players", getServer().getOnlinePlayers().size());
            db.insertServerEvent("server_stop", "Server stopping", details);

            // Short pause before disconnecting
            try { Thread.sleep(500); } catch (InterruptedException ignored) {}
            // An interrupted sleep is swallowed, so disconnect still runs even when the pause is
            // cut short.
            db.disconnect();
        }
        getLogger().info("[MCLogger] disabled.");
    }

    private void registerListeners() {
        PluginManager pm = getServer().getPluginManager();
        pm.registerEvents(new PlayerSessionListener(this),    this);
        pm.registerEvents(new PlayerChatCommandListener(this), this);
        pm.registerEvents(new PlayerDeathListener(this),       this);
        pm.registerEvents(new PlayerMiscListener(this),        this);
        pm.registerEvents(new BlockListener(this),             this);
        pm.registerEvents(new EntityListener(this),            this);
        pm.registerEvents(new InventoryListener(this),         this);
        pm.registerEvents(new WorldListener(this),             this);
        getLogger().info("[MCLogger] All listeners registered.");
    }

    private void registerLuckPermsListener() {
        // Without the LuckPerms plugin the hook is skipped and startup continues normally.
        if (getServer().getPluginManager().getPlugin("LuckPerms") == null) {
            getLogger().info("[MCLogger] LuckPerms not found – permission logging disabled.");
            return;
        }
        try {
            RegisteredServiceProvider<LuckPerms> provider =
                getServer().getServicesManager().getRegistration(LuckPerms.class);
            if (provider != null) {
                // No reference to the listener is kept here.
                new LuckPermsListener(this, provider.getProvider());
            } else {
                getLogger().warning("[MCLogger] LuckPerms service not available.");
            }
        } catch (Exception e) {
            // Any exception from the service lookup or listener construction is logged, and the
            // plugin keeps running without permission logging.
            getLogger().log(Level.WARNING, "[MCLogger] Error registering LuckPerms listener.", e);
        }
    }

    public static PaperLoggerPlugin getInstance() { return instance; }
    /**
     * Returns the manager even when its connect failed, since db is assigned before the connect
     * check.
     */
    public DatabaseManager getDb()               { return db; }
}
