// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockGrowEvent extends BlockEvent implements Cancellable {
    public BlockGrowEvent(Block block) { super(block); }
}
