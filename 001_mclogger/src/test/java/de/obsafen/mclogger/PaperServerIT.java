/*
 * Starts a separate host for each test to check the logger plug-in's life cycle. The tests cover
 * schema creation with start and stop events, disabling itself on a wrong password, LuckPerms log
 * entries turned into plugin_events rows, and running on without LuckPerms. Each test uses its own
 * server name. Where the host must have stopped first, the test checks rows after its
 * try-with-resources block has closed the host.
 */
package de.obsafen.mclogger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

/** Starting and stopping PaperLoggerPlugin, with and without a database and LuckPerms. */
class PaperServerIT {

    @Test
    void startCreatesTheSchemaAndLogsStartAndStop() throws Exception {
        String name = Host.name("it-start-");
        try (Host host = Host.paper(name)) {
            List<Object> tables = Db.rows("SELECT table_name AS t FROM information_schema.tables WHERE table_schema = 'mclogger'")
                    .stream().map(r -> r.get("t")).toList();
            // v_recent_activity is a view, and information_schema.tables lists views as well as
            // tables.
            assertTrue(tables.containsAll(List.of("servers", "players", "player_sessions", "player_chat", "player_commands",
                    "block_events", "player_deaths", "entity_events", "player_teleports", "inventory_events",
                    "player_stats", "world_events", "server_events", "proxy_events", "sign_edits", "plugin_events",
                    "v_recent_activity")), tables.toString());
            assertEquals("paper", Db.await("SELECT server_type FROM servers WHERE server_name = ?", name).get("server_type"));
            // Waiting here for server_start makes the stop come after the start row exists, so
            // ORDER BY id below gives start and then stop.
            Db.await("SELECT id FROM server_events WHERE server_name = ? AND event_type = 'server_start'", name);
        }
        assertEquals(List.of("server_start", "server_stop"),
                Db.await(2, "SELECT event_type FROM server_events WHERE server_name = ? ORDER BY id", name)
                        .stream().map(r -> r.get("event_type")).toList());
    }

    @Test
    void withAWrongPasswordThePluginDisablesItself() throws Exception {
        String name = Host.name("it-nodb-");
        // "wrong" is the password the test name refers to; "mclogger" sits in the same place in
        // the other tests.
        try (Host host = Host.paper(name, "wrong", Host.PLUGIN)) {
            Plugin plugin = host.server.getPlugin("MCLogger");
            assertFalse(plugin.isEnabled());
            // Disabled means no listeners, no executor behind mcl, and a reply saying so when mcl
            // is run.
            assertEquals(0, host.server.handlerCount(plugin));
            assertNull(host.server.getPluginCommand("mcl").getExecutor());
            assertTrue(host.run("mcl help").contains("plugin is disabled"));
        }
        // No server_events row may exist under this name, not even server_start.
        Db.none("SELECT id FROM server_events WHERE server_name = ?", name);
    }

    @Test
    void luckPermsActionsBecomePluginEvents() throws Exception {
        String player = Host.name("Lp");
        String group = Host.name("grp");
        try (Host host = Host.paper(Host.name("it-lp-"))) {
            // Three lp actions are run: one on the joined user, one on a group, and one on a track
            // named like the group.
            host.run("join " + player, "lp user " + player + " permission set some.node true",
                    "lp group " + group + " Parent Add mods", "lp track " + group + " append " + group);
            Map<String, Object> user = Db.await("SELECT * FROM plugin_events WHERE player_name = ?", player);
            assertEquals("luckperms_permission_set", user.get("event_type"));
            assertEquals(Db.await("SELECT uuid FROM players WHERE username = ?", player).get("uuid"), user.get("player_uuid"));
            assertEquals(user.get("player_uuid"), user.get("target_id"));
            // Console actions are reported with the nil UUID and the name CONSOLE.
            assertEquals(new UUID(0, 0).toString(), user.get("actor_uuid"));
            assertEquals("CONSOLE", user.get("actor_name"));
            assertEquals("user", user.get("target_type"));
            assertEquals("permission set some.node true", user.get("action"));

            Map<String, Object> onGroup = Db.await("SELECT * FROM plugin_events WHERE target_type = 'group' AND target_id = ?", group);
            // The action "Parent Add" becomes luckperms_parent_add, while the track action append
            // gives the generic luckperms_action.
            assertEquals("luckperms_parent_add", onGroup.get("event_type"));
            assertNull(onGroup.get("player_uuid"));
            assertNull(onGroup.get("player_name"));
            assertEquals("luckperms_action",
                    Db.await("SELECT event_type FROM plugin_events WHERE target_type = 'track' AND target_id = ?", group).get("event_type"));
        }
    }

    @Test
    void withoutLuckPermsThePluginRunsOnAndSaysSo() throws Exception {
        // The handler is added before the host starts, so the warning logged while the plug-in
        // enables is caught. CopyOnWriteArrayList lets records be added from any thread while the
        // test reads the list.
        List<String> logged = new CopyOnWriteArrayList<>();
        Logger.getLogger("MCLogger").addHandler(new Handler() {
            @Override public void publish(LogRecord r) { logged.add(r.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        try (Host host = Host.paper(Host.name("it-nolp-"), "mclogger", Host.PLUGIN)) {
            assertTrue(host.server.getPlugin("MCLogger").isEnabled());
            assertTrue(logged.contains("[MCLogger] LuckPerms not found – permission logging disabled."), logged.toString());
            // The plug-in must stay enabled, log that LuckPerms is missing, and still report the
            // database as connected.
            assertTrue(host.run("mcl status").contains("Database connection: ✔ CONNECTED"));
        }
    }
}
