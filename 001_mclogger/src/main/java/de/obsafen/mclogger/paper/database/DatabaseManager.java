/*
 * Builds a MariaDB connection pool from the plugin config, creates or extends the logging schema
 * and registers this server in the servers table, then writes each kind of logged event into its
 * own table. connect must run first. It sets serverName, opens the pool, runs the DDL and resolves
 * serverId, and it closes the pool again if any of these steps throws. Every write method hands a
 * lambda to asyncExec, which runs it on the common ForkJoinPool using pooled connections, so
 * writes run in no fixed order and a failure ends as a logged warning. Sessions are the one linked
 * pair. insertSessionLogin resolves a country over HTTP, inserts a player_sessions row and stores
 * its future in pendingLogins. closeSession waits on that future, then closes the newest open row
 * and adds the duration to the player's total playtime.
 */
package de.obsafen.mclogger.paper.database;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import de.obsafen.mclogger.paper.PaperLoggerPlugin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Verwaltet die MariaDB-Verbindung via HikariCP und stellt
 * alle Schreiboperationen bereit.
 *
 * Alle INSERT-Operationen laufen asynchron, um den
 * Server-Tick nicht zu blockieren.
 *
 * Owns the Hikari pool for the plugin and writes every logged event for this server. Write methods
 * return at once and do their work on a background thread. Each row carries the configured server
 * name, read when the task runs.
 */
public class DatabaseManager {

    /**
     * Supplies the config read by connect, the logger for every message in this class, and the
     * running server whose Minecraft version registerServer stores.
     */
    private final PaperLoggerPlugin plugin;
    /**
     * Null until connect builds the pool. disconnect closes the pool but keeps the reference, so a
     * write task that starts afterwards gets an SQLException from the closed pool and only logs a
     * warning.
     */
    private HikariDataSource dataSource;
    /**
     * Written at the start of connect. Every write task reads it, and so does the filter in
     * closeSession.
     */
    private String serverName;
    /**
     * -1 means no servers row id is known, either before connect or when registerServer found
     * neither a generated key nor a matching row.
     */
    private int serverId = -1;

    /**
     * One Gson instance with default settings is shared by all async writes, since Gson instances
     * are thread-safe. It is built without serializeNulls, so map entries with null values are left
     * out of the stored JSON.
     */
    private static final Gson GSON = new GsonBuilder().create();

    /** Login inserts still running, by player uuid; closeSession waits for the player's one. */
    private final Map<String, CompletableFuture<Void>> pendingLogins = new ConcurrentHashMap<>();

    /**
     * Only stores the plugin. A write called before connect fails inside its task with a
     * NullPointerException from getConnection, which asyncExec logs as a write error.
     */
    public DatabaseManager(PaperLoggerPlugin plugin) {
        this.plugin = plugin;
    }

    // ----------------------------------------------------------------
    // Verbindung
    // ----------------------------------------------------------------

    public boolean connect() {
        // Each lookup below passes a default that applies when the key is missing from the config,
        // for example port 3306 or database mclogger.
        FileConfiguration cfg = plugin.getConfig();
        // serverName is read before the pool exists and is written into the server_name column of
        // every insert and into the closeSession filter. The servers table keys on it, so two
        // servers sharing a name, including the fallback "default", share one servers row and each
        // other's open sessions. Changing server.name between restarts registers a second servers
        // row and splits the history across two names.
        this.serverName = cfg.getString("server.name", "default");

        HikariConfig hk = new HikariConfig();
        // Naming the driver class makes Hikari load exactly this class. It must exist under this
        // package name at runtime, or pool creation throws and connect reports a failed
        // connection.
        hk.setDriverClassName("de.obsafen.mclogger.lib.mariadb.jdbc.Driver");
        hk.setJdbcUrl(String.format(
                "jdbc:mariadb://%s:%d/%s?useSSL=%b&autoReconnect=true&characterEncoding=UTF-8",
                cfg.getString("database.host", "localhost"),
                cfg.getInt("database.port", 3306),
                cfg.getString("database.database", "mclogger"),
                cfg.getBoolean("database.ssl", false)
        ));
        // The login name comes from database.username and falls back to root when that key is
        // absent.
        hk.setUsername(cfg.getString("database.username", "root"));
        hk.setPassword(cfg.getString("database.password", ""));
        // The pool size comes from the config with a default of 10, while the minimum number of
        // idle connections is fixed at 2. Timeouts are 30 s to obtain a connection, 10 min before
        // an idle connection is retired, and 30 min maximum connection lifetime.
        // Every async write holds one while it runs. Further writes wait up to the 30 s connection
        // timeout, then fail with only a logged warning.
        hk.setMaximumPoolSize(cfg.getInt("database.pool-size", 10));
        hk.setMinimumIdle(2);
        hk.setConnectionTimeout(30_000);
        hk.setIdleTimeout(600_000);
        hk.setMaxLifetime(1_800_000);
        // Hikari uses the pool name in its own log output and thread names, which tells this pool
        // apart from other pools in the same process.
        hk.setPoolName("MCLogger-Paper");
        // These three entries go to the driver unchanged as data source properties. They ask for a
        // client-side cache of up to 250 prepared statements, each with at most 2048 characters of
        // SQL. Every writer here prepares the same fixed SQL text on each call.
        hk.addDataSourceProperty("cachePrepStmts", "true");
        hk.addDataSourceProperty("prepStmtCacheSize", "250");
        hk.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");

        try {
            // Tables must exist before registerServer inserts into servers, and serverName must be
            // set before either step, so this order has to stay.
            // If either of those throws, connect() closes the pool again and returns false, so
            // isConnected() then reports false.
            this.dataSource = new HikariDataSource(hk);
            // Tabellen sicherstellen
            initializeTables();
            // Server registrieren
            registerServer(cfg);
            // Reached only when both setup steps returned. serverId can still be -1 at this point
            // if registerServer found no row.
            plugin.getLogger().info("[MCLogger] Database connected - Server: " + serverName + " (ID: " + serverId + ")");
            return true;
        } catch (Exception e) {
            // Any exception from pool creation, DDL or registration lands here and is reported as
            // a failed connection. A pool that was already created is closed on this path.
            plugin.getLogger().log(Level.SEVERE, "[MCLogger] Database connection failed!", e);
            // dataSource can still be null here if the HikariDataSource constructor itself threw,
            // for example because the driver class is missing or the first connection failed.
            // disconnect checks for that case.
            disconnect();
            // The caller decides what to do on false. This class does not retry.
            return false;
        }
    }

