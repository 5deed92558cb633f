// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit.block;

import org.bukkit.Material;

public interface BlockState {
    Material getType();
    int getX();
    int getY();
    int getZ();
}
