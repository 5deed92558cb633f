/*
 * Writes proxy activity to MariaDB through a HikariCP pool. connect builds the pool from the
 * config and registers this proxy in the servers table. After that, each insert or update method
 * queues its own statement through asyncExec, borrowing and returning one connection per
 * statement, and errors in queued work are logged as warnings, not rethrown. Logins and logouts
 * are ordered per player: insertSessionLogin stores its future in pendingLogins and closeSession
 * waits on it, so the closing UPDATE runs after the row it targets was inserted. connect must run
 * first, since every statement takes its connection from the pool it creates.
 */
package de.obsafen.mclogger.velocity.database;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import de.obsafen.mclogger.velocity.VelocityLoggerPlugin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.configurate.ConfigurationNode;

/**
 * MariaDB Database Manager fuer das Velocity-Plugin.
 *
 * Nutzt eine eigene HikariCP-Anbindung.
 * Alle Write-Operationen laufen asynchron.
 *
 * Thread-Sicherheit:
 *   - Ein HikariDataSource pro Plugin-Instanz.
 *   - Alle Queries in try-with-resources (Connection/PS werden sicher geschlossen).
 *
 * SSL:
 *   - Wenn database.ssl=true, wird useSSL=true in der JDBC-URL gesetzt.
 */
public class VelocityDatabaseManager {

    private final VelocityLoggerPlugin plugin;
    private       HikariDataSource     dataSource;
    /**
     * Set from proxy.name (default proxy-01); written as proxy_name in proxy_events and used as
     * server_name for logins and for chat or commands without a backend server.
     */
    private       String               proxyName;

    /**
     * One shared Gson serializes all details maps; Gson instances are safe to share across
     * threads.
     */
    private static final Gson GSON = new Gson();

    /** Login inserts still running, by player uuid; closeSession waits for the player's one. */
    private final Map<String, CompletableFuture<Void>> pendingLogins = new ConcurrentHashMap<>();

    public VelocityDatabaseManager(VelocityLoggerPlugin plugin) {
        this.plugin = plugin;
    }

    // ====================================================================
    //  CONNECT / DISCONNECT
    // ====================================================================

    /**
     * Baut die DB-Verbindung auf und registriert diesen Proxy in der servers-Tabelle.
     * Gibt false zurueck wenn die Verbindung fehlschlaegt.
     */
    public boolean connect(ConfigurationNode cfg) {
        // Read before the pool is built, so the name is set even if the connection then fails.
        this.proxyName = cfg.node("proxy", "name").getString("proxy-01");

        HikariConfig hk = new HikariConfig();
        // The driver class is loaded from the plugin's own lib package by its full name.
        hk.setDriverClassName("de.obsafen.mclogger.lib.mariadb.jdbc.Driver");
        hk.setJdbcUrl(String.format(
            "jdbc:mariadb://%s:%d/%s?useSSL=%b&autoReconnect=true&characterEncoding=UTF-8",
            cfg.node("database", "host").getString("localhost"),
            cfg.node("database", "port").getInt(3306),
            cfg.node("database", "database").getString("mclogger"),
            cfg.node("database", "ssl").getBoolean(false)
        ));
        hk.setUsername(cfg.node("database", "username").getString("root"));
        hk.setPassword(cfg.node("database", "password").getString(""));
        // The pool holds at least one idle and at most pool-size (default 5) connections. A borrow
        // waits at most 30 s, and idle connections above the minimum are retired after 10 minutes.
        hk.setMaximumPoolSize(cfg.node("database", "pool-size").getInt(5));
        hk.setMinimumIdle(1);
        hk.setConnectionTimeout(30_000);
        hk.setIdleTimeout(600_000);
        hk.setPoolName("MCLogger-Velocity");

        try {
            // Building the data source can already fail on a wrong host or credentials; a failing
            // registerProxy, for example a missing servers table, also lands in the catch.
            this.dataSource = new HikariDataSource(hk);
            registerProxy(cfg);
            plugin.getLogger().info("MCLogger-Velocity: Database connected - Proxy: " + proxyName);
            return true;
        } catch (Exception e) {
            plugin.getLogger().error("MCLogger-Velocity: Database connection failed!", e);
            // Closes the pool if it was built before registerProxy failed, so a failed connect
            // leaves no open connections and isConnected returns false.
            disconnect();
            return false;
        }
    }

    public void disconnect() {
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }

    /**
     * Proxy in der servers-Tabelle registrieren oder last_seen aktualisieren.
     * Laeuft einmalig beim Start synchron (nach DB-Aufbau).
     */
    private void registerProxy(ConfigurationNode cfg) throws SQLException {
        // Runs synchronously on the calling thread, unlike every other write here, so connect only
        // reports success once this row exists; a row already matching the table's unique key only
        // gets last_seen refreshed.
        try (Connection con = dataSource.getConnection();
             PreparedStatement ps = con.prepareStatement(
                 "INSERT INTO servers (server_name, server_type) VALUES (?,?) " +
                 "ON DUPLICATE KEY UPDATE last_seen = CURRENT_TIMESTAMP(3)"
             )) {
            ps.setString(1, proxyName);
            ps.setString(2, "velocity");
            ps.executeUpdate();
        }
    }

