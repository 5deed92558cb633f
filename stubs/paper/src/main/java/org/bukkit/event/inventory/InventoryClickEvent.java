// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** A click in an open inventory; getInventory is the top inventory of the view. */
public class InventoryClickEvent extends Event implements Cancellable {
    private final HumanEntity whoClicked;
    private final Inventory inventory;
    private final InventoryType.SlotType slotType;
    private final int slot;
    private final ItemStack currentItem;

    public InventoryClickEvent(HumanEntity whoClicked, Inventory inventory, InventoryType.SlotType slotType,
                               int slot, ItemStack currentItem) {
        this.whoClicked = whoClicked;
        this.inventory = inventory;
        this.slotType = slotType;
        this.slot = slot;
        this.currentItem = currentItem;
    }

    public HumanEntity getWhoClicked()          { return whoClicked; }
    public Inventory getInventory()             { return inventory; }
    public InventoryType.SlotType getSlotType() { return slotType; }
    public int getSlot()                        { return slot; }
    /** The item in the clicked slot, or null when it is empty. */
    public ItemStack getCurrentItem()           { return currentItem; }
}
