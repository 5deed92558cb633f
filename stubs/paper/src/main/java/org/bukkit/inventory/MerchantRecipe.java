// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

public class MerchantRecipe implements Recipe {
    private final ItemStack result;
    private final List<ItemStack> ingredients = new ArrayList<>();

    public MerchantRecipe(ItemStack result) { this.result = result; }

    @Override public ItemStack getResult()    { return result; }
    public List<ItemStack> getIngredients()   { return List.copyOf(ingredients); }
    public void addIngredient(ItemStack item) { ingredients.add(item); }
}
