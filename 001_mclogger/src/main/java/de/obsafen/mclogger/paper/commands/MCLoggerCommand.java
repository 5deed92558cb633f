/*
 * Implements the /mcl command and its tab completion. onCommand checks the base permission and
 * dispatches on the first argument to one handler per subcommand. Each handler checks its own
 * permission through requirePerm, validates its arguments, then passes a parameterized SQL
 * statement to one of three query helpers. The helpers turn the page number into an offset, run
 * the statement on an asynchronous scheduler task and copy the rows into a CachedRowSet. They then
 * schedule a main-thread task that feeds the copy to the handler's row printer, which sends
 * coloured Adventure components. The plugin reference is the only instance state, used for the
 * server, the scheduler, config reload and database access.
 */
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
     * Rows per page. Each helper binds it as the LIMIT and multiplies it by page minus one for the
     * OFFSET, so page 3 skips 16 rows.
     */
    private static final int PAGE_SIZE = 8;
    /**
     * Set once in the constructor and read by every handler and helper for the server, the
     * scheduler and the database.
     */
    private final PaperLoggerPlugin plugin;

    public MCLoggerCommand(PaperLoggerPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The checks run from most to least specific, and the first one that matches returns. Without
     * mclogger.use nothing is offered, which matches the refusal in onCommand. Example: the
     * arguments {"perms", "a"} reach the second check and yield [actor, all].
     */
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command cmd,
                                      @NotNull String label, String[] args) {
        if (!sender.hasPermission("mclogger.use")) return List.of();
        if (args.length == 1) {
            List<String> subs = new ArrayList<>(List.of("help", "status", "reload",
                    "chat", "commands", "deaths", "sessions", "blocks", "perms"));
            // Only the typed text is lowercased, because the option list is already lowercase, so
            // "CH" becomes "ch" and keeps chat.
            String partial = args[0].toLowerCase();
            subs.removeIf(option -> !option.startsWith(partial));
            return subs;
        }
        // perms spezielle Tab-Completion
        // This check must come before the generic args.length == 2 branch. Otherwise "perms" would
        // be offered player names instead of its sub-types.
        if (args.length == 2 && args[0].equalsIgnoreCase("perms")) {
            return List.of("player", "actor", "group", "all").stream()
                    .filter(option -> option.startsWith(args[1].toLowerCase()))
                    .collect(Collectors.toList());
        }
        // Only player and actor take a player name as the third argument. The group and all types
        // get no suggestions and fall through to the empty list at the end.
        if (args.length == 3 && args[0].equalsIgnoreCase("perms")
                && (args[1].equalsIgnoreCase("player") || args[1].equalsIgnoreCase("actor"))) {
            // Suggestions come from online players only, so a name that exists only in the logged
            // tables is never offered.
            return plugin.getServer().getOnlinePlayers().stream().map(p -> p.getName())
                    .filter(n -> n.toLowerCase().startsWith(args[2].toLowerCase()))
                    .collect(Collectors.toList());
        }
        // Only the per-player history subcommands get name suggestions. blocks expects
        // coordinates, so it and any unknown subcommand get an empty list.
        if (args.length == 2) {
            String sub = args[0].toLowerCase();
            return switch (sub) {
                case "chat", "commands", "deaths", "sessions", "perms" ->
                        plugin.getServer().getOnlinePlayers().stream().map(p -> p.getName())
                                .filter(n -> n.toLowerCase().startsWith(args[1].toLowerCase())).toList();
                default -> List.of();
            };
        }
        return List.of();
    }

    /**
     * Returns true on every path, so Bukkit never prints the plugin.yml usage text. Usage hints
     * and errors are sent as messages instead. No arguments, or an unknown subcommand, shows the
     * help.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd,
                             @NotNull String label, String[] args) {
        if (!sender.hasPermission("mclogger.use")) {
            send(sender, NamedTextColor.RED, "You don't have permission to use this command.");
            return true;
        }
        // This runs before the switch because the switch reads args[0].
        if (args.length == 0) { handleHelp(sender); return true; }
        switch (args[0].toLowerCase()) {
            case "help"     -> handleHelp(sender);
            case "status"   -> handleStatus(sender);
            case "reload"   -> handleReload(sender);
            case "chat"     -> handleChat(sender, args);
            case "commands" -> handleCommands(sender, args);
            case "deaths"   -> handleDeaths(sender, args);
            case "sessions" -> handleSessions(sender, args);
            case "blocks"   -> handleBlocks(sender, args);
            case "perms"    -> handlePerms(sender, args);
            default         -> handleHelp(sender);
        }
        return true;
    }

    // ── /mcl help ─────────────────────────────────────────────────────────────
    private void handleHelp(CommandSender s) {
        // Lists only the commands the sender may use, so different senders see different help.
        // Help itself needs only mclogger.use, which onCommand has already checked.
        sendHeader(s, "MCLogger Help");
        sendLine(s, "/mcl help",                                "This help");
        if (s.hasPermission("mclogger.admin")) {
            sendLine(s, "/mcl status",                          "Database status");
            sendLine(s, "/mcl reload",                          "Reload configuration");
        }
        if (s.hasPermission("mclogger.view.chat"))
            sendLine(s, "/mcl chat <player> [page]",            "Chat history");
        if (s.hasPermission("mclogger.view.commands"))
            sendLine(s, "/mcl commands <player> [page]",        "Command history");
        if (s.hasPermission("mclogger.view.deaths"))
            sendLine(s, "/mcl deaths <player> [page]",          "Death history");
        if (s.hasPermission("mclogger.view.sessions"))
            sendLine(s, "/mcl sessions <player> [page]",        "Session history");
        if (s.hasPermission("mclogger.view.blocks"))
            sendLine(s, "/mcl blocks <x> <y> <z> [page]",       "Block log at position");
        if (s.hasPermission("mclogger.view.perms"))
            sendLine(s, "/mcl perms <player|actor|group|all> [name] [page]", "LuckPerms changes");
    }

    // ── /mcl status ───────────────────────────────────────────────────────────
    private void handleStatus(CommandSender s) {
        // The connection state is read once and reused for both the colour and the text, so the
        // two always agree.
        requirePerm(s, "mclogger.admin", () -> {
            boolean ok = plugin.getDb().isConnected();
            send(s, ok ? NamedTextColor.GREEN : NamedTextColor.RED,
                    "Database connection: " + (ok ? "✔ CONNECTED" : "✘ DISCONNECTED"));
            send(s, NamedTextColor.AQUA, "Server: " + plugin.getDb().getServerName()
                    + "  |  ID: " + plugin.getDb().getServerId());
        });
    }

    // ── /mcl reload ───────────────────────────────────────────────────────────
    private void handleReload(CommandSender s) {
        requirePerm(s, "mclogger.admin", () -> {
            // Re-reads the plugin configuration through the plugin's reloadConfig. The database
            // connection is not touched here.
            plugin.reloadConfig();
            send(s, NamedTextColor.GREEN, "Configuration reloaded.");
        });
    }

    // ── /mcl chat <player> [page] ─────────────────────────────────────────────
    private void handleChat(CommandSender s, String[] args) {
        // The permission is checked before the argument count, so a sender without it gets the
        // permission message even if the usage is wrong. The player name is bound as a parameter
        // and never concatenated into the SQL.
        requirePerm(s, "mclogger.view.chat", () -> {
            if (args.length < 2) { send(s, NamedTextColor.YELLOW, "Usage: /mcl chat <player> [page]"); return; }
            // The lambda captures the clamped page, so "/mcl chat <name> -2" queries page 1 and
            // shows page 1 in the header.
            String player = args[1]; int page = parsePage(args, 2);
            runQuery(s,
                    "SELECT timestamp, message FROM player_chat WHERE player_name = ? " +
                            "ORDER BY timestamp DESC LIMIT ? OFFSET ?",
                    player, page,
                    rs -> {
                        // Runs on the main thread once the copied rows arrive. The header is sent
                        // even when no row matches, so an empty page shows just the title.
                        sendHeader(s, "Chat: " + player + " (page " + page + ")");
                        while (rs.next())
                            send(s, NamedTextColor.GRAY,
                                    "[" + fmtTs(rs.getString("timestamp")) + "] " + rs.getString("message"));
                    });
        });
    }

    // ── /mcl commands <player> [page] ─────────────────────────────────────────
    private void handleCommands(CommandSender s, String[] args) {
        requirePerm(s, "mclogger.view.commands", () -> {
            if (args.length < 2) { send(s, NamedTextColor.YELLOW, "Usage: /mcl commands <player> [page]"); return; }
            // Same flow as the chat handler. Only the table and the printed column differ.
            String player = args[1]; int page = parsePage(args, 2);
            runQuery(s,
                    "SELECT timestamp, command FROM player_commands WHERE player_name = ? " +
                            "ORDER BY timestamp DESC LIMIT ? OFFSET ?",
                    player, page,
                    rs -> {
                        sendHeader(s, "Commands: " + player + " (page " + page + ")");
                        while (rs.next())
                            send(s, NamedTextColor.GRAY,
                                    "[" + fmtTs(rs.getString("timestamp")) + "] " + rs.getString("command"));
                    });
        });
    }

    // ── /mcl deaths <player> [page] ───────────────────────────────────────────
    private void handleDeaths(CommandSender s, String[] args) {
        requirePerm(s, "mclogger.view.deaths", () -> {
            if (args.length < 2) { send(s, NamedTextColor.YELLOW, "Usage: /mcl deaths <player> [page]"); return; }
            String player = args[1]; int page = parsePage(args, 2);
            runQuery(s,
                    "SELECT timestamp, death_message, world, x, y, z FROM player_deaths " +
                            "WHERE player_name = ? ORDER BY timestamp DESC LIMIT ? OFFSET ?",
                    player, page,
                    rs -> {
                        sendHeader(s, "Deaths: " + player + " (page " + page + ")");
                        // The coordinates are read as doubles and cast to int, which truncates
                        // toward zero, so x = -12.7 prints as -12, not -13.
                        while (rs.next())
                            send(s, NamedTextColor.RED,
                                    "[" + fmtTs(rs.getString("timestamp")) + "] "
                                            + rs.getString("death_message")
                                            + "  @ " + rs.getString("world")
                                            + " " + (int) rs.getDouble("x")
                                            + "/" + (int) rs.getDouble("y")
                                            + "/" + (int) rs.getDouble("z"));
                    });
        });
    }

    // ── /mcl sessions <player> [page] ─────────────────────────────────────────
    private void handleSessions(CommandSender s, String[] args) {
        requirePerm(s, "mclogger.view.sessions", () -> {
            if (args.length < 2) { send(s, NamedTextColor.YELLOW, "Usage: /mcl sessions <player> [page]"); return; }
            String player = args[1]; int page = parsePage(args, 2);
            runQuery(s,
                    "SELECT login_time, logout_time, duration_sec, ip_address, country, server_name " +
                            "FROM player_sessions WHERE player_name = ? " +
                            "ORDER BY login_time DESC LIMIT ? OFFSET ?",
                    player, page,
                    rs -> {
                        sendHeader(s, "Sessions: " + player + " (page " + page + ")");
                        while (rs.next()) {
                            long dur = rs.getLong("duration_sec");
                            // A duration of 0 or less is displayed as "ongoing" rather than as
                            // 00:00:00. A SQL NULL also lands here, because getLong returns 0
                            // for NULL.
                            String durStr = dur > 0 ? formatDuration(dur) : "ongoing";
                            String country = rs.getString("country");
                            // The country tag is left out when the column is null or empty, so no
                            // empty brackets appear.
                            String countryStr = (country != null && !country.isEmpty()) ? "  [" + country + "]" : "";
                            send(s, NamedTextColor.AQUA,
                                    "[" + fmtTs(rs.getString("login_time")) + "] "
                                            + rs.getString("server_name") + "  " + durStr
                                            + "  IP: " + rs.getString("ip_address")
                                            + countryStr);
                        }
                    });
        });
    }

    // ── /mcl blocks <x> <y> <z> [page] ───────────────────────────────────────
    private void handleBlocks(CommandSender s, String[] args) {
        requirePerm(s, "mclogger.view.blocks", () -> {
            // All three coordinates are required, which puts the optional page at index 4.
            if (args.length < 4) {
                send(s, NamedTextColor.YELLOW, "Usage: /mcl blocks <x> <y> <z> [page]");
                return;
            }
            // The three values are parsed in one try, so a single non-integer aborts the command
            // before any query is scheduled.
            int bx, by, bz;
            try {
                bx = Integer.parseInt(args[1]);
                by = Integer.parseInt(args[2]);
                bz = Integer.parseInt(args[3]);
            } catch (NumberFormatException ex) {
                send(s, NamedTextColor.RED, "Coordinates must be integers.");
                return;
            }
            int page = parsePage(args, 4);
            // Uses the int overload of runQuery. It binds x, y and z, then LIMIT and OFFSET, in
            // the same order as the five placeholders.
            runQuery(s,
                    "SELECT timestamp, player_name, event_type, block_type FROM block_events " +
                            "WHERE x = ? AND y = ? AND z = ? ORDER BY timestamp DESC LIMIT ? OFFSET ?",
                    bx, by, bz, page,
                    rs -> {
                        // The header echoes the parsed integers, so an input such as "+5" shows as
                        // 5.
                        sendHeader(s, "Blocks @ " + bx + "/" + by + "/" + bz + " (page " + page + ")");
                        while (rs.next())
                            send(s, NamedTextColor.GOLD,
                                    "[" + fmtTs(rs.getString("timestamp")) + "] "
                                            + rs.getString("player_name") + " "
                                            + rs.getString("event_type") + " "
                                            + rs.getString("block_type"));
                    });
        });
    }

    // ── /mcl perms <player|actor|group|all> [name] [page] ─────────────────────
    private void handlePerms(CommandSender s, String[] args) {
        requirePerm(s, "mclogger.view.perms", () -> {
            if (args.length < 2) {
                send(s, NamedTextColor.YELLOW, "Usage: /mcl perms <player|actor|group|all> [name] [page]");
                return;
            }
            // The sub-type is lowercased once, so "GROUP" and "group" take the same branch and the
            // header later uses the lowercase form.
            String type = args[1].toLowerCase();

            // /mcl perms group <groupname> [page]
            // Sucht nach target_type='group' UND plugin_name='LuckPerms'
            // → listet alle Permission-Aenderungen fuer diese Gruppe auf
            if (type.equals("group")) {
                // The name is only required for group. The all branch below reads no name.
                if (args.length < 3) {
                    send(s, NamedTextColor.YELLOW, "Usage: /mcl perms group <name> [page]");
                    return;
                }
                String name = args[2];
                int page = parsePage(args, 3);
                // Here the single parameter is matched against target_id. The LuckPerms plugin
                // name and the 'group' target type are fixed in the SQL text. Groups are matched
                // only by exact target_id, with no "@" suffix variant, unlike player and actor.
                runQueryParams(s,
                        "SELECT timestamp, event_type, player_name, actor_name, " +
                                "target_type, action, server_name " +
                                "FROM plugin_events " +
                                "WHERE plugin_name = 'LuckPerms' " +
                                "AND target_type = 'group' " +
                                "AND target_id = ? " +
                                "ORDER BY timestamp DESC LIMIT ? OFFSET ?",
                        List.of(name), page,
                        rs -> {
                            sendHeader(s, "Perms for group " + name + " (page " + page + ")");
                            while (rs.next()) printPermRow(s, rs);
                        });
                return;
            }

            // all takes no name, so its page sits at index 2 instead of 3. The empty parameter
            // list leaves LIMIT and OFFSET as the first placeholders.
            if (type.equals("all")) {
                int page = parsePage(args, 2);
                runQueryParams(s,
                        "SELECT timestamp, event_type, player_name, actor_name, " +
                                "target_type, action, server_name " +
                                "FROM plugin_events WHERE plugin_name = 'LuckPerms' " +
                                "ORDER BY timestamp DESC LIMIT ? OFFSET ?",
                        List.of(), page,
                        rs -> {
                            sendHeader(s, "All Permission Events (page " + page + ")");
                            while (rs.next()) printPermRow(s, rs);
                        });
                return;
            }

            // Any sub-type other than the four known ones ends here with the general usage line,
            // before a name is read.
            if (!type.equals("player") && !type.equals("actor")) {
                send(s, NamedTextColor.YELLOW, "Usage: /mcl perms <player|actor|group|all> [name] [page]");
                return;
            }

            // Both remaining types need a name. The usage line repeats the type the sender typed,
            // in lowercase.
            if (args.length < 3) {
                send(s, NamedTextColor.YELLOW, "Usage: /mcl perms " + type + " <name> [page]");
                return;
            }
            String name = args[2];
            int page = parsePage(args, 3);

            String sql;
            // The two statements differ only in the filtered column: actor_name for who made a
            // change, player_name for whom it affected.
            if (type.equals("actor")) {
                // Exakter Match oder Match mit "@"-Suffix im Namen
                sql = "SELECT timestamp, event_type, player_name, actor_name, " +
                        "target_type, action, server_name " +
                        "FROM plugin_events " +
                        "WHERE plugin_name = 'LuckPerms' " +
                        "AND (actor_name = ? OR actor_name LIKE ?) " +
                        "ORDER BY timestamp DESC LIMIT ? OFFSET ?";
            } else { // player
                sql = "SELECT timestamp, event_type, player_name, actor_name, " +
                        "target_type, action, server_name " +
                        "FROM plugin_events " +
                        "WHERE plugin_name = 'LuckPerms' " +
                        "AND (player_name = ? OR player_name LIKE ?) " +
                        "ORDER BY timestamp DESC LIMIT ? OFFSET ?";
            }

            final int finalPage = page;
            // For the name x_y the two bindings are "x_y" and "x\_y@%". The regex puts a backslash
            // before every backslash, percent sign or underscore in the name, then appends the
            // pattern suffix.
            final String finalName = name;
            // The same name is bound twice. It is bound once for the exact match and once with
            // "@%" appended, so the LIKE also matches stored names that start with the name
            // followed by "@" and any suffix.
            // The name's own LIKE wildcards are escaped for that.
            runQueryParams(s, sql, List.of(finalName, finalName.replaceAll("[\\\\%_]", "\\\\$0") + "@%"), finalPage,
                    rs -> {
                        // type is still the lowercased sub-type, and anything other than actor
                        // here can only be player.
                        sendHeader(s, "Perms " + (type.equals("actor") ? "by actor " : "for player ") + finalName + " (page " + finalPage + ")");
                        while (rs.next()) {
                            printPermRow(s, rs);
                        }
                    });
        });
    }

    /**
     * Called once per row by all four perms branches. The server tag is dropped when server_name
     * is null or empty. The player suffix is dropped only when player_name is null. actor_name and
     * action are concatenated as returned.
     */
    private void printPermRow(CommandSender s, ResultSet rs) throws SQLException {
        String srv = rs.getString("server_name");
        String srvStr = srv != null && !srv.isEmpty() ? " [" + srv + "]" : "";
        send(s, NamedTextColor.LIGHT_PURPLE, "[" + fmtTs(rs.getString("timestamp")) + "]"
                + srvStr + " " + rs.getString("actor_name")
                + " → " + rs.getString("action")
                + (rs.getString("player_name") != null
                ? " (player: " + rs.getString("player_name") + ")" : ""));
    }

    // ── shared query helper ───────────────────────────────────────────────────
    private void runQuery(CommandSender s, String sql, String player, int page, RsConsumer consumer) {
        // parsePage never returns less than 1, so the offset starts at 0. Page 2 gives an offset
        // of 8.
        int offset = (page - 1) * PAGE_SIZE;
        // The JDBC work runs off the main thread, so a slow query does not block the server.
        // Try-with-resources closes the connection and the statement when the async task leaves
        // the block.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try (Connection con = plugin.getDb().getConnection();
                 PreparedStatement ps = con.prepareStatement(sql)) {
                // The placeholder order is fixed by each caller's SQL text: player name, then
                // LIMIT, then OFFSET.
                ps.setString(1, player);
                ps.setInt(2, PAGE_SIZE);
                ps.setInt(3, offset);
                // Ergebnis kopieren, da Statement und Verbindung vor dem Sync-Task geschlossen werden
                CachedRowSet rs = RowSetProvider.newFactory().createCachedRowSet();
                // populate reads every returned row into memory. The LIMIT caps that at PAGE_SIZE
                // rows.
                rs.populate(ps.executeQuery());
                // The copy is handed to the main thread, where the consumer sends messages. A
                // SQLException thrown while reading the copy is reported to the sender instead of
                // propagating out of the task.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    try { consumer.accept(rs); }
                    catch (SQLException ex) { send(s, NamedTextColor.RED, "Database error: " + ex.getMessage()); }
                });
            } catch (SQLException ex) {
                // If getting the connection, preparing, binding or executing fails, the consumer
                // is never scheduled, so the sender sees only this error line and no header.
                send(s, NamedTextColor.RED, "Database error: " + ex.getMessage());
            }
        });
    }

    /**
     * Variante mit flexibler Parameterliste: zuerst alle Parameter als Strings, danach LIMIT und OFFSET.
     * Bei leerer Liste (für "all") werden nur LIMIT und OFFSET gebunden.
     */
    private void runQueryParams(CommandSender s, String sql, List<String> params, int page, RsConsumer consumer) {
        // Same offset rule as the other helpers: page 1 gives 0, page 4 gives 24.
        int offset = (page - 1) * PAGE_SIZE;
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try (Connection con = plugin.getDb().getConnection();
                 PreparedStatement ps = con.prepareStatement(sql)) {
                int idx = 1;
                // JDBC indexes start at 1. With two parameters, LIMIT lands at index 3 and OFFSET
                // at 4. With none, they land at 1 and 2.
                for (String p : params) ps.setString(idx++, p);
                ps.setInt(idx++, PAGE_SIZE);
                // No increment follows because OFFSET is always the last placeholder.
                ps.setInt(idx,   offset);
                CachedRowSet rs = RowSetProvider.newFactory().createCachedRowSet();
                rs.populate(ps.executeQuery());
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    try { consumer.accept(rs); }
                    catch (SQLException ex) { send(s, NamedTextColor.RED, "Database error: " + ex.getMessage()); }
                });
            } catch (SQLException ex) {
                send(s, NamedTextColor.RED, "Database error: " + ex.getMessage());
            }
        });
    }

    /** Variant für block_events (3 int-Parameter + LIMIT + OFFSET). */
    private void runQuery(CommandSender s, String sql, int bx, int by, int bz, int page, RsConsumer consumer) {
        // The offset is computed on the calling thread, before the async task starts, just as in
        // the other two helpers.
        int offset = (page - 1) * PAGE_SIZE;
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try (Connection con = plugin.getDb().getConnection();
                 PreparedStatement ps = con.prepareStatement(sql)) {
                // The binding order x, y, z, LIMIT, OFFSET must match the WHERE and LIMIT clauses
                // of the block statement.
                ps.setInt(1, bx);
                ps.setInt(2, by);
                ps.setInt(3, bz);
                ps.setInt(4, PAGE_SIZE);
                ps.setInt(5, offset);
                CachedRowSet rs = RowSetProvider.newFactory().createCachedRowSet();
                rs.populate(ps.executeQuery());
                // The block rows follow the same main-thread handoff as the other helpers, and the
                // sender receives the same error line when reading them fails.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    try { consumer.accept(rs); }
                    catch (SQLException ex) { send(s, NamedTextColor.RED, "Database error: " + ex.getMessage()); }
                });
            } catch (SQLException ex) {
                send(s, NamedTextColor.RED, "Database error: " + ex.getMessage());
            }
        });
    }

    /**
     * Works like a consumer of a ResultSet but may throw SQLException. The helpers catch that
     * exception on the main thread and turn it into a message.
     */
    @FunctionalInterface
    interface RsConsumer { void accept(ResultSet rs) throws SQLException; }

    // ── helpers ───────────────────────────────────────────────────────────────
    private void requirePerm(CommandSender s, String perm, Runnable action) {
        // Without the permission the action never runs, so handlers keep their argument checks
        // inside the action. The message names the exact permission node that was missing.
        if (!s.hasPermission(perm)) { send(s, NamedTextColor.RED, "No permission: " + perm); return; }
        action.run();
    }

    private int parsePage(String[] args, int idx) {
        // Missing, non-numeric, zero and negative values all give page 1: "0" and "-3" are clamped
        // by Math.max, and "abc" falls through to the default.
        if (args.length > idx) {
            try { return Math.max(1, Integer.parseInt(args[idx])); } catch (NumberFormatException ignored) {}
        }
        return 1;
    }

    /**
     * Output format for every timestamp shown to players: day, month, four-digit year, then
     * 24-hour time.
     */
    private static final DateTimeFormatter EU_TS = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    /**
     * The only input layout fmtTs accepts: year first, a space, then the time without fractional
     * seconds.
     */
    private static final DateTimeFormatter DB_TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private String fmtTs(String raw) {
        // A null timestamp column shows as a dash instead of the text "null".
        if (raw == null) return "-";
        try {
            // Befreie von Millisekunden-Anteil (.0 o.ä.) wenn vorhanden
            String s = raw.contains(".") ? raw.substring(0, raw.indexOf('.')) : raw;
            // A value in any other layout, for example one with a T between date and time, fails
            // to parse, and the catch returns it unchanged.
            return LocalDateTime.parse(s, DB_TS).format(EU_TS);
        } catch (Exception e) { return raw; } // Fallback: Original-String
    }

    private String formatDuration(long seconds) {
        // Hours are not wrapped at 24: 90061 seconds gives 25:01:01.
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long sec = seconds % 60;
        return String.format("%02d:%02d:%02d", h, m, sec);
    }

    private void sendHeader(CommandSender s, String title) {
        // Gold, bold title line framed by double bars. Each query result starts with one, even
        // when no rows follow.
        s.sendMessage(Component.text("══ " + title + " ══")
                .color(NamedTextColor.GOLD)
                .decorate(TextDecoration.BOLD));
    }

    private void sendLine(CommandSender s, String cmd, String desc) {
        // Help rows put the command in yellow and the description in gray, joined as one component
        // so they stay on one line.
        s.sendMessage(Component.text("  " + cmd + " ").color(NamedTextColor.YELLOW)
                .append(Component.text("– " + desc).color(NamedTextColor.GRAY)));
    }

    private void send(CommandSender s, NamedTextColor color, String text) {
        // Every plain coloured line goes through here, including errors sent from the query
        // helpers.
        s.sendMessage(Component.text(text).color(color));
    }
}
