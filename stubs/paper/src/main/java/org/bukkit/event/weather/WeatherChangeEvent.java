// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.event.Cancellable;
import org.bukkit.event.world.WorldEvent;

public class WeatherChangeEvent extends WorldEvent implements Cancellable {
    private final boolean to;

    public WeatherChangeEvent(World world, boolean to) {
        super(world);
        this.to = to;
    }

    /** True when it starts to rain, false when the sky clears. */
    public boolean toWeatherState() { return to; }
}
