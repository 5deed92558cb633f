// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.EntityDamageEvent;

public interface Entity {
    EntityType getType();
    UUID getUniqueId();
    World getWorld();
    Location getLocation();
    Component customName();
    EntityDamageEvent getLastDamageCause();
}
