/*
 * Checks the Velocity logger plug-in in a scripted proxy. One shared proxy serves the event tests,
 * and separate hosts cover start, stop and a wrong password. The event tests drive players with
 * commands such as login, connect, chat, command and disconnect, then read rows from the same
 * tables the Paper tests use, comparing sets with PaperListenersIT.joined. A listener that denies
 * chat is registered so the chat test can check that denied messages leave no row.
 */
package de.obsafen.mclogger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.player.PlayerChatEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** VelocityLoggerPlugin in the stand-in proxy; the tables come from a Paper start. */
class VelocityProxyIT {

    static final String PROXY = Host.name("it-px-");
    static Host proxy;

    /** Another plug-in that denies chat with a secret in it. */
    public static class NoSecrets {
        /**
         * FIRST order runs this before other subscribers, so the chat is already denied when the
         * logger's handler sees it.
         */
        @Subscribe(order = PostOrder.FIRST)
        public void onChat(PlayerChatEvent event) {
            if (event.getMessage().contains("secret")) event.setResult(PlayerChatEvent.ChatResult.denied());
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // The Paper host is started and closed before the proxy starts, so the tables the proxy
        // writes to already exist.
        Host.paper(Host.name("it-tables-"), "mclogger", Host.PLUGIN).close();
        proxy = Host.velocity(PROXY, "mclogger");
        proxy.proxy.register(new Object(), new NoSecrets());
    }

    @AfterAll
    static void stop() {
        proxy.close();
    }

    @Test
    void startCopiesTheConfigOnceAndLogsStartAndStop() throws Exception {
        try (Host fresh = Host.velocity(null, null)) {
            // A fresh host's data folder gets the bundled velocity-config.yml with its text
            // unchanged.
            assertEquals(Host.resource("velocity-config.yml"),
                    Files.readString(fresh.dir.resolve("plugins/mclogger-velocity/config.yml")));
        }
        String name = Host.name("it-px-");
        Path config;
        try (Host host = Host.velocity(name, "mclogger")) {
            config = host.dir.resolve("plugins/mclogger-velocity/config.yml");
            assertEquals("velocity", Db.await("SELECT server_type FROM servers WHERE server_name = ?", name).get("server_type"));
            Db.await("SELECT id FROM proxy_events WHERE proxy_name = ? AND event_type = 'proxy_start'", name);
        }
        Db.await("SELECT id FROM proxy_events WHERE proxy_name = ? AND event_type = 'proxy_stop'", name);
        // After the run, the config file holds this proxy's name.
        assertTrue(Files.readString(config).contains("name: " + name));
    }

    @Test
    void withAWrongPasswordThePluginStaysInactive() throws Exception {
        String name = Host.name("it-pxno-");
        String p = Host.name("No");
        try (Host host = Host.velocity(name, "wrong")) {
            String out = host.run("login " + p, "connect " + p + " lobby", "message " + p + " mclogger:logged x|/y");
            // Even when inactive, the plug-in still forwards messages on the mclogger:logged
            // channel.
            assertTrue(out.contains("[plugin message mclogger:logged] x|/y (forwarded)"), out);
        }
        // No proxy_events row may exist for the player or for the proxy name.
        Db.none("SELECT id FROM proxy_events WHERE player_name = ? OR proxy_name = ?", p, name);
    }

    @Test
    void loginAndDisconnect() {
        String p = Host.name("Lo");
        String q = Host.name("Pr");
        // p gives no client brand and connects to lobby. q gives vanilla and never connects.
        proxy.run("login " + p + " 127.0.0.1", "login " + q + " 172.20.1.5 vanilla", "connect " + p + " lobby");
        // This pause before the disconnect makes duration_sec at least 1.
        Db.sleep(1100);
        proxy.run("disconnect " + p);
        assertEquals("127.0.0.1", Db.await("SELECT ip_address FROM players WHERE username = ?", p).get("ip_address"));
        assertEquals(List.of("127.0.0.1", "Local", "unknown", "lobby"), new ArrayList<>(Db.await("SELECT ip_address, country, "
                + "client_version, server_name FROM player_sessions WHERE player_name = ? AND logout_time IS NOT NULL", p).values()));
        assertTrue((int) Db.await("SELECT duration_sec FROM player_sessions WHERE player_name = ?", p).get("duration_sec") >= 1);
        assertEquals(List.of("Local", "vanilla", PROXY), new ArrayList<>(Db.await(
                "SELECT country, client_version, server_name FROM player_sessions WHERE player_name = ?", q).values()));
        // The login row has no from_server, and the disconnect row records lobby, the server p
        // left. server_switch rows are left out here.
        assertEquals(Set.of("login null 127.0.0.1", "disconnect lobby null"), PaperListenersIT.joined(Db.await(2,
                "SELECT event_type, from_server, ip_address FROM proxy_events WHERE player_name = ? AND event_type <> 'server_switch'", p)));
        String k = Host.name("K");
        // Ten immediate login-disconnect pairs are run, and each of the ten sessions must end up
        // closed, with none left with a null logout_time.
        for (int i = 0; i < 10; i++) proxy.run("login " + k + i + " 10.0.0." + i, "disconnect " + k + i);
        Db.await(10, "SELECT id FROM player_sessions WHERE player_name LIKE CONCAT(?, '%')", k);
        Db.none("SELECT player_name FROM player_sessions WHERE player_name LIKE CONCAT(?, '%') AND logout_time IS NULL", k);
    }

    @Test
    void oneServerSwitchPerConnection() {
        String p = Host.name("Sw");
        proxy.run("login " + p, "connect " + p + " lobby", "connect " + p + " survival");
        String switches = "SELECT from_server, to_server, JSON_VALUE(details, '$.target_server') t "
                + "FROM proxy_events WHERE event_type = 'server_switch' AND player_name = ?";
        // Two connects give two switch rows, and the first has no from_server. target_server in
        // details matches to_server. The pause then lets any late row reach the exact comparison.
        Db.await(2, switches, p);
        Db.sleep(1000);
        assertEquals(Set.of("null lobby lobby", "lobby survival survival"), PaperListenersIT.joined(Db.rows(switches, p)));
    }

    @Test
    void chatWithTheBackendServerUnlessDenied() {
        String p = Host.name("Ct");
        proxy.run("login " + p, "connect " + p + " lobby", "chat " + p + " hi all", "chat " + p + " my secret");
        assertEquals("lobby", Db.await("SELECT server_name FROM player_chat WHERE player_name = ? AND message = 'hi all'", p).get("server_name"));
        Db.none("SELECT id FROM player_chat WHERE player_name = ? AND message = 'my secret'", p);
    }

    @Test
    void commandsUnlessTheBackendReportedThem() {
        String p = Host.name("Cm");
        proxy.run("login " + p, "connect " + p + " lobby");
        Object uuid = Db.await("SELECT uuid FROM players WHERE username = ?", p).get("uuid");
        // /home is reported by the backend before it is run, so it must leave no row. The
        // uuid|/warp message sent from the player's side does not stop /warp from being logged,
        // and /spawn is logged as usual.
        proxy.run("command " + p + " spawn", "command " + p + " home", "report " + p + " home",
                "message " + p + " mclogger:logged " + uuid + "|/warp", "command " + p + " warp");
        assertEquals(Set.of("/spawn lobby", "/warp lobby"), PaperListenersIT.joined(Db.await(2,
                "SELECT command, server_name FROM player_commands WHERE player_name = ?", p)));
        Db.none("SELECT id FROM player_commands WHERE player_name = ? AND command = '/home'", p);
    }
}
