// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    /** An AIR stack when the hand is empty, never null. */
    ItemStack getItemInMainHand();
}
