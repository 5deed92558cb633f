// Stand-in for the Paper API, which no registry serves: a selection of the inventory types.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST, DISPENSER, FURNACE, WORKBENCH, CRAFTING, ENCHANTING, PLAYER, MERCHANT, ANVIL, HOPPER;

    public enum SlotType { RESULT, CRAFTING, ARMOR, CONTAINER, QUICKBAR, OUTSIDE, FUEL }
}
