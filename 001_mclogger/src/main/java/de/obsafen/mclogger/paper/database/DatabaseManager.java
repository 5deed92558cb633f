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
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Owns the Hikari pool for the plugin and writes every logged event for this server. Write methods
 * return at once and do their work on a background thread. Each row carries the configured server
 * name, read when the task runs.
 */
public class DatabaseManager {

    private final PaperLoggerPlugin plugin;
    private HikariDataSource dataSource;
    private String serverName;
    /**
     * This is -1 until registerServer finds this server's row id in servers.
     */
    private int serverId = -1;

    /**
     * This instance is shared by all JSON columns. It is built without serializeNulls, so map
     * entries with null values are left out of the stored JSON.
     */
    private static final Gson GSON = new GsonBuilder().create();

    public DatabaseManager(PaperLoggerPlugin plugin) {
        this.plugin = plugin;
    }

    // ─── Connect ──────────────────────────────────────────────────────────────

    public boolean connect() {
        var cfg = plugin.getConfig();
        // This is read first because every insert stamps rows with this name and closeSession
        // matches sessions by it. Changing server.name between restarts registers a second servers
        // row and splits the history across two names.
        this.serverName = cfg.getString("server.name", "default");

        HikariConfig hk = new HikariConfig();
        // The driver is loaded by this class name from the de.obsafen.mclogger.lib package, so
        // that copy of the MariaDB driver has to be on the plugin's classpath.
        hk.setDriverClassName("de.obsafen.mclogger.lib.mariadb.jdbc.Driver");
        // With the defaults this points at localhost port 3306, database mclogger, with
        // useSSL=false. database.ssl maps straight to useSSL.
        hk.setJdbcUrl(String.format(
                "jdbc:mariadb://%s:%d/%s?useSSL=%b&autoReconnect=true&characterEncoding=UTF-8",
                cfg.getString("database.host", "localhost"),
                cfg.getInt("database.port", 3306),
                cfg.getString("database.database", "mclogger"),
                cfg.getBoolean("database.ssl", false)
        ));
        hk.setUsername(cfg.getString("database.username", "root"));
        hk.setPassword(cfg.getString("database.password", ""));
        // pool-size caps open connections, defaulting to 10. Every async write holds one while it
        // runs. Further writes wait up to the 30 s connection timeout, then fail with only a
        // logged warning.
        hk.setMaximumPoolSize(cfg.getInt("database.pool-size", 10));
        hk.setMinimumIdle(2);
        // Values are in milliseconds: 30 s to wait for a free connection, 10 min before idle
        // connections above the minimum of 2 are closed, and 30 min before any connection is
        // replaced.
        hk.setConnectionTimeout(30_000);
        hk.setIdleTimeout(600_000);
        hk.setMaxLifetime(1_800_000);
        hk.setPoolName("MCLogger-Paper");
        hk.addDataSourceProperty("cachePrepStmts", "true");
        hk.addDataSourceProperty("prepStmtCacheSize", "250");
        hk.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");

        try {
            // The pool is assigned before table setup and registration. If either of those throws,
            // connect() returns false while the pool stays open: isConnected() then reports true,
            // and disconnect() still has to close it.
            dataSource = new HikariDataSource(hk);
            // Tables must exist before registerServer writes to servers.
            initializeTables();
            registerServer(cfg);
            plugin.getLogger().info("[MCLogger] Database connected - Server: " + serverName + " (ID: " + serverId + ")");
            return true;
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "[MCLogger] Database connection failed!", e);
            return false;
        }
    }

    // ─── Table Init ───────────────────────────────────────────────────────────

    private void initializeTables() throws SQLException {
        // Each table is created only if absent. A column added to these definitions later never
        // reaches an existing table unless an ALTER below adds it. The ENUM lists fix which
        // event_type strings the insert methods may pass.
        String[] ddl = {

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
            ) ENGINE=InnoDB
            """,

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
            ) ENGINE=InnoDB
            """,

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
            ) ENGINE=InnoDB
            """,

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
            ) ENGINE=InnoDB
            """,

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
            ) ENGINE=InnoDB
            """,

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
            ) ENGINE=InnoDB
            """,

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
            ) ENGINE=InnoDB
            """,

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
            ) ENGINE=InnoDB
            """,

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
            ) ENGINE=InnoDB
            """,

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
            ) ENGINE=InnoDB
            """,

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
            ) ENGINE=InnoDB
            """,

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
            ) ENGINE=InnoDB
            """,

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
            ) ENGINE=InnoDB
            """,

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
            ) ENGINE=InnoDB
            """,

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
            ) ENGINE=InnoDB
            """,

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
            ) ENGINE=InnoDB
            """,

            """
            CREATE OR REPLACE VIEW v_recent_activity AS
            SELECT 'chat'    AS source, timestamp, player_name, server_name, message  AS detail
              FROM player_chat     WHERE timestamp >= NOW() - INTERVAL 24 HOUR
            UNION ALL
            SELECT 'command' AS source, timestamp, player_name, server_name, command  AS detail
              FROM player_commands WHERE timestamp >= NOW() - INTERVAL 24 HOUR
            UNION ALL
            SELECT 'block'   AS source, timestamp, player_name, server_name, CONCAT(event_type,' ',block_type,' at ',world,' ',x,',',y,',',z) AS detail
              FROM block_events WHERE timestamp >= NOW() - INTERVAL 24 HOUR
            UNION ALL
            SELECT 'death'   AS source, timestamp, player_name, server_name, death_message AS detail
              FROM player_deaths WHERE timestamp >= NOW() - INTERVAL 24 HOUR
            ORDER BY timestamp DESC
            """
        };

        // All statements share one connection and run in array order. The first failure aborts the
        // rest and propagates out of connect(). The view comes last because it selects from four
        // of the tables created before it.
        try (Connection con = dataSource.getConnection();
             Statement st = con.createStatement()) {
            for (String sql : ddl) {
                st.execute(sql);
            }
            // CREATE TABLE IF NOT EXISTS leaves existing tables as they are, so older schemas are
            // brought up to date here. mc_version is widened on every start, and country is added
            // only when missing, using MariaDB's ADD COLUMN IF NOT EXISTS.
            st.execute("ALTER TABLE servers MODIFY COLUMN mc_version VARCHAR(100)");
            st.execute("ALTER TABLE player_sessions ADD COLUMN IF NOT EXISTS country VARCHAR(100) AFTER ip_address");
        }
        plugin.getLogger().info("[MCLogger] Database tables verified/created.");
    }

    // ─── Disconnect ───────────────────────────────────────────────────────────

    public void disconnect() {
        // This does nothing before connect() or after an earlier close, so it can run on every
        // plugin disable.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }

    // ─── Server Registration ──────────────────────────────────────────────────

    private void registerServer(FileConfiguration cfg) throws SQLException {
        // Stored as mc_version, replacing the previous value on every start.
        String version = plugin.getServer().getMinecraftVersion();

        // On a repeat start with the same server.name, only last_seen and mc_version change.
        // server_type and ip_address keep the values from the first registration.
        try (Connection con = dataSource.getConnection();
             PreparedStatement ps = con.prepareStatement(
                "INSERT INTO servers (server_name, server_type, ip_address, mc_version) " +
                "VALUES (?,?,?,?) " +
                "ON DUPLICATE KEY UPDATE last_seen = CURRENT_TIMESTAMP(3), mc_version = VALUES(mc_version)",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, serverName);
            ps.setString(2, "paper");
            // ip_address receives the configured database host, not an address of this server.
            ps.setString(3, cfg.getString("database.host", "localhost"));
            ps.setString(4, version);
            ps.executeUpdate();

            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next()) serverId = rs.getInt(1);
            }
        }

        // This is the fallback when the insert gave no generated key, which can happen when
        // server_name already existed and the row was only updated. serverId stays -1 only if
        // neither step yields a row.
        if (serverId == -1) {
            try (Connection con = dataSource.getConnection();
                 PreparedStatement ps = con.prepareStatement(
                    "SELECT id FROM servers WHERE server_name = ?")) {
                ps.setString(1, serverName);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) serverId = rs.getInt(1);
                }
            }
        }
    }

    // ─── Connection helper ────────────────────────────────────────────────────

    public Connection getConnection() throws SQLException {
        // The caller owns the returned connection and must close it to give it back to the pool.
        // Before connect() has created the pool, this throws NullPointerException.
        return dataSource.getConnection();
    }

    /** Run a task asynchronously and log any errors. */
    private void asyncExec(ThrowingRunnable task) {
        // Tasks run on CompletableFuture's default async executor, so separate calls are not
        // ordered relative to each other. For example, a closeSession can run before the
        // insertSessionLogin for the same join has written its row. Callers get neither a result
        // nor a failure signal.
        CompletableFuture.runAsync(() -> {
            // Any exception is only logged by its message, without a stack trace. This includes
            // pool timeouts and SQL errors from NOT NULL or ENUM columns. The event is then
            // dropped and not retried.
            try { task.run(); }
            catch (Exception e) { plugin.getLogger().log(Level.WARNING, "[MCLogger] DB write error: " + e.getMessage()); }
        });
    }

    /**
     * Lets the write lambdas throw SQLException directly; asyncExec catches and logs it.
     */
    @FunctionalInterface
    interface ThrowingRunnable { void run() throws Exception; }

    // ─── Player ───────────────────────────────────────────────────────────────

    public void upsertPlayer(String uuid, String username, String displayName, String ip, String locale, boolean isOp) {
        // Identity fields and is_op are refreshed on every call. first_seen and total_playtime_sec
        // come from the first insert only; the total is later changed by closeSession.
        asyncExec(() -> {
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
                ps.setBoolean(6, isOp);
                ps.executeUpdate();
            }
        });
    }

    // ─── Sessions ─────────────────────────────────────────────────────────────

    public void insertSessionLogin(String uuid, String name, String ip, String clientVersion) {
        asyncExec(() -> {
            // The lookup runs before a connection is taken, so no pool connection is held during
            // the HTTP call. The session row is written only after the lookup returns.
            String country = lookupCountry(ip);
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
        });
    }

    private String lookupCountry(String ip) {
        // Null, the literal "unknown", IPv6 loopback and the 127, 10, 192.168 and 172.16–31
        // prefixes are never sent to the lookup service. They are recorded as "Local".
        if (ip == null || ip.equals("unknown") || ip.equals("::1")
                || ip.startsWith("127.") || ip.startsWith("10.")
                || ip.startsWith("192.168.") || isPrivate172(ip)) {
            return "Local";
        }
        try {
            // The fields=country parameter limits the reply to the country field.
            URL url = new URL("http://ip-api.com/json/" + ip + "?fields=country");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Each timeout is 3 s, so a lookup against an unresponsive service delays this row by
            // roughly 3 to 6 s.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setRequestMethod("GET");
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                // fromJson returns null for an empty body, which the null check below covers.
                JsonObject obj = GSON.fromJson(sb.toString(), JsonObject.class);
                if (obj != null && obj.has("country")) {
                    return obj.get("country").getAsString();
                }
            }
        } catch (Exception ignored) {}
        // Any network, HTTP or parse failure, or a reply without country, ends here, so the method
        // never returns null.
        return "Unknown";
    }

    /** True only for the private range 172.16.0.0 – 172.31.255.255. */
    private static boolean isPrivate172(String ip) {
        if (!ip.startsWith("172.")) return false;
        int dot = ip.indexOf('.', 4);
        if (dot < 0) return false;
        try {
            int second = Integer.parseInt(ip.substring(4, dot));
            return second >= 16 && second <= 31;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public void closeSession(String uuid, long durationSec) {
        asyncExec(() -> {
            // Only the newest open session of this player on this server is closed; older rows
            // with no logout_time stay open. If no row matches, nothing changes here, but the
            // playtime below is still added. The two updates run on separate connections without a
            // transaction.
            try (Connection con = getConnection();
                 PreparedStatement ps = con.prepareStatement(
                    "UPDATE player_sessions SET logout_time=CURRENT_TIMESTAMP(3), duration_sec=? " +
                    "WHERE player_uuid=? AND server_name=? AND logout_time IS NULL ORDER BY login_time DESC LIMIT 1")) {
                ps.setLong(1, durationSec);
                ps.setString(2, uuid);
                ps.setString(3, serverName);
                ps.executeUpdate();
            }
            // update total_playtime_sec
            try (Connection con = getConnection();
                 PreparedStatement ps = con.prepareStatement(
                    "UPDATE players SET total_playtime_sec = total_playtime_sec + ? WHERE uuid = ?")) {
                // This adds to the running total. A uuid with no players row is updated nowhere
                // and raises no error.
                ps.setLong(1, durationSec);
                ps.setString(2, uuid);
                ps.executeUpdate();
            }
        });
    }

    // ─── Chat ─────────────────────────────────────────────────────────────────

    public void insertChat(String uuid, String name, String world, String message, String channel) {
        asyncExec(() -> {
            try (Connection con = getConnection();
                 PreparedStatement ps = con.prepareStatement(
                    "INSERT INTO player_chat (player_uuid, player_name, server_name, world, message, channel) " +
                    "VALUES (?,?,?,?,?,?)")) {
                // message is NOT NULL in player_chat, so a null message makes the insert fail, and
                // only a warning is logged. A null channel is stored as NULL rather than the
                // 'global' default, because the column is named in the insert.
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

    // ─── Commands ─────────────────────────────────────────────────────────────

    public void insertCommand(String uuid, String name, String world, String command, double x, double y, double z) {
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

    // ─── Block Events ─────────────────────────────────────────────────────────

    public void insertBlockEvent(String type, String uuid, String name, String world,
                                 int x, int y, int z, String blockType, String blockData, String tool, boolean silkTouch) {
        asyncExec(() -> {
            try (Connection con = getConnection();
                 PreparedStatement ps = con.prepareStatement(
                    "INSERT INTO block_events " +
                    "(event_type, player_uuid, player_name, server_name, world, x, y, z, block_type, block_data, tool, is_silk) " +
                    "VALUES (?,?,?,?,?,?,?,?,?,?,?,?)")) {
                // type must be one of the block_events event_type ENUM values. Anything else is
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
                ps.setBoolean(12, silkTouch);
                ps.executeUpdate();
            }
        });
    }

    // ─── Deaths ───────────────────────────────────────────────────────────────

    public void insertDeath(String uuid, String name, String world, double x, double y, double z,
                            String msg, String cause, String killerUuid, String killerName,
                            String killerType, int expLevel, Map<String, Object> itemsLost) {
        asyncExec(() -> {
            try (Connection con = getConnection();
                 PreparedStatement ps = con.prepareStatement(
                    "INSERT INTO player_deaths " +
                    "(player_uuid, player_name, server_name, world, x, y, z, death_message, cause, " +
                    "killer_uuid, killer_name, killer_type, exp_level, items_lost) " +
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
                // items_lost stays SQL NULL when no map is given, instead of holding JSON text.
                ps.setString(14, itemsLost != null ? GSON.toJson(itemsLost) : null);
                ps.executeUpdate();
            }
        });
    }

    // ─── Entity Events ────────────────────────────────────────────────────────

    public void insertEntityEvent(String type, String world, double x, double y, double z,
                                  String entityType, String entityUuid, String entityName,
                                  String playerUuid, String playerName, String cause, double damage,
                                  Map<String, Object> details) {
        asyncExec(() -> {
            try (Connection con = getConnection();
                 PreparedStatement ps = con.prepareStatement(
                    "INSERT INTO entity_events " +
                    "(event_type, server_name, world, x, y, z, entity_type, entity_uuid, entity_name, " +
                    "player_uuid, player_name, cause, damage, details) " +
                    "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
                // type must be one of the entity_events ENUM values. damage is always bound, so
                // events without damage store whatever the caller passes.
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
                ps.setString(14, details != null ? GSON.toJson(details) : null);
                ps.executeUpdate();
            }
        });
    }

    // ─── Teleports ────────────────────────────────────────────────────────────

    public void insertTeleport(String uuid, String name,
                               String fromWorld, double fx, double fy, double fz,
                               String toWorld, double tx, double ty, double tz,
                               String cause) {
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
                ps.setDouble(5, fx); ps.setDouble(6, fy); ps.setDouble(7, fz);
                ps.setString(8, toWorld);
                ps.setDouble(9, tx); ps.setDouble(10, ty); ps.setDouble(11, tz);
                ps.setString(12, cause);
                ps.executeUpdate();
            }
        });
    }

    // ─── Inventory Events ─────────────────────────────────────────────────────

    public void insertInventoryEvent(String type, String uuid, String name, String world,
                                     double x, double y, double z, String item, int amount,
                                     Map<String, Object> meta, int slot, String invType) {
        asyncExec(() -> {
            try (Connection con = getConnection();
                 PreparedStatement ps = con.prepareStatement(
                    "INSERT INTO inventory_events " +
                    "(event_type, player_uuid, player_name, server_name, world, x, y, z, " +
                    "item_type, item_amount, item_meta, slot, inventory_type) " +
                    "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
                // type must be one of the inventory_events ENUM values. amount and slot are always
                // bound as numbers, never NULL.
                ps.setString(1, type);
                ps.setString(2, uuid);
                ps.setString(3, name);
                ps.setString(4, serverName);
                ps.setString(5, world);
                ps.setDouble(6, x); ps.setDouble(7, y); ps.setDouble(8, z);
                ps.setString(9, item);
                ps.setInt(10, amount);
                ps.setString(11, meta != null ? GSON.toJson(meta) : null);
                ps.setInt(12, slot);
                ps.setString(13, invType);
                ps.executeUpdate();
            }
        });
    }

    // ─── Player Stats ─────────────────────────────────────────────────────────

    public void insertPlayerStat(String type, String uuid, String name,
                                 String oldVal, String newVal, Map<String, Object> details) {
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

    // ─── World Events ─────────────────────────────────────────────────────────

    public void insertWorldEvent(String type, String world, Double x, Double y, Double z, Map<String, Object> details) {
        asyncExec(() -> {
            try (Connection con = getConnection();
                 PreparedStatement ps = con.prepareStatement(
                    "INSERT INTO world_events (event_type, server_name, world, x, y, z, details) VALUES (?,?,?,?,?,?,?)")) {
                ps.setString(1, type);
                ps.setString(2, serverName);
                ps.setString(3, world);
                // Boxed coordinates let events without a position store NULL instead of 0.
                if (x != null) ps.setDouble(4, x); else ps.setNull(4, Types.DOUBLE);
                if (y != null) ps.setDouble(5, y); else ps.setNull(5, Types.DOUBLE);
                if (z != null) ps.setDouble(6, z); else ps.setNull(6, Types.DOUBLE);
                ps.setString(7, details != null ? GSON.toJson(details) : null);
                ps.executeUpdate();
            }
        });
    }

    // ─── Server Events ────────────────────────────────────────────────────────

    public void insertServerEvent(String type, String message, Map<String, Object> details) {
        asyncExec(() -> {
            try (Connection con = getConnection();
                 PreparedStatement ps = con.prepareStatement(
                    "INSERT INTO server_events (event_type, server_name, message, details) VALUES (?,?,?,?)")) {
                ps.setString(1, type);
                ps.setString(2, serverName);
                ps.setString(3, message);
                ps.setString(4, details != null ? GSON.toJson(details) : null);
                ps.executeUpdate();
            }
        });
    }

    // ─── Sign Edits ───────────────────────────────────────────────────────────

    public void insertSignEdit(String uuid, String name, String world,
                               int x, int y, int z, String l1, String l2, String l3, String l4) {
        asyncExec(() -> {
            try (Connection con = getConnection();
                 PreparedStatement ps = con.prepareStatement(
                    "INSERT INTO sign_edits " +
                    "(player_uuid, player_name, server_name, world, x, y, z, line1, line2, line3, line4) " +
                    "VALUES (?,?,?,?,?,?,?,?,?,?,?)")) {
                ps.setString(1, uuid);
                ps.setString(2, name);
                ps.setString(3, serverName);
                ps.setString(4, world);
                ps.setInt(5, x); ps.setInt(6, y); ps.setInt(7, z);
                ps.setString(8, l1); ps.setString(9, l2); ps.setString(10, l3); ps.setString(11, l4);
                ps.executeUpdate();
            }
        });
    }

    // ─── Plugin Events ────────────────────────────────────────────────────────

    public void insertPluginEvent(String eventType, String pluginName,
                                  String playerUuid, String playerName,
                                  String actorUuid, String actorName,
                                  String targetType, String targetId,
                                  String action, Map<String, Object> details) {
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
                // Optional text fields are bound as typed VARCHAR NULLs when absent.
                if (playerUuid != null) ps.setString(4, playerUuid); else ps.setNull(4, Types.VARCHAR);
                if (playerName != null) ps.setString(5, playerName); else ps.setNull(5, Types.VARCHAR);
                if (actorUuid  != null) ps.setString(6, actorUuid);  else ps.setNull(6, Types.VARCHAR);
                if (actorName  != null) ps.setString(7, actorName);  else ps.setNull(7, Types.VARCHAR);
                if (targetType != null) ps.setString(8, targetType); else ps.setNull(8, Types.VARCHAR);
                if (targetId   != null) ps.setString(9, targetId);   else ps.setNull(9, Types.VARCHAR);
                if (action     != null) ps.setString(10, action);     else ps.setNull(10, Types.VARCHAR);
                ps.setString(11, details != null ? GSON.toJson(details) : null);
                ps.executeUpdate();
            }
        });
    }

    // ─── Getters ──────────────────────────────────────────────────────────────

    public String getServerName() { return serverName; }
    /**
     * This is -1 if connect() failed before registration or no servers row was found.
     */
    public int getServerId() { return serverId; }
    /**
     * This reflects only whether the pool is open, not whether connect() fully succeeded.
     */
    public boolean isConnected() { return dataSource != null && !dataSource.isClosed(); }
}
