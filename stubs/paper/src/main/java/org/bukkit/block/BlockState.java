// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

public interface BlockState {
    Material getType();
    World getWorld();
    int getX();
    int getY();
    int getZ();
}
