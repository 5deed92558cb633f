// Stand-in for the Paper API, which no registry serves: a selection of the enchantments.
package org.bukkit.enchantments;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class Enchantment {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new HashMap<>();

    public static final Enchantment SILK_TOUCH = new Enchantment("silk_touch");
    public static final Enchantment EFFICIENCY = new Enchantment("efficiency");
    public static final Enchantment FORTUNE    = new Enchantment("fortune");
    public static final Enchantment SHARPNESS  = new Enchantment("sharpness");
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking");
    public static final Enchantment PROTECTION = new Enchantment("protection");
    public static final Enchantment MENDING    = new Enchantment("mending");

    private final NamespacedKey key;

    private Enchantment(String key) {
        this.key = NamespacedKey.minecraft(key);
        BY_KEY.put(this.key, this);
    }

    /**
     * Keys outside these seven give null in this stub, for example minecraft:looting, which Paper
     * resolves.
     */
    public static Enchantment getByKey(NamespacedKey key) { return BY_KEY.get(key); }

    public NamespacedKey getKey() { return key; }
}
