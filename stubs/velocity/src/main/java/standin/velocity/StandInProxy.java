// Stand-in for a Velocity proxy, which no registry serves: builds the plug-in with Guice, fires events, runs a console.
package standin.velocity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Usage: java -jar velocity-stand-in-server.jar plugin.jar ; then type console lines, "stop" ends.
 * The plug-in's data directory is plugins/<id>/ in the working directory.
 */
public class StandInProxy implements ProxyServer, EventManager, ChannelRegistrar, Scheduler, ProxyConfig {

    private static final Logger LOG = LoggerFactory.getLogger("Proxy");

    private final Path root;
    private final PrintStream out;
    private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();
    final Set<ChannelIdentifier> channels = ConcurrentHashMap.newKeySet();
    final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    /**
     * One daemon thread runs every task in turn, so a slow task delays the next; Velocity hands
     * its tasks to a pool of threads.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Velocity Task Scheduler");
        t.setDaemon(true);
        return t;
    });
    private final Console console = new Console(this);

    /** One @Subscribe method of a registered listener. */
    private record Subscriber(Object plugin, Object listener, Method method, PostOrder order) { }

    public StandInProxy(Path root, PrintStream out) {
        this.root = root;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy(Path.of("."), System.out);
        proxy.start(Path.of(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            proxy.dispatch(line);
        }
        proxy.stop();
    }

    /** Builds the main class named in velocity-plugin.json, registers it as a listener and initializes it. */
    public void start(Path jar) throws Exception {
        JsonObject description;
        try (JarFile file = new JarFile(jar.toFile());
             var in = new InputStreamReader(file.getInputStream(file.getEntry("velocity-plugin.json")), StandardCharsets.UTF_8)) {
            description = JsonParser.parseReader(in).getAsJsonObject();
        }
        String id = description.get("id").getAsString();
        ClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, StandInProxy.class.getClassLoader());
        Class<?> main = Class.forName(description.get("main").getAsString(), true, loader);
        Object plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(root.resolve("plugins").resolve(id));
        }).getInstance(main);
        register(plugin, plugin);
        fire(new ProxyInitializeEvent());
    }

    public void stop() {
        fire(new ProxyShutdownEvent());
        timer.shutdown();
    }

    /** Runs one console line. */
    public void dispatch(String line) {
        try {
            console.handle(line);
        } catch (ArrayIndexOutOfBoundsException e) {
            println("Missing arguments: " + line);
        } catch (Exception e) {
            println("Could not run '" + line + "': " + e.getMessage());
        }
    }

    void println(String line) { out.println(line); }

    // ─── Events ───────────────────────────────────────────────────────────────

    @Override
    public void register(Object plugin, Object listener) {
        for (Method method : listener.getClass().getMethods()) {
            Subscribe subscribe = method.getAnnotation(Subscribe.class);
            // Only one-parameter methods are taken, so a subscriber that also takes a
            // Continuation, as Velocity allows, is never called.
            if (subscribe != null && method.getParameterCount() == 1) {
                method.setAccessible(true);
                subscribers.add(new Subscriber(plugin, listener, method, subscribe.order()));
            }
        }
        subscribers.sort(Comparator.comparing(Subscriber::order));
    }

    /** Calls the subscribers whose parameter type accepts the event, from FIRST to LAST, on this thread. */
    @Override
    public <E> CompletableFuture<E> fire(E event) {
        for (Subscriber s : subscribers) {
            if (!s.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                s.method().invoke(s.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                LOG.error("Couldn't pass {} to {}", event.getClass().getSimpleName(), s.listener().getClass().getName(),
                        e instanceof InvocationTargetException ite ? ite.getCause() : e);
            }
        }
        // The future is already complete when returned, so a caller's join() never waits, unlike
        // Velocity, which fires on its own threads.
        return CompletableFuture.completedFuture(event);
    }

    // ─── Scheduler, channels, facts ───────────────────────────────────────────

    @Override
    public TaskBuilder buildTask(Object plugin, Runnable runnable) {
        return new TaskBuilder() {
            private Duration delay = Duration.ZERO;

            @Override public TaskBuilder delay(Duration duration) {
                delay = duration;
                return this;
            }

            @Override public ScheduledTask schedule() {
                timer.schedule(() -> {
                    try { runnable.run(); }
                    catch (RuntimeException e) { LOG.error("Exception in task by plugin", e); }
                }, delay.toMillis(), TimeUnit.MILLISECONDS);
                // The plugin argument is ignored and the returned task has no link to the
                // scheduled job, whereas Velocity's tasks can be cancelled.
                return new ScheduledTask() { };
            }
        };
    }

    @Override public void register(ChannelIdentifier... identifiers) { channels.addAll(List.of(identifiers)); }

    @Override public EventManager getEventManager()         { return this; }
    @Override public ChannelRegistrar getChannelRegistrar() { return this; }
    @Override public Scheduler getScheduler()               { return this; }
    @Override public ProxyConfig getConfiguration()         { return this; }
    /**
     * The version here and the shown maximum of 500 players are fixed; Velocity reads its own
     * build version and its configuration.
     */
    @Override public ProxyVersion getVersion()              { return new ProxyVersion("3.4.0-stand-in"); }
    @Override public int getPlayerCount()                   { return players.size(); }
    @Override public int getShowMaxPlayers()                { return 500; }
}
