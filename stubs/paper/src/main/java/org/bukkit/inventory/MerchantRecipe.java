// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

public class MerchantRecipe implements Recipe {
    private final ItemStack result;
    private final int maxUses;
    private final List<ItemStack> ingredients = new ArrayList<>();

    public MerchantRecipe(ItemStack result, int maxUses) {
        this.result = result;
        this.maxUses = maxUses;
    }

    @Override public ItemStack getResult()    { return result; }
    public int getMaxUses()                   { return maxUses; }
    public List<ItemStack> getIngredients()   { return List.copyOf(ingredients); }
    public void addIngredient(ItemStack item) { ingredients.add(item); }
}
