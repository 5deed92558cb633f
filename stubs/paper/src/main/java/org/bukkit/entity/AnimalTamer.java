// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit.entity;

import java.util.UUID;

public interface AnimalTamer {
    String getName();
    UUID getUniqueId();
}