    /**
     * Erzeugt direkt eine Connection aus dem Pool.
     * Aufrufer MUSS finally / try-with-resources verwenden.
     */
    Connection getConnection() throws SQLException {
        // Each queued statement takes its own connection here and closes it in try-with-resources,
        // returning it to the pool.
        return dataSource.getConnection();
    }

    // ====================================================================
    //  ASYNC HELPER
    // ====================================================================

    private CompletableFuture<Void> asyncExec(ThrowingRunnable r) {
        // Runs on the common ForkJoinPool. Because every Exception is caught and logged, the
        // returned future completes normally even when the insert fails, so closeSession's join
        // does not throw for a failed login insert.
        return CompletableFuture.runAsync(() -> {
            try { r.run(); }
            catch (Exception e) {
                plugin.getLogger().warn("MCLogger-Velocity: DB error: " + e.getMessage());
            }
        });
    }

    // ====================================================================
    //  PLAYERS
    // ====================================================================

    public void upsertPlayer(String uuid, String username, String ip) {
        // On a duplicate key only username, IP and last_seen are refreshed; total_playtime_sec is
        // untouched, so playtime added by closeSession survives later logins.
        asyncExec(() -> {
            try (Connection con = getConnection();
                 PreparedStatement ps = con.prepareStatement(
                     "INSERT INTO players (uuid, username, ip_address) VALUES (?,?,?) " +
                     "ON DUPLICATE KEY UPDATE username=VALUES(username), " +
                     "ip_address=VALUES(ip_address), last_seen=CURRENT_TIMESTAMP(3)"
                 )) {
                ps.setString(1, uuid);
                ps.setString(2, username);
                ps.setString(3, ip);
                ps.executeUpdate();
            }
        });
    }

    // ====================================================================
    //  PROXY EVENTS
    // ====================================================================

    public void insertProxyEvent(String type, String playerUuid, String playerName,
                                  String fromServer, String toServer, String ip,
                                  Map<String, Object> details) {
        // Null arguments are written as SQL NULL; the proxy name comes from this manager, and
        // details is stored as JSON, e.g. {"online_players":3}, or NULL when absent.
        asyncExec(() -> {
            try (Connection con = getConnection();
                 PreparedStatement ps = con.prepareStatement(
                     "INSERT INTO proxy_events " +
                     "(event_type, player_uuid, player_name, proxy_name, " +
                     "from_server, to_server, ip_address, details) VALUES (?,?,?,?,?,?,?,?)"
                 )) {
                ps.setString(1, type);
                ps.setString(2, playerUuid);
                ps.setString(3, playerName);
                ps.setString(4, proxyName);
                ps.setString(5, fromServer);
                ps.setString(6, toServer);
                ps.setString(7, ip);
                ps.setString(8, details != null ? GSON.toJson(details) : null);
                ps.executeUpdate();
            }
        });
    }

    // ====================================================================
    //  CHAT
    // ====================================================================

    /** Chat ohne Server-Kontext (Proxy-Name als Server) */
    public void insertChat(String uuid, String name, String message) {
        // Rows written this way carry the proxy name in server_name.
        insertChatWithServer(uuid, name, proxyName, message);
    }

    /** Chat mit tatsaechlichem Backend-Server-Namen */
    public void insertChatWithServer(String uuid, String name, String serverName, String message) {
        asyncExec(() -> {
            try (Connection con = getConnection();
                 PreparedStatement ps = con.prepareStatement(
                     "INSERT INTO player_chat " +
                     "(player_uuid, player_name, server_name, message, channel) " +
                     "VALUES (?,?,?,?,?)"
                 )) {
                ps.setString(1, uuid);
                ps.setString(2, name);
                ps.setString(3, serverName);
                ps.setString(4, message);
                // The channel column is always written as global by this manager.
                ps.setString(5, "global");
                ps.executeUpdate();
            }
        });
    }

    // ====================================================================
    //  COMMANDS
    // ====================================================================

    /** Command ohne Server-Kontext (Proxy-Name als Server) */
    public void insertCommand(String uuid, String name, String command) {
        // As with insertChat, the proxy name fills server_name.
        insertCommandWithServer(uuid, name, proxyName, command);
    }

    /** Command mit tatsaechlichem Backend-Server-Namen */
    public void insertCommandWithServer(String uuid, String name, String serverName, String command) {
        asyncExec(() -> {
            try (Connection con = getConnection();
                 PreparedStatement ps = con.prepareStatement(
                     "INSERT INTO player_commands " +
                     "(player_uuid, player_name, server_name, command) VALUES (?,?,?,?)"
                 )) {
                ps.setString(1, uuid);
                ps.setString(2, name);
                ps.setString(3, serverName);
                ps.setString(4, command);
                ps.executeUpdate();
            }
        });
    }

