// Stand-in for the worlds and blocks of a Paper server, which no registry serves: plain fields behind the API.
package standin.paper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

/** A world remembers the blocks placed in it; every other position holds AIR. */
public class StandInWorld implements World {
    private final String name;
    private final Map<List<Integer>, Material> blocks = new ConcurrentHashMap<>();

    StandInWorld(String name) { this.name = name; }

    @Override public String getName() { return name; }

    StandInBlock blockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z, blocks.getOrDefault(List.of(x, y, z), Material.AIR));
    }

    void set(int x, int y, int z, Material type) {
        if (type == Material.AIR) blocks.remove(List.of(x, y, z)); else blocks.put(List.of(x, y, z), type);
    }

    /** A block as it stands at one moment; it serves as its own state and block data. */
    record StandInBlock(StandInWorld world, int x, int y, int z, Material type)
            implements Block, BlockState, BlockData {
        @Override public Material getType()       { return type; }
        @Override public BlockData getBlockData() { return this; }
        @Override public World getWorld()         { return world; }
        @Override public int getX()               { return x; }
        @Override public int getY()               { return y; }
        @Override public int getZ()               { return z; }
        @Override public Location getLocation()   { return new Location(world, x, y, z); }
        @Override public String getAsString()     { return "minecraft:" + type.name().toLowerCase(); }

        StandInBlock as(Material other) { return new StandInBlock(world, x, y, z, other); }
    }
}
