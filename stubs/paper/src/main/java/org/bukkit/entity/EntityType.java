// Stand-in for the Paper API, which no registry serves: a selection of the entity types.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ZOMBIE, SKELETON, CREEPER, SPIDER, ENDERMAN, PIG, COW, SHEEP, CHICKEN, WOLF, CAT, HORSE,
    VILLAGER, IRON_GOLEM, ARMOR_STAND, ITEM, EXPERIENCE_ORB, ARROW, LIGHTNING_BOLT, TNT
}
