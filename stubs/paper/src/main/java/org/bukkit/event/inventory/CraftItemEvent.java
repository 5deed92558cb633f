// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.Recipe;

/** Taking the result out of a crafting grid. */
public class CraftItemEvent extends InventoryClickEvent {
    private final Recipe recipe;

    public CraftItemEvent(Recipe recipe, HumanEntity whoClicked, Inventory inventory, int slot) {
        super(whoClicked, inventory, InventoryType.SlotType.RESULT, slot, recipe.getResult());
        this.recipe = recipe;
    }

    public Recipe getRecipe() { return recipe; }
}