    /**
     * Runs every schema statement on one connection, then two ALTER statements that give tables
     * created without them the current mc_version width and the country column. Any SQLException
     * propagates to connect. Tables created before the failing statement remain, because MariaDB
     * commits each DDL statement on its own.
     */
    private void initializeTables() throws SQLException {
        // CREATE TABLE IF NOT EXISTS leaves an existing table as it is, so a column added to one
        // of these definitions reaches only new databases. Existing databases need a matching
        // ALTER after the loop, as is done for mc_version and country. Every TIMESTAMP(3) column
        // has millisecond precision and is filled by the database when the INSERT runs, never from
        // an argument.
        String[] ddl = {
                // servers
                """
                CREATE TABLE IF NOT EXISTS servers (
                  id          INT AUTO_INCREMENT PRIMARY KEY,
                  server_name VARCHAR(100) NOT NULL,
                  server_type ENUM('paper','velocity') NOT NULL DEFAULT 'paper',
                  ip_address  VARCHAR(45),
                  mc_version  VARCHAR(100),
                  first_seen  TIMESTAMP(3) DEFAULT CURRENT_TIMESTAMP(3),
                  last_seen   TIMESTAMP(3) DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3),
                  UNIQUE KEY uq_server_name (server_name)
                ) ENGINE=InnoDB""",

                // players
                """
                CREATE TABLE IF NOT EXISTS players (
                  uuid               VARCHAR(36)  PRIMARY KEY,
                  username           VARCHAR(16)  NOT NULL,
                  display_name       VARCHAR(64),
                  ip_address         VARCHAR(45),
                  locale             VARCHAR(20),
                  first_seen         TIMESTAMP(3) DEFAULT CURRENT_TIMESTAMP(3),
                  last_seen          TIMESTAMP(3) DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3),
                  total_playtime_sec BIGINT       DEFAULT 0,
                  is_op              TINYINT(1)   DEFAULT 0,
                  INDEX idx_username (username)
                ) ENGINE=InnoDB""",

                // player_sessions
                """
                CREATE TABLE IF NOT EXISTS player_sessions (
                  id             BIGINT AUTO_INCREMENT PRIMARY KEY,
                  player_uuid    VARCHAR(36) NOT NULL,
                  player_name    VARCHAR(16) NOT NULL,
                  server_name    VARCHAR(100),
                  login_time     TIMESTAMP(3) DEFAULT CURRENT_TIMESTAMP(3),
                  logout_time    TIMESTAMP(3) NULL DEFAULT NULL,
                  duration_sec   INT,
                  ip_address     VARCHAR(45),
                  country        VARCHAR(100),
                  client_version VARCHAR(20),
                  INDEX idx_ps_uuid   (player_uuid),
                  INDEX idx_ps_server (server_name),
                  INDEX idx_ps_login  (login_time)
                ) ENGINE=InnoDB""",

                // player_chat
                """
                CREATE TABLE IF NOT EXISTS player_chat (
                  id          BIGINT AUTO_INCREMENT PRIMARY KEY,
                  timestamp   TIMESTAMP(3) DEFAULT CURRENT_TIMESTAMP(3),
                  player_uuid VARCHAR(36),
                  player_name VARCHAR(16),
                  server_name VARCHAR(100),
                  world       VARCHAR(100),
                  message     TEXT NOT NULL,
                  channel     VARCHAR(50) DEFAULT 'global',
                  INDEX idx_chat_uuid      (player_uuid),
                  INDEX idx_chat_timestamp (timestamp),
                  INDEX idx_chat_server    (server_name),
                  FULLTEXT INDEX ft_message (message)
                ) ENGINE=InnoDB""",

                // player_commands
                """
                CREATE TABLE IF NOT EXISTS player_commands (
                  id          BIGINT AUTO_INCREMENT PRIMARY KEY,
                  timestamp   TIMESTAMP(3) DEFAULT CURRENT_TIMESTAMP(3),
                  player_uuid VARCHAR(36),
                  player_name VARCHAR(16),
                  server_name VARCHAR(100),
                  world       VARCHAR(100),
                  command     TEXT NOT NULL,
                  x           DOUBLE,
                  y           DOUBLE,
                  z           DOUBLE,
                  INDEX idx_cmd_uuid      (player_uuid),
                  INDEX idx_cmd_timestamp (timestamp),
                  INDEX idx_cmd_server    (server_name)
                ) ENGINE=InnoDB""",

                // block_events
                """
                CREATE TABLE IF NOT EXISTS block_events (
                  id          BIGINT AUTO_INCREMENT PRIMARY KEY,
                  timestamp   TIMESTAMP(3) DEFAULT CURRENT_TIMESTAMP(3),
                  event_type  ENUM('break','place','ignite','burn','explode','fade','grow','dispense') NOT NULL,
                  player_uuid VARCHAR(36),
                  player_name VARCHAR(16),
                  server_name VARCHAR(100),
                  world       VARCHAR(100) NOT NULL,
                  x           INT NOT NULL,
                  y           INT NOT NULL,
                  z           INT NOT NULL,
                  block_type  VARCHAR(100) NOT NULL,
                  block_data  VARCHAR(255),
                  tool        VARCHAR(100),
                  is_silk     TINYINT(1) DEFAULT 0,
                  INDEX idx_be_player    (player_uuid),
                  INDEX idx_be_timestamp (timestamp),
                  INDEX idx_be_world     (world),
                  INDEX idx_be_type      (event_type),
                  INDEX idx_be_server    (server_name)
                ) ENGINE=InnoDB""",

                // player_deaths
                """
                CREATE TABLE IF NOT EXISTS player_deaths (
                  id            BIGINT AUTO_INCREMENT PRIMARY KEY,
                  timestamp     TIMESTAMP(3) DEFAULT CURRENT_TIMESTAMP(3),
                  player_uuid   VARCHAR(36) NOT NULL,
                  player_name   VARCHAR(16) NOT NULL,
                  server_name   VARCHAR(100),
                  world         VARCHAR(100),
                  x             DOUBLE,
                  y             DOUBLE,
                  z             DOUBLE,
                  death_message TEXT,
                  cause         VARCHAR(100),
                  killer_uuid   VARCHAR(36),
                  killer_name   VARCHAR(100),
                  killer_type   VARCHAR(100),
                  exp_level     INT,
                  items_lost    JSON,
                  INDEX idx_deaths_uuid      (player_uuid),
                  INDEX idx_deaths_timestamp (timestamp)
                ) ENGINE=InnoDB""",

                // entity_events
                """
                CREATE TABLE IF NOT EXISTS entity_events (
                  id          BIGINT AUTO_INCREMENT PRIMARY KEY,
                  timestamp   TIMESTAMP(3) DEFAULT CURRENT_TIMESTAMP(3),
                  event_type  ENUM('spawn','death','damage','tame','breed','transform','explode') NOT NULL,
                  server_name VARCHAR(100),
                  world       VARCHAR(100),
                  x           DOUBLE,
                  y           DOUBLE,
                  z           DOUBLE,
                  entity_type VARCHAR(100) NOT NULL,
                  entity_uuid VARCHAR(36),
                  entity_name VARCHAR(100),
                  player_uuid VARCHAR(36),
                  player_name VARCHAR(16),
                  cause       VARCHAR(100),
                  damage      DOUBLE,
                  details     JSON,
                  INDEX idx_ee_timestamp (timestamp),
                  INDEX idx_ee_type      (event_type),
                  INDEX idx_ee_entity    (entity_type),
                  INDEX idx_ee_player    (player_uuid),
                  INDEX idx_ee_server    (server_name)
                ) ENGINE=InnoDB""",

                // player_teleports
                """
                CREATE TABLE IF NOT EXISTS player_teleports (
                  id          BIGINT AUTO_INCREMENT PRIMARY KEY,
                  timestamp   TIMESTAMP(3) DEFAULT CURRENT_TIMESTAMP(3),
                  player_uuid VARCHAR(36) NOT NULL,
                  player_name VARCHAR(16) NOT NULL,
                  server_name VARCHAR(100),
                  from_world  VARCHAR(100),
                  from_x      DOUBLE,
                  from_y      DOUBLE,
                  from_z      DOUBLE,
                  to_world    VARCHAR(100),
                  to_x        DOUBLE,
                  to_y        DOUBLE,
                  to_z        DOUBLE,
                  cause       VARCHAR(100),
                  INDEX idx_tp_uuid      (player_uuid),
                  INDEX idx_tp_timestamp (timestamp)
                ) ENGINE=InnoDB""",

                // inventory_events
                """
                CREATE TABLE IF NOT EXISTS inventory_events (
                  id             BIGINT AUTO_INCREMENT PRIMARY KEY,
                  timestamp      TIMESTAMP(3) DEFAULT CURRENT_TIMESTAMP(3),
                  event_type     ENUM('pickup','drop','click','craft','enchant','anvil','trade') NOT NULL,
                  player_uuid    VARCHAR(36) NOT NULL,
                  player_name    VARCHAR(16) NOT NULL,
                  server_name    VARCHAR(100),
                  world          VARCHAR(100),
                  x              DOUBLE,
                  y              DOUBLE,
                  z              DOUBLE,
                  item_type      VARCHAR(100),
                  item_amount    INT,
                  item_meta      JSON,
                  slot           INT,
                  inventory_type VARCHAR(100),
                  INDEX idx_inv_uuid      (player_uuid),
                  INDEX idx_inv_timestamp (timestamp),
                  INDEX idx_inv_type      (event_type)
                ) ENGINE=InnoDB""",

                // player_stats
                """
                CREATE TABLE IF NOT EXISTS player_stats (
                  id          BIGINT AUTO_INCREMENT PRIMARY KEY,
                  timestamp   TIMESTAMP(3) DEFAULT CURRENT_TIMESTAMP(3),
                  event_type  VARCHAR(100) NOT NULL,
                  player_uuid VARCHAR(36) NOT NULL,
                  player_name VARCHAR(16) NOT NULL,
                  server_name VARCHAR(100),
                  old_value   VARCHAR(255),
                  new_value   VARCHAR(255),
                  details     JSON,
                  INDEX idx_pst_uuid      (player_uuid),
                  INDEX idx_pst_timestamp (timestamp),
                  INDEX idx_pst_type      (event_type)
                ) ENGINE=InnoDB""",

                // world_events
                """
                CREATE TABLE IF NOT EXISTS world_events (
                  id          BIGINT AUTO_INCREMENT PRIMARY KEY,
                  timestamp   TIMESTAMP(3) DEFAULT CURRENT_TIMESTAMP(3),
                  event_type  VARCHAR(100) NOT NULL,
                  server_name VARCHAR(100),
                  world       VARCHAR(100),
                  x           DOUBLE,
                  y           DOUBLE,
                  z           DOUBLE,
                  details     JSON,
                  INDEX idx_we_timestamp (timestamp),
                  INDEX idx_we_world     (world),
                  INDEX idx_we_type      (event_type)
                ) ENGINE=InnoDB""",

                // server_events
                """
                CREATE TABLE IF NOT EXISTS server_events (
                  id          BIGINT AUTO_INCREMENT PRIMARY KEY,
                  timestamp   TIMESTAMP(3) DEFAULT CURRENT_TIMESTAMP(3),
                  event_type  VARCHAR(100) NOT NULL,
                  server_name VARCHAR(100),
                  message     TEXT,
                  details     JSON,
                  INDEX idx_se_timestamp (timestamp),
                  INDEX idx_se_type      (event_type),
                  INDEX idx_se_server    (server_name)
                ) ENGINE=InnoDB""",

                // proxy_events
                """
                CREATE TABLE IF NOT EXISTS proxy_events (
                  id          BIGINT AUTO_INCREMENT PRIMARY KEY,
                  timestamp   TIMESTAMP(3) DEFAULT CURRENT_TIMESTAMP(3),
                  event_type  ENUM('login','disconnect','server_switch','command','chat','kick','proxy_start','proxy_stop') NOT NULL,
                  player_uuid VARCHAR(36),
                  player_name VARCHAR(16),
                  proxy_name  VARCHAR(100),
                  from_server VARCHAR(100),
                  to_server   VARCHAR(100),
                  ip_address  VARCHAR(45),
                  details     JSON,
                  INDEX idx_pe_uuid      (player_uuid),
                  INDEX idx_pe_timestamp (timestamp),
                  INDEX idx_pe_type      (event_type),
                  INDEX idx_pe_proxy     (proxy_name)
                ) ENGINE=InnoDB""",

                // sign_edits
                """
                CREATE TABLE IF NOT EXISTS sign_edits (
                  id          BIGINT AUTO_INCREMENT PRIMARY KEY,
                  timestamp   TIMESTAMP(3) DEFAULT CURRENT_TIMESTAMP(3),
                  player_uuid VARCHAR(36),
                  player_name VARCHAR(16),
                  server_name VARCHAR(100),
                  world       VARCHAR(100),
                  x           INT,
                  y           INT,
                  z           INT,
                  line1       VARCHAR(255),
                  line2       VARCHAR(255),
                  line3       VARCHAR(255),
                  line4       VARCHAR(255),
                  INDEX idx_sign_uuid      (player_uuid),
                  INDEX idx_sign_timestamp (timestamp)
                ) ENGINE=InnoDB""",

                // plugin_events
                """
                CREATE TABLE IF NOT EXISTS plugin_events (
                  id          BIGINT AUTO_INCREMENT PRIMARY KEY,
                  timestamp   TIMESTAMP(3) DEFAULT CURRENT_TIMESTAMP(3),
                  event_type  VARCHAR(100) NOT NULL,
                  plugin_name VARCHAR(100),
                  server_name VARCHAR(100),
                  player_uuid VARCHAR(36),
                  player_name VARCHAR(16),
                  actor_uuid  VARCHAR(36),
                  actor_name  VARCHAR(64),
                  target_type VARCHAR(50),
                  target_id   VARCHAR(100),
                  action      VARCHAR(255),
                  details     JSON,
                  INDEX idx_plev_uuid      (player_uuid),
                  INDEX idx_plev_timestamp (timestamp),
                  INDEX idx_plev_type      (event_type),
                  INDEX idx_plev_plugin    (plugin_name),
                  INDEX idx_plev_actor     (actor_uuid)
                ) ENGINE=InnoDB""",

                // View
                """
                CREATE OR REPLACE VIEW v_recent_activity AS
                SELECT 'chat'    AS source, timestamp, player_name, server_name, message  AS detail FROM player_chat     WHERE timestamp >= NOW() - INTERVAL 24 HOUR
                UNION ALL
                SELECT 'command' AS source, timestamp, player_name, server_name, command  AS detail FROM player_commands WHERE timestamp >= NOW() - INTERVAL 24 HOUR
                UNION ALL
                SELECT 'block'   AS source, timestamp, player_name, server_name, CONCAT(event_type,' ',block_type,' at ',world,' ',x,',',y,',',z) AS detail FROM block_events WHERE timestamp >= NOW() - INTERVAL 24 HOUR
                UNION ALL
                SELECT 'death'   AS source, timestamp, player_name, server_name, death_message AS detail FROM player_deaths WHERE timestamp >= NOW() - INTERVAL 24 HOUR
                ORDER BY timestamp DESC"""
        };

        // Order matters only for the view. It comes last because it selects from player_chat,
        // player_commands, block_events and player_deaths, so those tables must already exist.
        try (Connection con = dataSource.getConnection();
             Statement st = con.createStatement()) {
            for (String sql : ddl) {
                // CREATE OR REPLACE VIEW rewrites the view on every connect, so a change to its
                // SELECT takes effect at the next start without an ALTER.
                st.execute(sql);
            }
            // Migration: mc_version auf VARCHAR(100) erweitern
            st.execute("ALTER TABLE servers MODIFY COLUMN mc_version VARCHAR(100)");

            // ADD COLUMN IF NOT EXISTS is MariaDB syntax. A table built by the definition above
            // already has country, so the statement changes nothing there. A table created without
            // country gets it placed after ip_address.
            st.execute("ALTER TABLE player_sessions ADD COLUMN IF NOT EXISTS country VARCHAR(100) AFTER ip_address");
        }
        // Logged only after every CREATE and both ALTER statements ran without an exception.
        plugin.getLogger().info("[MCLogger] Database tables verified/created.");
    }

