// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

/** getEntity is the child. */
public class EntityBreedEvent extends EntityEvent implements Cancellable {
    private final LivingEntity mother;
    private final LivingEntity father;
    private final LivingEntity breeder;
    private final ItemStack bredWith;

    public EntityBreedEvent(LivingEntity child, LivingEntity mother, LivingEntity father,
                            LivingEntity breeder, ItemStack bredWith) {
        super(child);
        // A null mother or father is stored as given in this stub, while Bukkit's constructor
        // rejects either with an IllegalArgumentException.
        this.mother = mother;
        this.father = father;
        this.breeder = breeder;
        this.bredWith = bredWith;
    }

    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public LivingEntity getMother()           { return mother; }
    public LivingEntity getFather()           { return father; }
    public LivingEntity getBreeder()          { return breeder; }
    public ItemStack getBredWith()            { return bredWith; }
}
