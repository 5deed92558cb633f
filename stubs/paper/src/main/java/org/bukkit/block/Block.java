// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    Material getType();
    BlockData getBlockData();
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Location getLocation();
}
