// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;

/**
 * Unlike Paper's ItemStack, this stub overrides neither equals nor hashCode, so stacks compare by
 * identity.
 */
public class ItemStack {
    private final Material type;
    private final int amount;
    private final Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType()                          { return type; }
    public int getAmount()                             { return amount; }
    public boolean containsEnchantment(Enchantment e)  { return enchantments.containsKey(e); }
    public void addUnsafeEnchantment(Enchantment e, int level) { enchantments.put(e, level); }
}
