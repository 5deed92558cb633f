package de.obsafen.mclogger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /mcl as the console and as players with and without its permission nodes, reading rows the tests write. */
class McLoggerCommandIT {

    static final String SERVER = Host.name("it-cmd-");
    static final String ADMIN = Host.name("Ad");
    static final String GUEST = Host.name("Gu");
    static final String NOBODY = Host.name("No");
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = Host.paper(SERVER);
        host.run("op " + ADMIN, "join " + ADMIN, "join " + GUEST, "join " + NOBODY);
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    /** The text of the listed rows, after each row's [timestamp]. */
    static List<String> shown(String output) {
        return Arrays.stream(output.split("\n")).filter(l -> l.matches("(\\[to \\w+] )?\\[\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d].*"))
                .map(l -> l.substring(l.indexOf("] ", l.indexOf(':')) + 2)).toList();
    }

    @Test
    void permissionNodesGateTheCommandAndTheHelp() {
        assertTrue(host.run("run " + GUEST + " mcl help").contains("You don't have permission to use this command."));
        host.run("lp user " + GUEST + " permission set mclogger.use true", "lp user " + GUEST + " permission set mclogger.view.chat true");
        String help = host.run("run " + GUEST + " mcl help");
        assertTrue(help.contains("/mcl chat <player> [page]"), help);
        assertFalse(help.contains("/mcl status") || help.contains("/mcl deaths"), help);
        assertTrue(host.run("run " + GUEST + " mcl deaths x").contains("No permission: mclogger.view.deaths"));
        assertTrue(host.run("run " + GUEST + " mcl reload").contains("No permission: mclogger.admin"));
        String all = host.run("run " + ADMIN + " mcl");
        assertTrue(all.contains("/mcl status") && all.contains("/mcl blocks <x> <y> <z> [page]")
                && all.contains("/mcl perms <player|actor|group|all> [name] [page]"), all);
    }

    @Test
    void statusAndReload() {
        Object id = Db.await("SELECT id FROM servers WHERE server_name = ?", SERVER).get("id");
        String status = host.run("mcl status");
        assertTrue(status.contains("Database connection: ✔ CONNECTED"), status);
        assertTrue(status.contains("Server: " + SERVER + "  |  ID: " + id), status);
        assertTrue(host.run("mcl reload").contains("Configuration reloaded."));
    }

    @Test
    void chatIsListedNewestFirstEightToAPage() {
        String p = Host.name("Ch");
        for (int i = 1; i <= 10; i++) {
            Db.rows("INSERT INTO player_chat (timestamp, player_name, message) VALUES (NOW(3) - INTERVAL ? SECOND, ?, ?)",
                    100 - i, p, String.format("m%02d", i));
        }
        assertEquals(List.of("m10", "m09", "m08", "m07", "m06", "m05", "m04", "m03"),
                shown(host.await("mcl chat " + p, "Chat: " + p + " (page 1)")));
        assertEquals(List.of("m02", "m01"), shown(host.await("mcl chat " + p + " 2", "(page 2)")));
        assertEquals(8, shown(host.await("mcl chat " + p + " 0", "Chat: " + p + " (page 1)")).size());
    }

    @Test
    void commandsDeathsAndSessionsShowTheirRows() {
        String p = Host.name("Hi");
        Db.rows("INSERT INTO player_commands (player_name, command) VALUES (?, '/spawn home')", p);
        Db.rows("INSERT INTO player_deaths (player_uuid, player_name, world, x, y, z, death_message) "
                + "VALUES ('u', ?, 'world', -0.7, 64.2, 12.9, 'fell from a high place')", p);
        Db.rows("INSERT INTO player_sessions (login_time, player_uuid, player_name, server_name, ip_address, country, duration_sec) "
                + "VALUES (NOW(3) - INTERVAL 1 HOUR, 'u', ?, 'lobby', '10.0.0.1', 'Local', 3725)", p);
        Db.rows("INSERT INTO player_sessions (player_uuid, player_name, server_name, ip_address) VALUES ('u', ?, 'lobby', '10.0.0.2')", p);

        assertEquals(List.of("/spawn home"), shown(host.await("mcl commands " + p, "Commands: " + p)));
        assertEquals(List.of("fell from a high place  @ world 0/64/12"), shown(host.await("mcl deaths " + p, "Deaths: " + p)));
        assertEquals(List.of("lobby  ongoing  IP: 10.0.0.2", "lobby  01:02:05  IP: 10.0.0.1  [Local]"),
                shown(host.await("mcl sessions " + p, "Sessions: " + p)));
    }

