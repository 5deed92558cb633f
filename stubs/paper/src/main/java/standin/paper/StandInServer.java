// Stand-in for a Paper server, which no registry serves: loads plug-in jars, fires events, runs a console.
package standin.paper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * Usage: java -jar paper-stand-in-server.jar plugin.jar... ; then type console lines, "stop" ends.
 * Plug-ins get their data folder under plugins/ in the working directory.
 */
public class StandInServer implements Server, PluginManager, ServicesManager, Messenger, BukkitScheduler {

    private static final Logger LOG = Logger.getLogger("Server");

    private final Path root;
    private final PrintStream out;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new ConcurrentHashMap<>();
    private final Set<String> channels = ConcurrentHashMap.newKeySet();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    final Map<String, StandInWorld> worlds = new ConcurrentHashMap<>();
    private final ExecutorService mainThread = Executors.newSingleThreadExecutor(r -> daemon(r, "Server thread"));
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> daemon(r, "Async worker"));
    private final Console console = new Console(this);
    private URLClassLoader loader;

    final CommandSender consoleSender = new CommandSender() {
        @Override public String getName()                 { return "CONSOLE"; }
        @Override public boolean hasPermission(String n)  { return true; }
        @Override public void sendMessage(Component m)    { println(plain(m)); }
    };

    /** One handler method of a registered listener. */
    private record Handler(Plugin plugin, Object listener, Method method, EventPriority priority, boolean ignoreCancelled) { }

    public StandInServer(Path root, PrintStream out) {
        this.root = root;
        this.out = out;
        worlds.put("world", new StandInWorld("world"));
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        StandInServer server = new StandInServer(Path.of("."), System.out);
        server.start(Arrays.stream(args).map(Path::of).toList());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            server.dispatch(line);
        }
        server.stop();
    }

    // ─── Plug-ins ─────────────────────────────────────────────────────────────

    /** Loads the jars through one class loader, then enables the plug-ins in the order given. */
    public void start(List<Path> jars) {
        List<URL> urls = new ArrayList<>();
        for (Path jar : jars) {
            try { urls.add(jar.toUri().toURL()); } catch (IOException e) { throw new IllegalArgumentException(e); }
        }
        // All jars share this one loader, whereas Paper gives each plug-in its own, so a class
        // name found in two jars resolves here to the jar listed first.
        loader = new URLClassLoader(urls.toArray(URL[]::new), StandInServer.class.getClassLoader());
        for (Path jar : jars) {
            try (JarFile file = new JarFile(jar.toFile());
                 InputStream in = file.getInputStream(file.getEntry("plugin.yml"))) {
                Map<String, Object> yml = new Yaml().load(in);
                String name = (String) yml.get("name");
                JavaPlugin plugin = (JavaPlugin) Class.forName((String) yml.get("main"), true, loader)
                        .getDeclaredConstructor().newInstance();
                plugin.init(this, name, root.resolve("plugins").resolve(name).toFile(), jar.toFile());
                Map<?, ?> declared = yml.get("commands") instanceof Map<?, ?> m ? m : Map.of();
                declared.forEach((cmdName, spec) -> {
                    PluginCommand command = new PluginCommand((String) cmdName, plugin);
                    // A later plug-in declaring the same name replaces the earlier entry, and no
                    // "plugin:name" fallback label is added, unlike Paper's command map.
                    commands.put(command.getName().toLowerCase(), command);
                    if (spec instanceof Map<?, ?> s && s.get("aliases") instanceof List<?> aliases) {
                        command.setAliases(aliases.stream().map(Object::toString).toList());
                        command.getAliases().forEach(alias -> commands.putIfAbsent(alias.toLowerCase(), command));
                    }
                });
                plugins.add(plugin);
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Could not load plugin " + jar, e);
            }
        }
        // Enabling follows the jar list alone: depend, softdepend and loadbefore are not read, and
        // onLoad is never called, whereas Paper orders plug-ins by their dependencies and calls
        // onLoad first.
        onMainThread(() -> plugins.forEach(plugin -> {
            LOG.info("Enabling " + plugin.getName());
            try { plugin.setEnabled(true); }
            catch (Throwable t) {
                LOG.log(Level.SEVERE, "Error enabling " + plugin.getName(), t);
                disablePlugin(plugin);
            }
        }));
    }

    /** Disables the plug-ins in reverse order and ends the server's threads. */
    public void stop() {
        onMainThread(() -> {
            for (int i = plugins.size() - 1; i >= 0; i--) disablePlugin(plugins.get(i));
        });
        mainThread.shutdown();
        pool.shutdown();
        try { pool.awaitTermination(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin javaPlugin) || !plugin.isEnabled()) return;
        LOG.info("Disabling " + plugin.getName());
        try { javaPlugin.setEnabled(false); }
        catch (Throwable t) { LOG.log(Level.SEVERE, "Error disabling " + plugin.getName(), t); }
        // Queued scheduler tasks of the plug-in are left to run, whereas Paper cancels them on
        // disable.
        handlers.removeIf(h -> h.plugin() == plugin);
        services.values().removeIf(s -> s.getPlugin() == plugin);
        channels.removeIf(c -> c.startsWith(plugin.getName() + " "));
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

    // ─── Events ───────────────────────────────────────────────────────────────

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, so a private or protected @EventHandler is skipped
        // here, whereas Paper also registers those declared on the listener's class.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, annotation.priority(), annotation.ignoreCancelled()));
        }
        // A stable sort keeps registration order within one priority.
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    /** The number of handler methods a plug-in has registered. */
    public long handlerCount(Plugin plugin) {
        return handlers.stream().filter(h -> h.plugin() == plugin).count();
    }

    /** Calls every handler whose parameter type accepts the event, from LOWEST to MONITOR. */
    public <T extends Event> T callEvent(T event) {
        for (Handler h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e instanceof InvocationTargetException ite ? ite.getCause() : e;
                LOG.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + h.plugin().getName(), cause);
            }
        }
        return event;
    }

    // ─── Console and commands ─────────────────────────────────────────────────

    /** Runs one console line on the server thread and waits for it. */
    public void dispatch(String line) {
        onMainThread(() -> {
            try {
                console.handle(line);
            } catch (ArrayIndexOutOfBoundsException e) {
                println("Missing arguments: " + line);
            } catch (Exception e) {
                println("Could not run '" + line + "': " + e.getMessage());
            }
        });
    }

    /** Runs a command line (without slash) as the sender, as the server's command map does. */
    void runCommand(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return;
        }
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            LOG.log(Level.SEVERE, "Unhandled exception executing '" + line + "'", e);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
        }
    }

    List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand command = getPluginCommand(parts[0]);
        // No suggestions come back until a space follows the label, whereas Paper would then
        // suggest matching command names.
        return command == null || parts.length < 2 ? List.of()
                : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    void println(String line) { out.println(line); }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    // ─── Players ──────────────────────────────────────────────────────────────

    /** The player of that name, known or not; a new one stands at the spawn of the main world. */
    StandInPlayer player(String name) {
        return players.computeIfAbsent(name.toLowerCase(),
                k -> new StandInPlayer(this, name, new Location(worlds.get("world"), 0, 64, 0)));
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(p -> p.online).toList();
    }

    @Override
    public Player getPlayerExact(String name) {
        StandInPlayer p = players.get(name.toLowerCase());
        return p != null && p.online ? p : null;
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        StandInPlayer p = players.get(name.toLowerCase());
        return p != null && (p.online || p.playedBefore) ? p : null;
    }

    // ─── Scheduler, services, channels ────────────────────────────────────────

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // There is no check that the plug-in is enabled, where Paper throws
        // IllegalPluginAccessException, and the task runs when the server thread is free rather
        // than on the next tick; the returned task is empty.
        mainThread.execute(guarded(plugin, task));
        return new BukkitTask() { };
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        pool.execute(guarded(plugin, task));
        return new BukkitTask() { };
    }

    private Runnable guarded(Plugin plugin, Runnable task) {
        return () -> {
            try { task.run(); }
            catch (Throwable t) { LOG.log(Level.WARNING, "Plugin " + plugin.getName() + " generated an exception while executing task", t); }
        };
    }

    private void onMainThread(Runnable task) {
        try {
            mainThread.submit(task).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            LOG.log(Level.SEVERE, "Server thread task failed", e.getCause());
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // The priority is ignored and a later provider replaces the earlier one, whereas Paper
        // keeps every provider and returns the one of highest priority.
        services.put(service, new RegisteredServiceProvider<>(provider, plugin));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) { channels.add(plugin.getName() + " " + channel); }

    @Override
    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return channels.contains(plugin.getName() + " " + channel);
    }

    // ─── Server facts ─────────────────────────────────────────────────────────

    @Override public PluginManager getPluginManager()     { return this; }
    @Override public ServicesManager getServicesManager() { return this; }
    @Override public Messenger getMessenger()             { return this; }
    @Override public BukkitScheduler getScheduler()       { return this; }
    @Override public String getVersion()                  { return "stand-in (MC: 1.21.4)"; }
    @Override public String getBukkitVersion()            { return "1.21.4-R0.1-SNAPSHOT"; }
    @Override public String getMinecraftVersion()         { return "1.21.4"; }
    @Override public boolean getOnlineMode()              { return false; }
    @Override public int getMaxPlayers()                  { return 20; }
}
