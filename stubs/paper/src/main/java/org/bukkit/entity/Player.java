// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.Locale;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

public interface Player extends HumanEntity, CommandSender, OfflinePlayer {
    String getDisplayName();
    Locale locale();
    boolean isOp();
    InetSocketAddress getAddress();
    int getLevel();
    void sendPluginMessage(Plugin source, String channel, byte[] message);
    PermissionAttachment addAttachment(Plugin plugin);
}