    @Test
    void blocksAreListedByPositionWithThePageAfterTheCoordinates() {
        int x = ThreadLocalRandom.current().nextInt(1_000_000, 2_000_000);
        for (int i = 1; i <= 9; i++) {
            Db.rows("INSERT INTO block_events (timestamp, event_type, player_name, world, x, y, z, block_type) "
                    + "VALUES (NOW(3) - INTERVAL ? SECOND, 'break', ?, 'world', ?, 64, -5, 'STONE')", 100 - i, "B" + i, x);
        }
        Db.rows("INSERT INTO block_events (event_type, player_name, world, x, y, z, block_type) VALUES ('place', 'Other', 'world', ?, 65, -5, 'DIRT')", x);
        List<String> first = shown(host.await("mcl blocks " + x + " 64 -5", "Blocks @ " + x + "/64/-5 (page 1)"));
        assertEquals(8, first.size());
        assertEquals("B9 break STONE", first.get(0));
        assertEquals(List.of("B1 break STONE"), shown(host.await("mcl blocks " + x + " 64 -5 2", "(page 2)")));
    }

    @Test
    void permsByPlayerActorGroupAndAll() {
        String p = Host.name("Pe");
        String actor = Host.name("Ac");
        String group = Host.name("gr");
        String insert = "INSERT INTO plugin_events (timestamp, event_type, plugin_name, server_name, player_name, actor_name, "
                + "target_type, target_id, action) VALUES (NOW(3) + INTERVAL 10 YEAR + INTERVAL ? SECOND, 'x', ?, ?, ?, ?, ?, ?, ?)";
        Db.rows(insert, 1, "LuckPerms", "lobby", p, actor + "@lobby", "user", "u", "permission set a.b true");
        Db.rows(insert, 2, "LuckPerms", null, null, actor, "group", group, "parent add " + group + "-2");
        Db.rows(insert, 3, "OtherPlugin", null, p, actor, "user", "u", "not from LuckPerms");

        assertEquals(List.of("[lobby] " + actor + "@lobby → permission set a.b true (player: " + p + ")"),
                shown(host.await("mcl perms player " + p, "Perms for player " + p)));
        assertEquals(List.of(actor + " → parent add " + group + "-2", "[lobby] " + actor + "@lobby → permission set a.b true (player: " + p + ")"),
                shown(host.await("mcl perms actor " + actor, "Perms by actor " + actor)));
        assertEquals(List.of(actor + " → parent add " + group + "-2"), shown(host.await("mcl perms group " + group, "Perms for group " + group)));
        assertEquals(actor + " → parent add " + group + "-2", shown(host.await("mcl perms all", "All Permission Events (page 1)")).get(0));
    }

    @Test
    void missingArgumentsGiveTheUsage() {
        for (String sub : List.of("chat", "commands", "deaths", "sessions")) {
            assertTrue(host.run("mcl " + sub).contains("Usage: /mcl " + sub + " <player> [page]"), sub);
        }
        assertTrue(host.run("mcl blocks 1 2").contains("Usage: /mcl blocks <x> <y> <z> [page]"));
        assertTrue(host.run("mcl blocks 1 x 3").contains("Coordinates must be integers."));
        assertTrue(host.run("mcl perms").contains("Usage: /mcl perms <player|actor|group|all> [name] [page]"));
        assertTrue(host.run("mcl perms everyone x").contains("Usage: /mcl perms <player|actor|group|all> [name] [page]"));
        assertTrue(host.run("mcl perms group").contains("Usage: /mcl perms group <name> [page]"));
        assertTrue(host.run("mcl perms actor").contains("Usage: /mcl perms actor <name> [page]"));
        assertTrue(host.run("mcl nonsense").contains("MCLogger Help"));
    }

    @Test
    void tabCompletion() {
        assertEquals("[tab] help, status, reload, chat, commands, deaths, sessions, blocks, perms\n", host.run("tab console mcl "));
        assertEquals("[tab] status, sessions\n", host.run("tab console mcl S"));
        assertEquals("[tab] actor, all\n", host.run("tab console mcl perms a"));
        assertEquals("[tab] " + ADMIN + "\n", host.run("tab console mcl perms actor " + ADMIN.substring(0, 4).toLowerCase()));
        assertEquals("[tab] " + GUEST + "\n", host.run("tab console mcl deaths " + GUEST.substring(0, 4)));
        assertEquals("[tab] \n", host.run("tab console mcl perms group " + GUEST.substring(0, 4)));
        assertEquals("[tab] \n", host.run("tab " + NOBODY + " mcl "));
    }
}
