// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;

public class PortalCreateEvent extends WorldEvent implements Cancellable {
    private final List<BlockState> blocks;
    private final CreateReason reason;

    public PortalCreateEvent(List<BlockState> blocks, World world, CreateReason reason) {
        super(world);
        this.blocks = blocks;
        this.reason = reason;
    }

    public List<BlockState> getBlocks() { return blocks; }
    public CreateReason getReason()     { return reason; }

    public enum CreateReason { FIRE, NETHER_PAIR, END_PLATFORM }
}
