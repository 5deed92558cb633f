// Stand-in for the inventories of a Paper server, which no registry serves: plain fields behind the API.
package standin.paper;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantInventory;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.PlayerInventory;

public class StandInInventory implements Inventory {
    private final InventoryType type;

    StandInInventory(InventoryType type) { this.type = type; }

    @Override public InventoryType getType() { return type; }

    /** 36 slots; slot 0 is the main hand. */
    static class PlayerInv extends StandInInventory implements PlayerInventory {
        final ItemStack[] contents = new ItemStack[36];

        PlayerInv() { super(InventoryType.PLAYER); }

        @Override public ItemStack getItemInMainHand() {
            // Always reads slot 0, whereas on Paper the main hand is whichever hotbar slot the
            // player has selected.
            return contents[0] != null ? contents[0] : new ItemStack(Material.AIR, 0);
        }

        /** Puts the stack into the first empty slot; a full inventory drops it. */
        void add(ItemStack stack) {
            for (int i = 0; i < contents.length; i++) {
                if (contents[i] == null) { contents[i] = stack; return; }
            }
        }
    }

    static class Anvil extends StandInInventory implements AnvilInventory {
        private final int repairCost;

        Anvil(int repairCost) {
            super(InventoryType.ANVIL);
            this.repairCost = repairCost;
        }

        @Override public int getRepairCost()     { return repairCost; }
        /**
         * Always null here, whereas Paper gives the text typed into the anvil's name field.
         */
        @Override public String getRenameText()  { return null; }
    }

    static class Merchant extends StandInInventory implements MerchantInventory {
        private final MerchantRecipe recipe;

        Merchant(MerchantRecipe recipe) {
            super(InventoryType.MERCHANT);
            this.recipe = recipe;
        }

        @Override public MerchantRecipe getSelectedRecipe() { return recipe; }
    }
}