    // ====================================================================
    //  SESSIONS
    // ====================================================================

    public void insertSessionLogin(String uuid, String name,
                                    String ip, String clientBrand) {
        // The future from asyncExec is stored under the uuid, replacing any earlier one for the
        // same player; closeSession removes it.
        pendingLogins.put(uuid, asyncExec(() -> {
            // Looked up inside the async task, so the HTTP call, up to 6 s with 3 s connect plus 3
            // s read, delays only this insert and the player's closeSession, which waits for it.
            String country = lookupCountry(ip);
            try (Connection con = getConnection();
                 PreparedStatement ps = con.prepareStatement(
                     "INSERT INTO player_sessions " +
                     "(player_uuid, player_name, server_name, ip_address, " +
                     "country, client_version) VALUES (?,?,?,?,?,?)"
                 )) {
                ps.setString(1, uuid);
                ps.setString(2, name);
                // The login row starts with the proxy name; closeSession later overwrites
                // server_name with the player's last server.
                ps.setString(3, proxyName);
                ps.setString(4, ip);
                // Local for loopback and private addresses, Unknown when the lookup fails,
                // otherwise the country name returned by the service.
                ps.setString(5, country);
                ps.setString(6, clientBrand);
                ps.executeUpdate();
            }
        }));
    }

    /**
     * Only the player's newest open session is closed; with none open the first update changes no
     * row, yet the playtime is still added below.
     * It runs once the player's login insert has run.
     */
    public void closeSession(String uuid, String lastServer, long durationSec) {
        // Removed on the calling thread, before queuing, so the entry is cleared even if the
        // queued task later fails, and this logout pairs with the latest login stored for the
        // uuid.
        CompletableFuture<Void> login = pendingLogins.remove(uuid);
        asyncExec(() -> {
            // Blocks this pool thread until the pending login insert has finished, so the UPDATE
            // finds the new open row; with no pending login it proceeds at once.
            if (login != null) login.join();
            // ORDER BY login_time DESC LIMIT 1 picks the newest open row: with open rows logged in
            // at t1 and later t2, only the t2 row gets logout_time, duration and last server.
            try (Connection con = getConnection();
                 PreparedStatement ps = con.prepareStatement(
                     "UPDATE player_sessions SET " +
                     "logout_time=CURRENT_TIMESTAMP(3), duration_sec=?, server_name=? " +
                     "WHERE player_uuid=? AND logout_time IS NULL " +
                     "ORDER BY login_time DESC LIMIT 1"
                 )) {
                ps.setLong(1, durationSec);
                ps.setString(2, lastServer);
                ps.setString(3, uuid);
                ps.executeUpdate();
            }
            // If the session update throws, asyncExec's catch skips this statement, so playtime is
            // added only after the first update ran. Example: durationSec 90 raises
            // total_playtime_sec from 600 to 690; with no players row for the uuid, no row
            // changes.
            try (Connection con = getConnection();
                 PreparedStatement ps = con.prepareStatement(
                     "UPDATE players SET total_playtime_sec = total_playtime_sec + ? WHERE uuid = ?"
                 )) {
                ps.setLong(1, durationSec);
                ps.setString(2, uuid);
                ps.executeUpdate();
            }
        });
    }

    // ====================================================================
    //  GEOIP  (ip-api.com)
    // ====================================================================

    private String lookupCountry(String ip) {
        if (ip == null || ip.equals("unknown") || ip.equals("::1")
                || ip.startsWith("127.") || ip.startsWith("10.")
                || ip.startsWith("192.168.") || ip.matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*")) {
            return "Local";
        }
        try {
            // The address goes into the path as given, and the query asks the ip-api.com service
            // for only the country field.
            URL url = new URL("http://ip-api.com/json/" + ip + "?fields=country");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setRequestMethod("GET");
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                JsonObject obj = new Gson()
                    .fromJson(sb.toString(), JsonObject.class);
                // A reply without a country field falls through to Unknown, as does any exception
                // from connecting, a timeout or parsing.
                if (obj != null && obj.has("country")) {
                    return obj.get("country").getAsString();
                }
            }
        } catch (Exception ignored) {}
        return "Unknown";
    }

    // ====================================================================
    //  GETTERS
    // ====================================================================

    public String  getProxyName() { return proxyName; }
    /**
     * False before connect, after a failed connect and after disconnect.
     */
    public boolean isConnected()  {
        return dataSource != null && !dataSource.isClosed();
    }

    /**
     * Lets the lambdas passed to asyncExec throw SQLException directly instead of wrapping it.
     */
    @FunctionalInterface
    interface ThrowingRunnable { void run() throws Exception; }
}
