// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit.event.enchantment;

import java.util.Map;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class EnchantItemEvent extends Event implements Cancellable {
    private final Player enchanter;
    private final Inventory inventory;
    private final ItemStack item;
    private final int levelCost;
    private final Map<Enchantment, Integer> enchants;

    public EnchantItemEvent(Player enchanter, Inventory inventory, ItemStack item,
                            int levelCost, Map<Enchantment, Integer> enchants) {
        this.enchanter = enchanter;
        this.inventory = inventory;
        this.item = item;
        this.levelCost = levelCost;
        this.enchants = enchants;
    }

    public Player getEnchanter()                        { return enchanter; }
    public Inventory getInventory()                     { return inventory; }
    public ItemStack getItem()                          { return item; }
    public int getExpLevelCost()                        { return levelCost; }
    /**
     * Here this is just the map passed to the constructor and editing it changes nothing, whereas
     * on Paper edits to it change which enchantments the item gets.
     */
    public Map<Enchantment, Integer> getEnchantsToAdd() { return enchants; }
}
