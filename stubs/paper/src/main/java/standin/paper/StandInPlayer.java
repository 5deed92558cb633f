// Stand-in for the players of a Paper server, which no registry serves: plain fields behind the API.
package standin.paper;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

/**
 * A player as an offline-mode server knows one. Ops hold every permission unless an attachment
 * sets the node; others hold only the nodes attachments set to true.
 */
public class StandInPlayer extends StandInEntity.Living implements Player {
    private final StandInServer server;
    private final String name;
    private final List<PermissionAttachment> attachments = new CopyOnWriteArrayList<>();
    final StandInInventory.PlayerInv inventory = new StandInInventory.PlayerInv();
    InetSocketAddress address;
    boolean op, online, playedBefore;
    GameMode gameMode = GameMode.SURVIVAL;
    int level;

    StandInPlayer(StandInServer server, String name, Location location) {
        super(EntityType.PLAYER, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)),
                location, null);
        this.server = server;
        this.name = name;
    }

    @Override public String getName()                      { return name; }
    @Override public String getDisplayName()               { return name; }
    /**
     * Always US English, whereas Paper returns the locale the client reports.
     */
    @Override public Locale locale()                       { return Locale.US; }
    @Override public boolean isOp()                        { return op; }
    @Override public InetSocketAddress getAddress()        { return address; }
    @Override public boolean hasPlayedBefore()             { return playedBefore; }
    @Override public int getLevel()                        { return level; }
    @Override public GameMode getGameMode()                { return gameMode; }
    @Override public StandInInventory.PlayerInv getInventory() { return inventory; }

    @Override
    public boolean hasPermission(String node) {
        Boolean value = null;
        for (PermissionAttachment a : attachments) {
            Boolean set = a.getPermissions().get(node.toLowerCase());
            if (set != null) value = set;
        }
        // An unset node falls back to op status alone, whereas Paper uses the default that a
        // registered permission declares and also applies child permissions.
        return value != null ? value : op;
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin) {
        PermissionAttachment attachment = new PermissionAttachment();
        attachments.add(attachment);
        return attachment;
    }

    @Override
    public void sendMessage(Component message) {
        server.println("[to " + name + "] " + StandInServer.plain(message));
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Attempted to send a plugin message through the unregistered channel `"
                    + channel + "'.");
        }
        server.println("[plugin message " + channel + " via " + name + "] " + new String(message, StandardCharsets.UTF_8));
    }
}
