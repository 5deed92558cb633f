// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
    boolean hasPlayedBefore();
}
