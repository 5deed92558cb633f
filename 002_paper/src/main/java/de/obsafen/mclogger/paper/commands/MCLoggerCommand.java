package de.obsafen.mclogger.paper.commands;

import de.obsafen.mclogger.paper.PaperLoggerPlugin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.jetbrains.annotations.NotNull;

/**
 * /mcl commands with coloured output.
 *
 * ─── General ─────────────────────────────────────────────────────────────────
 *  /mcl help                             – Help
 *  /mcl status                           – DB status              [admin]
 *  /mcl reload                           – Reload config          [admin]
 *
 * ─── History view ─────────────────────────────────────────────────────────────
 *  /mcl chat  <player> [page]            – Chat history    [view.chat]
 *  /mcl commands <player> [page]         – Command history [view.commands]
 *  /mcl deaths <player> [page]           – Death history   [view.deaths]
 *  /mcl sessions <player> [page]         – Session history [view.sessions]
 *  /mcl blocks <x> <y> <z> [page]        – Block history   [view.blocks]
 *
 * ─── Permission events (LuckPerms) ────────────────────────────────────────────
 *  /mcl perms player <name> [page]       – Perm changes FOR a player
 *  /mcl perms actor  <name> [page]       – Perm changes BY a player
 *  /mcl perms group  <name> [page]       – Changes on a group
 *  /mcl perms all [page]                 – All permission events
 *  → requires: mclogger.view.perms
 */
public class MCLoggerCommand implements CommandExecutor, TabCompleter {

    /**
     * Rows per page. It is used both as the LIMIT and as the multiplier for the OFFSET.
     */
    private static final int PAGE_SIZE = 8;

    private final PaperLoggerPlugin plugin;

    public MCLoggerCommand(PaperLoggerPlugin plugin) { this.plugin = plugin; }

