// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/**
 * As on Paper, a sender is an Adventure audience: sendMessage(Component) comes from there.
 */
public interface CommandSender extends Audience {
    String getName();
    boolean hasPermission(String name);
}
