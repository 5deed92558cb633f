// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.entity.LightningStrike;
import org.bukkit.event.Cancellable;
import org.bukkit.event.world.WorldEvent;

public class LightningStrikeEvent extends WorldEvent implements Cancellable {
    private final LightningStrike bolt;
    private final Cause cause;

    public LightningStrikeEvent(World world, LightningStrike bolt, Cause cause) {
        super(world);
        this.bolt = bolt;
        this.cause = cause;
    }

    public LightningStrike getLightning() { return bolt; }
    public Cause getCause()               { return cause; }

    public enum Cause { COMMAND, CUSTOM, SPAWNER, TRIDENT, TRAP, WEATHER, ENCHANTMENT, UNKNOWN }
}