    /**
     * Closes the pool only if it exists and is still open, so repeated calls, and the call from
     * connect's failure path, do nothing further.
     */
    public void disconnect() {
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }

    /**
     * Sets serverId from the servers row for serverName and inserts that row on first start. Both
     * queries take a pool connection, so connect must already have created dataSource and the
     * tables.
     */
    private void registerServer(FileConfiguration cfg) throws SQLException {
        // mc_version is written on every start. Through ON DUPLICATE KEY UPDATE, an existing row
        // for this server_name gets the current version and a fresh last_seen, while first_seen is
        // kept. server_type and ip_address keep the values from the first registration.
        String version = plugin.getServer().getMinecraftVersion();

        try (Connection con = dataSource.getConnection();
             PreparedStatement ps = con.prepareStatement(
                     "INSERT INTO servers (server_name, server_type, ip_address, mc_version) " +
                     "VALUES (?,?,?,?) " +
                     "ON DUPLICATE KEY UPDATE last_seen = CURRENT_TIMESTAMP(3), mc_version = VALUES(mc_version)",
                     Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, serverName);
            // paper is one of the two values the server_type ENUM allows.
            ps.setString(2, "paper");
            // The ip_address column gets the database.host setting, for example localhost when the
            // key is absent. It is written only on the first insert, because the update clause
            // leaves it alone.
            ps.setString(3, cfg.getString("database.host", "localhost"));
            // The version string goes into mc_version VARCHAR(100). The ALTER in initializeTables
            // widens tables created with a shorter column to that length.
            ps.setString(4, version);
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                // On a fresh insert this is the new AUTO_INCREMENT id, and the SELECT below is
                // skipped.
                if (rs.next()) serverId = rs.getInt(1);
            }
        }

