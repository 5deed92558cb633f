// Stand-in for the entities of a Paper server, which no registry serves: plain fields behind the API.
package standin.paper;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;

public class StandInEntity implements Entity {
    private final EntityType type;
    private final UUID uuid;
    private final Component customName;
    Location location;
    EntityDamageEvent lastDamageCause;

    StandInEntity(EntityType type, UUID uuid, Location location, String customName) {
        this.type = type;
        this.uuid = uuid;
        this.location = location;
        this.customName = customName != null ? Component.text(customName) : null;
    }

    /** The kind of entity a host makes for the type: a player is made by join alone. */
    static StandInEntity create(EntityType type, Location location, String customName) {
        UUID uuid = UUID.randomUUID();
        return switch (type) {
            case ITEM -> new ItemEntity(new ItemStack(org.bukkit.Material.STONE), location);
            case EXPERIENCE_ORB -> new Orb(uuid, location);
            case ARROW -> new ArrowEntity(uuid, location);
            case LIGHTNING_BOLT -> new Lightning(location);
            case TNT -> new StandInEntity(type, uuid, location, customName);
            case ARMOR_STAND -> new Living(type, uuid, location, customName);
            case PLAYER -> throw new IllegalArgumentException("players come with join");
            default -> new MobEntity(type, uuid, location, customName);
        };
    }

    @Override public EntityType getType()                   { return type; }
    @Override public UUID getUniqueId()                     { return uuid; }
    @Override public World getWorld()                       { return location.getWorld(); }
    /**
     * Hands out the stored Location itself, so a caller that edits it moves the entity, whereas
     * Paper returns a fresh copy on each call.
     */
    @Override public Location getLocation()                 { return location; }
    @Override public Component customName()                 { return customName; }
    @Override public EntityDamageEvent getLastDamageCause() { return lastDamageCause; }

    /** A living entity that is not a mob, such as an armour stand. */
    static class Living extends StandInEntity implements LivingEntity {
        /**
         * Every living entity starts at 20 here, whatever its type, whereas on Paper health starts
         * at the type's maximum, such as 10 for a cow.
         */
        double health = 20;
        Player killer;

        Living(EntityType type, UUID uuid, Location location, String customName) {
            super(type, uuid, location, customName);
        }

        @Override public Player getKiller() { return killer; }
        @Override public double getHealth() { return health; }
        @Override public boolean hasAI()    { return this instanceof Mob; }
    }

    static class MobEntity extends Living implements Mob {
        MobEntity(EntityType type, UUID uuid, Location location, String customName) {
            super(type, uuid, location, customName);
        }
    }

    static class ItemEntity extends StandInEntity implements Item {
        private final ItemStack stack;

        ItemEntity(ItemStack stack, Location location) {
            super(EntityType.ITEM, UUID.randomUUID(), location, null);
            this.stack = stack;
        }

        @Override public ItemStack getItemStack() { return stack; }
    }

    static class Orb extends StandInEntity implements ExperienceOrb {
        Orb(UUID uuid, Location location) { super(EntityType.EXPERIENCE_ORB, uuid, location, null); }
    }

    static class ArrowEntity extends StandInEntity implements Arrow {
        ArrowEntity(UUID uuid, Location location) { super(EntityType.ARROW, uuid, location, null); }
    }

    static class Lightning extends StandInEntity implements LightningStrike {
        Lightning(Location location) { super(EntityType.LIGHTNING_BOLT, UUID.randomUUID(), location, null); }
    }
}
