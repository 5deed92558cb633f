// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();
    ServicesManager getServicesManager();
    Messenger getMessenger();
    BukkitScheduler getScheduler();
    String getVersion();
    String getBukkitVersion();
    String getMinecraftVersion();
    boolean getOnlineMode();
    int getMaxPlayers();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayerIfCached(String name);
    PluginCommand getPluginCommand(String name);
}
