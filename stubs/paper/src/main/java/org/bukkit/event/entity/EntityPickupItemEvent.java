// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

public class EntityPickupItemEvent extends EntityEvent implements Cancellable {
    private final Item item;

    public EntityPickupItemEvent(LivingEntity entity, Item item) {
        super(entity);
        this.item = item;
    }

    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public Item getItem()                     { return item; }
}
