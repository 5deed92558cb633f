// Stand-in for the LuckPerms plug-in, which no registry serves: the real LuckPerms API, with only
// the event bus and the lp command behind it.
package standin.luckperms;

import java.lang.reflect.Proxy;
import java.time.Instant;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.kyori.adventure.text.Component;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.actionlog.Action;
import net.luckperms.api.event.LuckPermsEvent;
import net.luckperms.api.event.log.LogPublishEvent;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Registers the LuckPerms service, whose event bus delivers LogPublishEvents, and the command
 * "lp user|group|track <name> <action...>", which publishes one log entry and, for an online user,
 * applies "permission set <node> [true|false]" and "permission unset <node>".
 */
public class LuckPermsStandIn extends JavaPlugin implements CommandExecutor {

    private final StandInEventBus eventBus = new StandInEventBus();
    private final Map<UUID, PermissionAttachment> attachments = new ConcurrentHashMap<>();
    private LuckPerms api;

    @Override
    public void onEnable() {
        // Only the event bus is implemented; any other part of the API says so when called.
        api = (LuckPerms) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{LuckPerms.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getEventBus" -> eventBus;
                    case "getServerName" -> "global";
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    case "toString" -> "LuckPerms stand-in";
                    default -> throw new UnsupportedOperationException(method.getName() + " is not in the stand-in");
                });
        getServer().getServicesManager().register(LuckPerms.class, api, this, ServicePriority.Normal);
        getCommand("lp").setExecutor(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Action.Target.Type type = args.length < 3 ? null : switch (args[0].toLowerCase()) {
            case "user" -> Action.Target.Type.USER;
            case "group" -> Action.Target.Type.GROUP;
            case "track" -> Action.Target.Type.TRACK;
            default -> null;
        };
        if (type == null) {
            sender.sendMessage(Component.text("Usage: /lp user|group|track <name> <action...>"));
            return true;
        }
        String name = args[1];
        // Any user, group or track action with a name is logged and answered as done. In
        // LuckPerms, a rejected command adds no log entry.
        String description = String.join(" ", Arrays.copyOfRange(args, 2, args.length));

        UUID targetUuid = null;
        if (type == Action.Target.Type.USER) {
            OfflinePlayer known = getServer().getOfflinePlayerIfCached(name);
            targetUuid = known != null ? known.getUniqueId() : null;
            Player online = getServer().getPlayerExact(name);
            if (online != null) apply(online, args);
        }

        // The console acts with the nil UUID.
        UUID sourceUuid = sender instanceof Player p ? p.getUniqueId() : new UUID(0, 0);
        Action entry = new Entry(Instant.now(), new LogSource(sourceUuid, sender.getName()),
                new LogTarget(Optional.ofNullable(targetUuid), name, type), description);
        // The cancellation state is never read after posting, so a listener that cancels the event
        // changes nothing here. In LuckPerms, a cancelled LogPublishEvent is not published.
        eventBus.post(new LogPublish(api, entry, new AtomicBoolean()));
        sender.sendMessage(Component.text("[LP] " + args[0].toLowerCase() + " " + name + ": " + description));
        return true;
    }

    private void apply(Player player, String[] args) {
        if (args.length < 5 || !args[2].equalsIgnoreCase("permission")) return;
        PermissionAttachment attachment = attachments.computeIfAbsent(player.getUniqueId(), k -> player.addAttachment(this));
        if (args[3].equalsIgnoreCase("set")) {
            attachment.setPermission(args[4], args.length < 6 || Boolean.parseBoolean(args[5]));
        } else if (args[3].equalsIgnoreCase("unset")) {
            attachment.unsetPermission(args[4]);
        }
    }

    record Entry(Instant getTimestamp, Action.Source getSource, Action.Target getTarget, String getDescription)
            implements Action {
        @Override public int compareTo(Action other) { return getTimestamp.compareTo(other.getTimestamp()); }
    }

    record LogSource(UUID getUniqueId, String getName) implements Action.Source { }

    record LogTarget(Optional<UUID> getUniqueId, String getName, Action.Target.Type getType) implements Action.Target { }

    record LogPublish(LuckPerms getLuckPerms, Action getEntry, AtomicBoolean cancellationState)
            implements LogPublishEvent {
        @Override public Class<? extends LuckPermsEvent> getEventType() { return LogPublishEvent.class; }
    }
}
