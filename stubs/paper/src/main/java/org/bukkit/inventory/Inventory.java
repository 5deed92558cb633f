// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public interface Inventory {
    InventoryType getType();
}
