package de.obsafen.mclogger.paper.listeners;

import de.obsafen.mclogger.paper.PaperLoggerPlugin;

import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Writes one block event per value of the block_events event_type ENUM. Every handler runs at
 * MONITOR and skips cancelled events, so only changes that went through are stored.
 */
public class BlockListener implements Listener {

    private final PaperLoggerPlugin plugin;

    public BlockListener(PaperLoggerPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // The tool is the item in the main hand, AIR when the hand is empty.
        ItemStack tool = event.getPlayer().getInventory().getItemInMainHand();
        log("break", event.getPlayer(), event.getBlock(), tool.getType().name(),
                tool.containsEnchantment(Enchantment.SILK_TOUCH));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        log("place", event.getPlayer(), event.getBlockPlaced(), null, false);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onIgnite(BlockIgniteEvent event) {
        // Null when no player lit it (lava, lightning, spreading fire), which leaves both player
        // columns null.
        log("ignite", event.getPlayer(), event.getBlock(), null, false);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBurn(BlockBurnEvent event) {
        log("burn", null, event.getBlock(), null, false);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onExplode(BlockExplodeEvent event) {
        // One row for each block the explosion destroys, as the list stands after the lower
        // priorities have had their turn.
        for (Block b : event.blockList()) {
            log("explode", null, b, null, false);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFade(BlockFadeEvent event) {
        log("fade", null, event.getBlock(), null, false);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGrow(BlockGrowEvent event) {
        log("grow", null, event.getBlock(), null, false);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDispense(BlockDispenseEvent event) {
        // The block is the dispenser; the dispensed item is stored as the tool.
        log("dispense", null, event.getBlock(), event.getItem().getType().name(), false);
    }

    private void log(String type, Player p, Block b, String tool, boolean silkTouch) {
        plugin.getDb().insertBlockEvent(type,
                p != null ? p.getUniqueId().toString() : null,
                p != null ? p.getName() : null,
                b.getWorld().getName(), b.getX(), b.getY(), b.getZ(),
                b.getType().name(), b.getBlockData().getAsString(), tool, silkTouch);
    }
}