    // ═════════════════════════════════════════════════════════════════════════
    // TAB-COMPLETION
    // ═════════════════════════════════════════════════════════════════════════

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, String[] args) {
        // Without mclogger.use nothing is suggested, so the sub-commands stay hidden as well as
        // blocked.
        if (!sender.hasPermission("mclogger.use")) return List.of();

        if (args.length == 1) {
            List<String> subs = new ArrayList<>(List.of("help","status","reload","chat","commands","deaths","sessions","blocks","perms"));
            // The sub-command names are all lower case, so lower-casing the typed prefix makes
            // matching case-insensitive.
            String partial = args[0].toLowerCase();
            subs.removeIf(s -> !s.startsWith(partial));
            return subs;
        }
        // This check must come before the generic args.length == 2 branch. Otherwise "perms" would
        // be offered player names instead of its sub-types.
        if (args.length == 2 && args[0].equalsIgnoreCase("perms"))
            return List.of("player","actor","group","all").stream().filter(s -> s.startsWith(args[1].toLowerCase())).collect(Collectors.toList());
        // Only "player" and "actor" complete to online player names. "group" and "all" get no
        // third-argument suggestions.
        if (args.length == 3 && args[0].equalsIgnoreCase("perms") && (args[1].equalsIgnoreCase("player") || args[1].equalsIgnoreCase("actor")))
            return plugin.getServer().getOnlinePlayers().stream().map(p -> p.getName()).filter(n -> n.toLowerCase().startsWith(args[2].toLowerCase())).collect(Collectors.toList());
        if (args.length == 2) {
            String sub = args[0].toLowerCase();
            List<String> list = switch (sub) {
                case "chat","commands","deaths","sessions","perms" ->
                    plugin.getServer().getOnlinePlayers().stream().map(p -> p.getName()).filter(n -> n.toLowerCase().startsWith(args[1].toLowerCase())).toList();
                default -> List.of();
            };
            return list;
        }
        return List.of();
    }

    // ═════════════════════════════════════════════════════════════════════════
    // COMMAND DISPATCH
    // ═════════════════════════════════════════════════════════════════════════

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, String[] args) {
        // This is the outer gate. Each sub-command additionally checks its own permission through
        // requirePerm.
        if (!sender.hasPermission("mclogger.use")) {
            send(sender, NamedTextColor.RED, "You don't have permission to use this command.");
            return true;
        }
        // A bare /mcl shows help instead of an error.
        if (args.length == 0) { handleHelp(sender); return true; }

        // Every branch returns true, so Bukkit never prints the plugin.yml usage text. Unknown
        // sub-commands fall back to help.
        return switch (args[0].toLowerCase()) {
            case "help"     -> { handleHelp(sender); yield true; }
            case "status"   -> { handleStatus(sender); yield true; }
            case "reload"   -> { handleReload(sender); yield true; }
            case "chat"     -> { handleChat(sender, args); yield true; }
            case "commands" -> { handleCommands(sender, args); yield true; }
            case "deaths"   -> { handleDeaths(sender, args); yield true; }
            case "sessions" -> { handleSessions(sender, args); yield true; }
            case "blocks"   -> { handleBlocks(sender, args); yield true; }
            case "perms"    -> { handlePerms(sender, args); yield true; }
            default         -> { handleHelp(sender); yield true; }
        };
    }

    // ─── Help ────────────────────────────────────────────────────────────────

    private void handleHelp(CommandSender s) {
        sendHeader(s, "MCLogger Help");
        sendLine(s, "/mcl help", "This help");
        // Help lists only the lines the sender has permission for.
        if (s.hasPermission("mclogger.admin")) {
            sendLine(s, "/mcl status",                  "Database status");
            sendLine(s, "/mcl reload",                  "Reload configuration");
        }
        if (s.hasPermission("mclogger.view.chat"))
            sendLine(s, "/mcl chat <player> [page]",    "Chat history");
        if (s.hasPermission("mclogger.view.commands"))
            sendLine(s, "/mcl commands <player> [page]","Command history");
        if (s.hasPermission("mclogger.view.deaths"))
            sendLine(s, "/mcl deaths <player> [page]",  "Death history");
        if (s.hasPermission("mclogger.view.sessions"))
            sendLine(s, "/mcl sessions <player> [page]","Session history");
        if (s.hasPermission("mclogger.view.blocks"))
            sendLine(s, "/mcl blocks <x> <y> <z> [page]","Block log at position");
        if (s.hasPermission("mclogger.view.perms"))
            sendLine(s, "/mcl perms <player> [page]",   "LuckPerms changes");
    }

    // ─── Status ──────────────────────────────────────────────────────────────

    private void handleStatus(CommandSender s) {
        requirePerm(s, "mclogger.admin", () -> {
            boolean ok = plugin.getDb().isConnected();
            send(s, ok ? NamedTextColor.GREEN : NamedTextColor.RED, "Database connection: " + (ok ? "✔ CONNECTED" : "✘ DISCONNECTED"));
            send(s, NamedTextColor.AQUA, "Server: " + plugin.getDb().getServerName() + "  |  ID: " + plugin.getDb().getServerId());
        });
    }

    // ─── Reload ──────────────────────────────────────────────────────────────

    private void handleReload(CommandSender s) {
        requirePerm(s, "mclogger.admin", () -> {
            plugin.reloadConfig();
            send(s, NamedTextColor.GREEN, "Configuration reloaded.");
        });
    }

    // ─── Chat history ────────────────────────────────────────────────────────

    private void handleChat(CommandSender s, String[] args) {
        requirePerm(s, "mclogger.view.chat", () -> {
            // The player name is required. The page is optional and defaults to 1.
            if (args.length < 2) { send(s, NamedTextColor.YELLOW, "Usage: /mcl chat <player> [page]"); return; }
            String player = args[1]; int page = parsePage(args, 2);
            runQuery(s,
                "SELECT timestamp, message FROM player_chat WHERE player_name = ? ORDER BY timestamp DESC LIMIT ? OFFSET ?",
                player, page, rs -> {
                    // The header is sent even when the query returns no rows, so an empty page
                    // shows only the header.
                    sendHeader(s, "Chat: " + player + " (page " + page + ")");
                    while (rs.next()) send(s, NamedTextColor.GRAY, "[" + fmtTs(rs.getString("timestamp")) + "] " + rs.getString("message"));
                });
        });
    }

    // ─── Commands history ────────────────────────────────────────────────────

    private void handleCommands(CommandSender s, String[] args) {
        requirePerm(s, "mclogger.view.commands", () -> {
            if (args.length < 2) { send(s, NamedTextColor.YELLOW, "Usage: /mcl commands <player> [page]"); return; }
            String player = args[1]; int page = parsePage(args, 2);
            runQuery(s,
                "SELECT timestamp, command FROM player_commands WHERE player_name = ? ORDER BY timestamp DESC LIMIT ? OFFSET ?",
                player, page, rs -> {
                    sendHeader(s, "Commands: " + player + " (page " + page + ")");
                    while (rs.next()) send(s, NamedTextColor.GRAY, "[" + fmtTs(rs.getString("timestamp")) + "] " + rs.getString("command"));
                });
        });
    }

    // ─── Death history ───────────────────────────────────────────────────────

    private void handleDeaths(CommandSender s, String[] args) {
        requirePerm(s, "mclogger.view.deaths", () -> {
            if (args.length < 2) { send(s, NamedTextColor.YELLOW, "Usage: /mcl deaths <player> [page]"); return; }
            String player = args[1]; int page = parsePage(args, 2);
            runQuery(s,
                "SELECT timestamp, death_message, world, x, y, z FROM player_deaths WHERE player_name = ? ORDER BY timestamp DESC LIMIT ? OFFSET ?",
                player, page, rs -> {
                    sendHeader(s, "Deaths: " + player + " (page " + page + ")");
                    // The cast truncates toward zero, so x = -0.7 prints as 0 and 12.9 prints as
                    // 12.
                    while (rs.next()) send(s, NamedTextColor.RED,
                        "[" + fmtTs(rs.getString("timestamp")) + "] " + rs.getString("death_message") +
                        "  @ " + rs.getString("world") + " " + (int)rs.getDouble("x") + "/" + (int)rs.getDouble("y") + "/" + (int)rs.getDouble("z"));
                });
        });
    }

    // ─── Session history ─────────────────────────────────────────────────────

    private void handleSessions(CommandSender s, String[] args) {
        requirePerm(s, "mclogger.view.sessions", () -> {
            if (args.length < 2) { send(s, NamedTextColor.YELLOW, "Usage: /mcl sessions <player> [page]"); return; }
            String player = args[1]; int page = parsePage(args, 2);
            runQuery(s,
                "SELECT login_time, logout_time, duration_sec, ip_address, country, server_name FROM player_sessions WHERE player_name = ? ORDER BY login_time DESC LIMIT ? OFFSET ?",
                player, page, rs -> {
                    sendHeader(s, "Sessions: " + player + " (page " + page + ")");
                    while (rs.next()) {
                        long dur = rs.getLong("duration_sec");
                        // A duration of 0 or less is shown as "ongoing". A SQL NULL also lands
                        // here, because getLong returns 0 for NULL.
                        String durStr = dur > 0 ? formatDuration(dur) : "ongoing";
                        String country = rs.getString("country");
                        // The country tag is omitted when the value is null or empty.
                        String countryStr = (country != null && !country.isEmpty()) ? "  [" + country + "]" : "";
                        send(s, NamedTextColor.AQUA,
                            "[" + fmtTs(rs.getString("login_time")) + "] " + rs.getString("server_name") +
                            "  " + durStr + "  IP: " + rs.getString("ip_address") + countryStr);
                    }
                });
        });
    }

    // ─── Block history ───────────────────────────────────────────────────────

    private void handleBlocks(CommandSender s, String[] args) {
        requirePerm(s, "mclogger.view.blocks", () -> {
            if (args.length < 4) { send(s, NamedTextColor.YELLOW, "Usage: /mcl blocks <x> <y> <z> [page]"); return; }
            int bx, by, bz;
            // All three coordinates must parse. If any one fails, no query is sent.
            try { bx = Integer.parseInt(args[1]); by = Integer.parseInt(args[2]); bz = Integer.parseInt(args[3]); }
            catch (NumberFormatException e) { send(s, NamedTextColor.RED, "Coordinates must be integers."); return; }
            // In the blocks command the page follows the three coordinates, at index 4.
            int page = parsePage(args, 4);
            runQuery(s,
                "SELECT timestamp, player_name, event_type, block_type FROM block_events WHERE x = ? AND y = ? AND z = ? ORDER BY timestamp DESC LIMIT ? OFFSET ?",
                bx, by, bz, page, rs -> {
                    sendHeader(s, "Blocks @ " + bx + "/" + by + "/" + bz + " (page " + page + ")");
                    while (rs.next()) send(s, NamedTextColor.GOLD,
                        "[" + fmtTs(rs.getString("timestamp")) + "] " + rs.getString("player_name") +
                        " " + rs.getString("event_type") + " " + rs.getString("block_type"));
                });
        });
    }

    // ─── Permission history ──────────────────────────────────────────────────

    private void handlePerms(CommandSender s, String[] args) {
        requirePerm(s, "mclogger.view.perms", () -> {
            if (args.length < 2) {
                send(s, NamedTextColor.YELLOW, "Usage: /mcl perms <player|actor|group|all> [name] [page]");
                return;
            }
            String type = args[1].toLowerCase();
            switch (type) {
                case "all" -> {
                    // "all" takes no name, so its page argument sits at index 2. The other perms
                    // types read it at index 3.
                    int page = parsePage(args, 2);
                    runQueryParams(s,
                        "SELECT timestamp, event_type, player_name, actor_name, target_type, action, server_name FROM plugin_events WHERE plugin_name = 'LuckPerms' ORDER BY timestamp DESC LIMIT ? OFFSET ?",
                        List.of(), page, rs -> {
                            sendHeader(s, "All Permission Events (page " + page + ")");
                            while (rs.next()) printPermRow(s, rs);
                        });
                }
                case "player" -> {
                    if (args.length < 3) { send(s, NamedTextColor.YELLOW, "Usage: /mcl perms player <name> [page]"); return; }
                    String name = args[2]; int page = parsePage(args, 3);
                    runQueryParams(s,
                        "SELECT timestamp, event_type, player_name, actor_name, target_type, action, server_name FROM plugin_events WHERE plugin_name = 'LuckPerms' AND (player_name = ? OR player_name LIKE ?) ORDER BY timestamp DESC LIMIT ? OFFSET ?",
                        List.of(name, name + "@%"), page, rs -> {
                            sendHeader(s, "Perms for player " + name + " (page " + page + ")");
                            while (rs.next()) printPermRow(s, rs);
                        });
                }
                case "actor" -> {
                    if (args.length < 3) { send(s, NamedTextColor.YELLOW, "Usage: /mcl perms actor <name> [page]"); return; }
                    String name = args[2]; int page = parsePage(args, 3);
                    runQueryParams(s,
                        "SELECT timestamp, event_type, player_name, actor_name, target_type, action, server_name FROM plugin_events WHERE plugin_name = 'LuckPerms' AND (actor_name = ? OR actor_name LIKE ?) ORDER BY timestamp DESC LIMIT ? OFFSET ?",
                        List.of(name, name + "@%"), page, rs -> {
                            sendHeader(s, "Perms by actor " + name + " (page " + page + ")");
                            while (rs.next()) printPermRow(s, rs);
                        });
                }
                case "group" -> {
                    if (args.length < 3) { send(s, NamedTextColor.YELLOW, "Usage: /mcl perms group <name> [page]"); return; }
                    String name = args[2]; int page = parsePage(args, 3);
                    // Groups are matched only by exact target_id, with no "@" suffix variant,
                    // unlike player and actor.
                    runQueryParams(s,
                        "SELECT timestamp, event_type, player_name, actor_name, target_type, action, server_name FROM plugin_events WHERE plugin_name = 'LuckPerms' AND target_type = 'group' AND target_id = ? ORDER BY timestamp DESC LIMIT ? OFFSET ?",
                        List.of(name), page, rs -> {
                            sendHeader(s, "Perms for group " + name + " (page " + page + ")");
                            while (rs.next()) printPermRow(s, rs);
                        });
                }
                default -> send(s, NamedTextColor.YELLOW, "Usage: /mcl perms <player|actor|group|all> [name] [page]");
            }
        });
    }

    private void printPermRow(CommandSender s, ResultSet rs) throws SQLException {
        String srv = rs.getString("server_name");
        // The server tag is added only when server_name is non-empty.
        String srvStr = (srv != null && !srv.isEmpty()) ? " [" + srv + "]" : "";
        send(s, NamedTextColor.LIGHT_PURPLE,
            "[" + fmtTs(rs.getString("timestamp")) + "]" + srvStr +
            " " + rs.getString("actor_name") + " → " + rs.getString("action") +
            (rs.getString("player_name") != null ? " (player: " + rs.getString("player_name") + ")" : ""));
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Async query helper
    // ═════════════════════════════════════════════════════════════════════════

    private void runQuery(CommandSender s, String sql, String player, int page, RsConsumer consumer) {
        // Page numbers start at 1, so page 1 gives offset 0 and page 3 gives (3 - 1) * 8 = 16,
        // which shows rows 17 to 24. parsePage never returns less than 1, so the offset is never
        // negative.
        int offset = (page - 1) * PAGE_SIZE;
        // The database call runs off the main server thread. The consumer is handed back to the
        // main thread with runTask, so the chat output is built there.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try (Connection con = plugin.getDb().getConnection();
                 PreparedStatement ps = con.prepareStatement(sql)) {
                // The binding order must match the SQL placeholders: player name, then LIMIT, then
                // OFFSET. Every caller's statement must end in "LIMIT ? OFFSET ?".
                ps.setString(1, player);
                ps.setInt(2, PAGE_SIZE);
                ps.setInt(3, offset);
                // copy the rows so they stay readable after the statement is closed
                CachedRowSet rs = RowSetProvider.newFactory().createCachedRowSet();
                rs.populate(ps.executeQuery());
                // The consumer reads the cached rows on the main thread. An SQLException raised
                // while reading them is reported to the sender.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    try { consumer.accept(rs); }
                    catch (SQLException ex) { send(s, NamedTextColor.RED, "Database error: " + ex.getMessage()); }
                });
            } catch (SQLException ex) { send(s, NamedTextColor.RED, "Database error: " + ex.getMessage()); }
        });
    }

    private void runQueryParams(CommandSender s, String sql, List<String> params, int page, RsConsumer consumer) {
        int offset = (page - 1) * PAGE_SIZE;
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try (Connection con = plugin.getDb().getConnection();
                 PreparedStatement ps = con.prepareStatement(sql)) {
                // Parameters are bound strictly in order: first every entry of params, then LIMIT,
                // then OFFSET. The SQL must therefore have exactly params.size() placeholders
                // before the closing "LIMIT ? OFFSET ?". For "all" the list is empty, so LIMIT is
                // placeholder 1.
                int i = 1;
                for (String p : params) ps.setString(i++, p);
                ps.setInt(i++, PAGE_SIZE);
                ps.setInt(i, offset);
                // copy the rows so they stay readable after the statement is closed
                CachedRowSet rs = RowSetProvider.newFactory().createCachedRowSet();
                rs.populate(ps.executeQuery());
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    try { consumer.accept(rs); }
                    catch (SQLException ex) { send(s, NamedTextColor.RED, "Database error: " + ex.getMessage()); }
                });
            } catch (SQLException ex) { send(s, NamedTextColor.RED, "Database error: " + ex.getMessage()); }
        });
    }

    private void runQuery(CommandSender s, String sql, int bx, int by, int bz, int page, RsConsumer consumer) {
        int offset = (page - 1) * PAGE_SIZE;
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try (Connection con = plugin.getDb().getConnection();
                 PreparedStatement ps = con.prepareStatement(sql)) {
                // The order must match the SQL: x, y, z, then LIMIT, then OFFSET.
                ps.setInt(1, bx); ps.setInt(2, by); ps.setInt(3, bz);
                ps.setInt(4, PAGE_SIZE); ps.setInt(5, offset);
                // copy the rows so they stay readable after the statement is closed
                CachedRowSet rs = RowSetProvider.newFactory().createCachedRowSet();
                rs.populate(ps.executeQuery());
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    try { consumer.accept(rs); }
                    catch (SQLException ex) { send(s, NamedTextColor.RED, "Database error: " + ex.getMessage()); }
                });
            } catch (SQLException ex) { send(s, NamedTextColor.RED, "Database error: " + ex.getMessage()); }
        });
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    private void requirePerm(CommandSender s, String perm, Runnable action) {
        // Denial names the exact missing permission node, so the sender knows which one to
        // request.
        if (!s.hasPermission(perm)) send(s, NamedTextColor.RED, "No permission: " + perm);
        else action.run();
    }

    /**
     * A missing or non-numeric page gives 1. Zero and negative values are clamped to 1, so "0" and
     * "-5" both mean page 1.
     */
    private int parsePage(String[] args, int idx) {
        if (args.length > idx) {
            try { return Math.max(1, Integer.parseInt(args[idx])); } catch (NumberFormatException ignored) {}
        }
        return 1;
    }

    /** Formatiert DB-Timestamp (yyyy-MM-dd HH:mm:ss[.ms]) zu dd.MM.yyyy HH:mm:ss */
    private static final DateTimeFormatter EU_TS = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    private static final DateTimeFormatter DB_TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * A null timestamp shows as "-". Any fractional part after the first '.' is dropped before
     * parsing. Text that does not fit yyyy-MM-dd HH:mm:ss is returned unchanged rather than
     * failing the whole listing.
     */
    private String fmtTs(String raw) {
        if (raw == null) return "-";
        try {
            // Millisekunden abschneiden falls vorhanden
            String s = raw.contains(".") ? raw.substring(0, raw.indexOf('.')) : raw;
            return LocalDateTime.parse(s, DB_TS).format(EU_TS);
        } catch (Exception e) {
            return raw;
        }
    }

    /**
     * Hours are not wrapped at 24. For example, 3725 seconds gives 01:02:05 and 90000 seconds
     * gives 25:00:00.
     */
    private String formatDuration(long seconds) {
        long h = seconds / 3600, m = (seconds % 3600) / 60, sec = seconds % 60;
        return String.format("%02d:%02d:%02d", h, m, sec);
    }

    // ─── Message helpers ─────────────────────────────────────────────────────

    /** ══ Title ══ (gold, fett) */
    private void sendHeader(CommandSender s, String title) {
        s.sendMessage(Component.text("══ " + title + " ══")
            .color(NamedTextColor.GOLD)
            .decorate(TextDecoration.BOLD));
    }

    /** Eine Befehls-Zeile: befehl (gelb) + beschreibung (grau) */
    private void sendLine(CommandSender s, String cmd, String desc) {
        s.sendMessage(
            Component.text("  " + cmd + " ").color(NamedTextColor.YELLOW)
            .append(Component.text("– " + desc).color(NamedTextColor.GRAY))
        );
    }

    /** Farbige Einzelzeile */
    private void send(CommandSender s, NamedTextColor color, String text) {
        s.sendMessage(Component.text(text).color(color));
    }

    // ─── Callback interface ───────────────────────────────────────────────────

    @FunctionalInterface
    interface RsConsumer { void accept(ResultSet rs) throws SQLException; }
}