        // Wenn bereits vorhanden, ID holen
        if (serverId == -1) {
            // Reached only when no generated key came back, which can happen when server_name
            // already existed and the row was only updated. If this SELECT finds no row either,
            // serverId stays -1.
            try (Connection con = dataSource.getConnection();
                 PreparedStatement ps = con.prepareStatement(
                         "SELECT id FROM servers WHERE server_name = ?")) {
                // server_name is unique in servers, so at most one row can match and one rs.next
                // call is enough.
                ps.setString(1, serverName);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) serverId = rs.getInt(1);
                }
            }
        }
    }

    // ----------------------------------------------------------------
    // Verbindung bereitstellen
    // ----------------------------------------------------------------

    public Connection getConnection() throws SQLException {
        // The caller owns the returned connection and must close it. This requires a connect that
        // created the pool, because dataSource is null before that. Before connect() has created
        // the pool, this throws NullPointerException.
        return dataSource.getConnection();
    }

    /** Hilfsmethode: führt eine Operation asynchron aus */
    private CompletableFuture<Void> asyncExec(ThrowingRunnable r) {
        // Without an executor argument, runAsync uses the common ForkJoinPool. Separate calls
        // therefore have no ordering: a closeSession may run before the insertSessionLogin it
        // belongs to has finished its country lookup and INSERT.
        // closeSession therefore waits for that insert's future.
        return CompletableFuture.runAsync(() -> {
            // The catch sits inside the lambda, so the returned future completes normally even
            // when the write failed. As a result, closeSession's join does not throw after a
            // failed login insert and goes on to its UPDATE.
            try {
                r.run();
            } catch (Exception e) {
                // Only the message is logged, not the stack trace. The failed write is dropped and
                // not retried, and callers never learn of the failure. This includes pool timeouts
                // and SQL errors from NOT NULL or ENUM columns.
                plugin.getLogger().log(Level.WARNING, "[MCLogger] DB write error: " + e.getMessage());
            }
        });
    }

    /**
     * Runnable cannot throw checked exceptions. This interface lets each write lambda throw
     * SQLException and leaves the handling to the single catch in asyncExec.
     */
    @FunctionalInterface
    interface ThrowingRunnable { void run() throws Exception; }

    // ----------------------------------------------------------------
    // Spieler
    // ----------------------------------------------------------------

    public void upsertPlayer(String uuid, String username, String displayName,
                              String ip, String locale, boolean isOp) {
        // The row is keyed by uuid, so a rejoin updates username, display_name, ip_address, locale
        // and is_op in place instead of adding a row. first_seen and total_playtime_sec come from
        // the first insert only; the total is later changed by closeSession.
        asyncExec(() -> {
            // In the update clause, VALUES(col) means the value this INSERT tried to write, so
            // each listed column takes the newly passed argument, including null ones. last_seen
            // is set explicitly because ON UPDATE CURRENT_TIMESTAMP fires only when some column
            // value actually changes. Without it, a rejoin with identical data would keep the old
            // time.
            try (Connection con = getConnection();
                 PreparedStatement ps = con.prepareStatement(
                         "INSERT INTO players (uuid, username, display_name, ip_address, locale, is_op) " +
                         "VALUES (?,?,?,?,?,?) " +
                         "ON DUPLICATE KEY UPDATE username=VALUES(username), display_name=VALUES(display_name), " +
                         "ip_address=VALUES(ip_address), locale=VALUES(locale), is_op=VALUES(is_op), " +
                         "last_seen=CURRENT_TIMESTAMP(3)")) {
                ps.setString(1, uuid);
                ps.setString(2, username);
                ps.setString(3, displayName);
                ps.setString(4, ip);
                ps.setString(5, locale);
                // isOp is stored as 1 or 0 in the TINYINT(1) column.
                ps.setBoolean(6, isOp);
                ps.executeUpdate();
            }
        });
    }

    // ----------------------------------------------------------------
    // Sessions
    // ----------------------------------------------------------------

    public void insertSessionLogin(String uuid, String name, String ip, String clientVersion) {
        // The future is stored under the uuid right after the task is submitted. If the task has
        // already finished by then, closeSession's join returns at once. A second login for the
        // same uuid before any close replaces the earlier future, so only the newest one is waited
        // for.
        pendingLogins.put(uuid, asyncExec(() -> {
            // The country is resolved before a pooled connection is taken, so the HTTP wait of up
            // to 3 s to connect and 3 s per read does not hold a database connection.
            String country = lookupCountry(ip);
            // login_time is set when this INSERT runs, after the lookup, so it can lag the actual
            // join by the time the lookup took.
            try (Connection con = getConnection();
                 PreparedStatement ps = con.prepareStatement(
                         "INSERT INTO player_sessions (player_uuid, player_name, server_name, ip_address, country, client_version) " +
                         "VALUES (?,?,?,?,?,?)")) {
                ps.setString(1, uuid);
                ps.setString(2, name);
                ps.setString(3, serverName);
                ps.setString(4, ip);
                ps.setString(5, country);
                ps.setString(6, clientVersion);
                ps.executeUpdate();
            }
        }));
    }

    /** Löst die IP über ip-api.com in einen Ländernamen auf. Gibt "Local" bei lokalen IPs und "Unknown" bei Fehlern zurück. */
    private String lookupCountry(String ip) {
        // Local addresses are recognised by their text, so the check depends on the textual form
        // of the address. Null, the literal "unknown", IPv6 loopback and the 127, 10, 192.168 and
        // 172.16–31 prefixes are never sent to the lookup service. They are recorded as "Local".
        if (ip == null || ip.equals("unknown") || ip.equals("::1")
                || ip.startsWith("127.") || ip.startsWith("10.")
                || ip.startsWith("192.168.") || isPrivate172(ip)) {
            return "Local";
        }
        try {
            // The address is appended to the path as given, and only the country field is
            // requested. A successful body is therefore a JSON object with a country member.
            URL url = new URL("http://ip-api.com/json/" + ip + "?fields=country");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Both timeouts are 3000 ms. The connect timeout limits the TCP connect and the read
            // timeout limits each blocking read, so a slowly trickling response can take more than
            // 6 s in total.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setRequestMethod("GET");
            // For HTTP error statuses, getInputStream throws an IOException, which the catch below
            // turns into Unknown.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                // The body lines are joined without line breaks and parsed. A body without a
                // country member returns Unknown. A body that is not a JSON object throws and also
                // ends in Unknown through the catch.
                JsonObject obj = GSON.fromJson(sb.toString(), JsonObject.class);
                if (obj != null && obj.has("country")) {
                    // A JSON null under country makes getAsString throw, which again ends in
                    // Unknown.
                    return obj.get("country").getAsString();
                }
            }
        } catch (Exception ignored) {}
        // Every path that fails ends here, so the country column never gets null from this method.
        return "Unknown";
    }

    /** True only for the private range 172.16.0.0 – 172.31.255.255. */
    private static boolean isPrivate172(String ip) {
        if (!ip.startsWith("172.")) return false;
        // Searching from index 4 skips the dot after 172, so dot marks the end of the second
        // octet.
        int dot = ip.indexOf('.', 4);
        // A string with no dot after the second octet, such as 172.16, is not treated as private.
        if (dot < 0) return false;
        try {
            int second = Integer.parseInt(ip.substring(4, dot));
            return second >= 16 && second <= 31;
        } catch (NumberFormatException e) {
            // A second octet that is not a number, as in 172.ab.0.1, counts as not private.
            return false;
        }
    }

    /**
     * durationSec is stored as given in duration_sec. It is not computed from login_time and
     * logout_time, so the stored duration and the two timestamps can disagree.
     */
    public void closeSession(String uuid, long durationSec) {
        // This closes only the newest open session of this player on this server (serverName).
        // It waits for the player's login insert first. Older rows with logout_time still NULL
        // stay open. If no open row exists, no session row changes.
        CompletableFuture<Void> login = pendingLogins.remove(uuid);
        // The remove runs on the calling thread before scheduling. A login for the same uuid that
        // comes after this call stores a fresh future, which this close neither waits for nor
        // removes.
        asyncExec(() -> {
            // join blocks a common-pool thread until the login task has ended, country lookup
            // included.
            if (login != null) login.join();
            // Ersten offenen Eintrag (logout_time IS NULL) mit dem neuesten login_time schließen
            try (Connection con = getConnection();
                 PreparedStatement ps = con.prepareStatement(
                         "UPDATE player_sessions SET logout_time=CURRENT_TIMESTAMP(3), duration_sec=? " +
                         "WHERE player_uuid=? AND server_name=? AND logout_time IS NULL " +
                         "ORDER BY login_time DESC LIMIT 1")) {
                // duration_sec is an INT column, so durationSec has to fit into 2147483647. Larger
                // values are rejected or clamped, depending on the server's SQL mode.
                ps.setLong(1, durationSec);
                ps.setString(2, uuid);
                ps.setString(3, serverName);
                ps.executeUpdate();
            }
            // This second UPDATE uses its own connection and is not in a transaction with the
            // first. It runs even when no open session matched, and it is skipped only when the
            // first statement threw. Worked example: a total_playtime_sec of 3600 plus a
            // durationSec of 120 gives 3720. Without a players row for the uuid, nothing changes.
            try (Connection con = getConnection();
                 PreparedStatement ps = con.prepareStatement(
                         "UPDATE players SET total_playtime_sec = total_playtime_sec + ? WHERE uuid = ?")) {
                ps.setLong(1, durationSec);
                ps.setString(2, uuid);
                ps.executeUpdate();
            }
        });
    }

    // ----------------------------------------------------------------
    // Chat
    // ----------------------------------------------------------------

    public void insertChat(String uuid, String name, String world, String message, String channel) {
        // channel is always bound, so the column default global applies only to INSERTs that leave
        // the column out, which none here do. message is NOT NULL, so a null message makes this
        // insert fail with just a logged warning.
        asyncExec(() -> {
            try (Connection con = getConnection();
                 PreparedStatement ps = con.prepareStatement(
                         "INSERT INTO player_chat (player_uuid, player_name, server_name, world, message, channel) " +
                         "VALUES (?,?,?,?,?,?)")) {
                ps.setString(1, uuid);
                ps.setString(2, name);
                ps.setString(3, serverName);
                ps.setString(4, world);
                ps.setString(5, message);
                ps.setString(6, channel);
                ps.executeUpdate();
            }
        });
    }

    // ----------------------------------------------------------------
    // Commands
    // ----------------------------------------------------------------

    public void insertCommand(String uuid, String name, String world,
                               String command, double x, double y, double z) {
        // Coordinates are stored as the exact doubles passed in. block_events and sign_edits, by
        // contrast, store whole block positions. command is NOT NULL in player_commands.
        asyncExec(() -> {
            try (Connection con = getConnection();
                 PreparedStatement ps = con.prepareStatement(
                         "INSERT INTO player_commands (player_uuid, player_name, server_name, world, command, x, y, z) " +
                         "VALUES (?,?,?,?,?,?,?,?)")) {
                ps.setString(1, uuid);
                ps.setString(2, name);
                ps.setString(3, serverName);
                ps.setString(4, world);
                ps.setString(5, command);
                ps.setDouble(6, x);
                ps.setDouble(7, y);
                ps.setDouble(8, z);
                ps.executeUpdate();
            }
        });
    }

    // ----------------------------------------------------------------
    // Blocks
    // ----------------------------------------------------------------

    public void insertBlockEvent(String type, String uuid, String name, String world,
                                  int x, int y, int z, String blockType, String blockData,
                                  String tool, boolean silkTouch) {
        // block_events declares world and block_type NOT NULL. The columns for uuid, name,
        // blockData and tool allow NULL.
        asyncExec(() -> {
            try (Connection con = getConnection();
                 PreparedStatement ps = con.prepareStatement(
                         "INSERT INTO block_events " +
                         "(event_type, player_uuid, player_name, server_name, world, x, y, z, " +
                         "block_type, block_data, tool, is_silk) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)")) {
                // type must be one of the event_type ENUM values of block_events ('break',
                // 'place', 'ignite', 'burn', 'explode', 'fade', 'grow', 'dispense'). entity_events
                // and inventory_events restrict their type argument the same way. Anything else is
                // rejected or stored blank, depending on the server's SQL mode.
                ps.setString(1, type);
                ps.setString(2, uuid);
                ps.setString(3, name);
                ps.setString(4, serverName);
                ps.setString(5, world);
                ps.setInt(6, x);
                ps.setInt(7, y);
                ps.setInt(8, z);
                ps.setString(9, blockType);
                ps.setString(10, blockData);
                ps.setString(11, tool);
                // silkTouch is stored as 1 or 0 in is_silk.
                ps.setBoolean(12, silkTouch);
                ps.executeUpdate();
            }
        });
    }

    // ----------------------------------------------------------------
    // Deaths
    // ----------------------------------------------------------------

    public void insertDeath(String uuid, String name, String world,
                             double x, double y, double z,
                             String msg, String cause, String killerUuid,
                             String killerName, String killerType, int expLevel,
                             Map<String, Object> itemsLost) {
        // player_deaths declares player_uuid and player_name NOT NULL. items_lost is a JSON column
        // filled from the map.
        asyncExec(() -> {
            try (Connection con = getConnection();
                 PreparedStatement ps = con.prepareStatement(
                         "INSERT INTO player_deaths " +
                         "(player_uuid, player_name, server_name, world, x, y, z, death_message, " +
                         "cause, killer_uuid, killer_name, killer_type, exp_level, items_lost) " +
                         "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
                ps.setString(1, uuid);
                ps.setString(2, name);
                ps.setString(3, serverName);
                ps.setString(4, world);
                ps.setDouble(5, x);
                ps.setDouble(6, y);
                ps.setDouble(7, z);
                ps.setString(8, msg);
                ps.setString(9, cause);
                ps.setString(10, killerUuid);
                ps.setString(11, killerName);
                ps.setString(12, killerType);
                ps.setInt(13, expLevel);
                // Gson serializes the map's runtime values, so a map of DIAMOND to 3 becomes
                // {"DIAMOND":3}. A null map leaves items_lost NULL, not an empty JSON object.
                ps.setString(14, itemsLost != null ? GSON.toJson(itemsLost) : null);
                ps.executeUpdate();
            }
        });
    }

    // ----------------------------------------------------------------
    // Entity Events
    // ----------------------------------------------------------------

    public void insertEntityEvent(String type, String world, double x, double y, double z,
                                   String entityType, String entityUuid, String entityName,
                                   String playerUuid, String playerName,
                                   String cause, double damage, Map<String, Object> details) {
        // entity_type is NOT NULL in entity_events. The entity uuid, entity name and player
        // columns allow NULL.
        asyncExec(() -> {
            try (Connection con = getConnection();
                 PreparedStatement ps = con.prepareStatement(
                         "INSERT INTO entity_events " +
                         "(event_type, server_name, world, x, y, z, entity_type, entity_uuid, " +
                         "entity_name, player_uuid, player_name, cause, damage, details) " +
                         "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
                // damage is always bound, so events without damage store whatever the caller
                // passes.
                ps.setString(1, type);
                ps.setString(2, serverName);
                ps.setString(3, world);
                ps.setDouble(4, x);
                ps.setDouble(5, y);
                ps.setDouble(6, z);
                ps.setString(7, entityType);
                ps.setString(8, entityUuid);
                ps.setString(9, entityName);
                ps.setString(10, playerUuid);
                ps.setString(11, playerName);
                ps.setString(12, cause);
                ps.setDouble(13, damage);
                // details goes through the same Gson conversion as items_lost, and a null map is
                // stored as SQL NULL.
                ps.setString(14, details != null ? GSON.toJson(details) : null);
                ps.executeUpdate();
            }
        });
    }

    // ----------------------------------------------------------------
    // Teleports
    // ----------------------------------------------------------------

    public void insertTeleport(String uuid, String name,
                                String fromWorld, double fx, double fy, double fz,
                                String toWorld, double tx, double ty, double tz,
                                String cause) {
        // player_uuid and player_name are NOT NULL in player_teleports. Both world columns and
        // cause allow NULL, and all six coordinates are primitives that are always stored.
        asyncExec(() -> {
            try (Connection con = getConnection();
                 PreparedStatement ps = con.prepareStatement(
                         "INSERT INTO player_teleports " +
                         "(player_uuid, player_name, server_name, from_world, from_x, from_y, from_z, " +
                         "to_world, to_x, to_y, to_z, cause) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)")) {
                ps.setString(1, uuid);
                ps.setString(2, name);
                ps.setString(3, serverName);
                ps.setString(4, fromWorld);
                ps.setDouble(5, fx);
                ps.setDouble(6, fy);
                ps.setDouble(7, fz);
                ps.setString(8, toWorld);
                ps.setDouble(9, tx);
                ps.setDouble(10, ty);
                ps.setDouble(11, tz);
                ps.setString(12, cause);
                ps.executeUpdate();
            }
        });
    }

    // ----------------------------------------------------------------
    // Inventory Events
    // ----------------------------------------------------------------

    public void insertInventoryEvent(String type, String uuid, String name,
                                      String world, double x, double y, double z,
                                      String item, int amount, Map<String, Object> meta,
                                      int slot, String invType) {
        // type must be one of the inventory_events ENUM values: pickup, drop, click, craft,
        // enchant, anvil or trade. player_uuid and player_name are NOT NULL there.
        asyncExec(() -> {
            try (Connection con = getConnection();
                 PreparedStatement ps = con.prepareStatement(
                         "INSERT INTO inventory_events " +
                         "(event_type, player_uuid, player_name, server_name, world, x, y, z, " +
                         "item_type, item_amount, item_meta, slot, inventory_type) " +
                         "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
                // amount and slot are always bound as numbers, never NULL.
                ps.setString(1, type);
                ps.setString(2, uuid);
                ps.setString(3, name);
                ps.setString(4, serverName);
                ps.setString(5, world);
                ps.setDouble(6, x);
                ps.setDouble(7, y);
                ps.setDouble(8, z);
                ps.setString(9, item);
                ps.setInt(10, amount);
                // item_meta gets the Gson JSON of meta, or NULL for a null map.
                ps.setString(11, meta != null ? GSON.toJson(meta) : null);
                ps.setInt(12, slot);
                ps.setString(13, invType);
                ps.executeUpdate();
            }
        });
    }

    // ----------------------------------------------------------------
    // Player Stats
    // ----------------------------------------------------------------

    public void insertPlayerStat(String type, String uuid, String name,
                                  String oldVal, String newVal, Map<String, Object> details) {
        // Unlike the ENUM tables, event_type here is a free VARCHAR(100), so any type string up to
        // that length is accepted. old_value and new_value are text of up to 255 characters, so
        // numbers must be passed in string form.
        asyncExec(() -> {
            try (Connection con = getConnection();
                 PreparedStatement ps = con.prepareStatement(
                         "INSERT INTO player_stats " +
                         "(event_type, player_uuid, player_name, server_name, old_value, new_value, details) " +
                         "VALUES (?,?,?,?,?,?,?)")) {
                ps.setString(1, type);
                ps.setString(2, uuid);
                ps.setString(3, name);
                ps.setString(4, serverName);
                ps.setString(5, oldVal);
                ps.setString(6, newVal);
                ps.setString(7, details != null ? GSON.toJson(details) : null);
                ps.executeUpdate();
            }
        });
    }

    // ----------------------------------------------------------------
    // World Events
    // ----------------------------------------------------------------

    public void insertWorldEvent(String type, String world, Double x, Double y, Double z,
                                  Map<String, Object> details) {
        // x, y and z are boxed so that an event without a position can store NULL. For example, x
        // null, y 64.0 and z null write NULL, 64.0 and NULL. Each non-null value is unboxed before
        // binding.
        asyncExec(() -> {
            try (Connection con = getConnection();
                 PreparedStatement ps = con.prepareStatement(
                         "INSERT INTO world_events (event_type, server_name, world, x, y, z, details) " +
                         "VALUES (?,?,?,?,?,?,?)")) {
                ps.setString(1, type);
                ps.setString(2, serverName);
                ps.setString(3, world);
                // setNull needs a SQL type code, and Types.DOUBLE matches the DOUBLE columns.
                if (x != null) ps.setDouble(4, x); else ps.setNull(4, Types.DOUBLE);
                if (y != null) ps.setDouble(5, y); else ps.setNull(5, Types.DOUBLE);
                if (z != null) ps.setDouble(6, z); else ps.setNull(6, Types.DOUBLE);
                ps.setString(7, details != null ? GSON.toJson(details) : null);
                ps.executeUpdate();
            }
        });
    }

    // ----------------------------------------------------------------
    // Server Events
    // ----------------------------------------------------------------

    public void insertServerEvent(String type, String message, Map<String, Object> details) {
        // server_events has no player or position columns. type is a free VARCHAR(100), and
        // message is TEXT.
        asyncExec(() -> {
            try (Connection con = getConnection();
                 PreparedStatement ps = con.prepareStatement(
                         "INSERT INTO server_events (event_type, server_name, message, details) " +
                         "VALUES (?,?,?,?)")) {
                ps.setString(1, type);
                ps.setString(2, serverName);
                ps.setString(3, message);
                ps.setString(4, details != null ? GSON.toJson(details) : null);
                ps.executeUpdate();
            }
        });
    }

    // ----------------------------------------------------------------
    // Sign Edits
    // ----------------------------------------------------------------

    public void insertSignEdit(String uuid, String name, String world,
                                int x, int y, int z,
                                String l1, String l2, String l3, String l4) {
        // Positions are whole block coordinates. Each sign line goes into its own VARCHAR(255)
        // column in order, from l1 into line1 through l4 into line4.
        asyncExec(() -> {
            try (Connection con = getConnection();
                 PreparedStatement ps = con.prepareStatement(
                         "INSERT INTO sign_edits " +
                         "(player_uuid, player_name, server_name, world, x, y, z, " +
                         "line1, line2, line3, line4) VALUES (?,?,?,?,?,?,?,?,?,?,?)")) {
                ps.setString(1, uuid);
                ps.setString(2, name);
                ps.setString(3, serverName);
                ps.setString(4, world);
                ps.setInt(5, x);
                ps.setInt(6, y);
                ps.setInt(7, z);
                ps.setString(8, l1);
                ps.setString(9, l2);
                ps.setString(10, l3);
                ps.setString(11, l4);
                ps.executeUpdate();
            }
        });
    }

    // ----------------------------------------------------------------
    // Plugin Events (Plugin API Integrationen)
    // ----------------------------------------------------------------

    public void insertPluginEvent(String eventType, String pluginName,
                                   String playerUuid, String playerName,
                                   String actorUuid, String actorName,
                                   String targetType, String targetId,
                                   String action, Map<String, Object> details) {
        // eventType and pluginName are bound as in the other writers. Each optional string is
        // bound with an explicit setNull of type VARCHAR when it is null. actor_name allows 64
        // characters, against 16 for player_name, and target_id allows 100.
        asyncExec(() -> {
            try (Connection con = getConnection();
                 PreparedStatement ps = con.prepareStatement(
                         "INSERT INTO plugin_events " +
                         "(event_type, plugin_name, server_name, player_uuid, player_name, " +
                         " actor_uuid, actor_name, target_type, target_id, action, details) " +
                         "VALUES (?,?,?,?,?,?,?,?,?,?,?)")) {
                ps.setString(1, eventType);
                ps.setString(2, pluginName);
                ps.setString(3, serverName);
                if (playerUuid != null) ps.setString(4, playerUuid); else ps.setNull(4, Types.VARCHAR);
                if (playerName != null) ps.setString(5, playerName); else ps.setNull(5, Types.VARCHAR);
                if (actorUuid  != null) ps.setString(6, actorUuid);  else ps.setNull(6, Types.VARCHAR);
                if (actorName  != null) ps.setString(7, actorName);  else ps.setNull(7, Types.VARCHAR);
                if (targetType != null) ps.setString(8, targetType); else ps.setNull(8, Types.VARCHAR);
                if (targetId   != null) ps.setString(9, targetId);   else ps.setNull(9, Types.VARCHAR);
                if (action     != null) ps.setString(10, action);     else ps.setNull(10, Types.VARCHAR);
                // details becomes JSON text through Gson, or NULL for a null map, as in the other
                // writers.
                ps.setString(11, details != null ? GSON.toJson(details) : null);
                ps.executeUpdate();
            }
        });
    }

    // ----------------------------------------------------------------
    // Getter
    // ----------------------------------------------------------------

    public String getServerName() { return serverName; }
    /**
     * Returns -1 before connect, and whenever registerServer could not determine the id of the
     * servers row.
     */
    public int getServerId() { return serverId; }
    /**
     * Reports only the pool state, which connect closes again when table setup or server
     * registration fails.
     */
    public boolean isConnected() { return dataSource != null && !dataSource.isClosed(); }
}
