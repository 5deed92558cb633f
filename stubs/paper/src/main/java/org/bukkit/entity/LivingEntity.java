// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit.entity;

public interface LivingEntity extends Entity {
    Player getKiller();
    double getHealth();
    boolean hasAI();
}
