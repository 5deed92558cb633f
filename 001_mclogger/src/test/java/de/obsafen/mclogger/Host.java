package de.obsafen.mclogger;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.jar.JarFile;

import standin.paper.StandInServer;
import standin.velocity.StandInProxy;

/**
 * The built plug-in jar in the stand-in Paper server or Velocity proxy, in a fresh folder, with what
 * their consoles print kept for the test.
 */
final class Host implements AutoCloseable {

    static final Path PLUGIN = Path.of(System.getProperty("plugin.jar"));
    static final Path LUCKPERMS = Path.of(System.getProperty("luckperms.jar"));

    final Path dir;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final PrintStream out = new PrintStream(buffer, true, StandardCharsets.UTF_8);
    StandInServer server;
    StandInProxy proxy;

    private Host() throws IOException {
        dir = Files.createTempDirectory("mclogger-it");
    }

    /** A Paper server whose config.yml is the shipped one with this server name and password. */
    static Host paper(String serverName, String password, Path... jars) throws IOException {
        Host host = new Host();
        host.config("config.yml", "plugins/MCLogger/config.yml", "paper-01", serverName, password);
        host.server = new StandInServer(host.dir, host.out);
        host.server.start(List.of(jars));
        return host;
    }

    static Host paper(String serverName) throws IOException {
        return paper(serverName, "mclogger", LUCKPERMS, PLUGIN);
    }

    /** A Velocity proxy; without a proxy name it starts with no config.yml, as on a first start. */
    static Host velocity(String proxyName, String password) throws Exception {
        Host host = new Host();
        if (proxyName != null) {
            host.config("velocity-config.yml", "plugins/mclogger-velocity/config.yml", "proxy-01", proxyName, password);
        }
        host.proxy = new StandInProxy(host.dir, host.out);
        host.proxy.start(PLUGIN);
        return host;
    }

    private void config(String resource, String target, String defaultName, String name, String password) throws IOException {
        Path file = dir.resolve(target);
        Files.createDirectories(file.getParent());
        Files.writeString(file, resource(resource).replace("name: " + defaultName, "name: " + name)
                .replace("password: mclogger", "password: " + password));
    }

    /** A file as the plug-in jar holds it. */
    static String resource(String name) throws IOException {
        try (JarFile jar = new JarFile(PLUGIN.toFile())) {
            return new String(jar.getInputStream(jar.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs console lines and returns what they printed at once. */
    String run(String... lines) {
        int mark = text().length();
        for (String line : lines) {
            if (server != null) server.dispatch(line); else proxy.dispatch(line);
        }
        return output(mark);
    }

    /**
     * Runs a command whose answer comes after a database query, waits for the given text, then
     * for the server thread to finish printing, and returns all it printed.
     */
    String await(String line, String text) {
        int mark = text().length();
        run(line);
        long end = System.currentTimeMillis() + 10_000;
        while (!output(mark).contains(text)) {
            if (System.currentTimeMillis() > end) fail("'" + line + "' printed no '" + text + "' but:\n" + output(mark));
            Db.sleep(50);
        }
        run("");
        return output(mark);
    }

    private String text() {
        return buffer.toString(StandardCharsets.UTF_8);
    }

    private String output(int mark) {
        return text().substring(mark);
    }

    /** A player name of its own for each test, at most 16 characters. */
    static String name(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 6);
    }

    @Override
    public void close() {
        if (server != null) server.stop(); else proxy.stop();
    }
}
