// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.npc.villager.Villager;

/** The entity type constants by name (the same objects as on EntityType). */
public final class EntityTypes {
    public static final EntityType<Villager> VILLAGER = EntityType.VILLAGER;
    public static final EntityType<IronGolem> IRON_GOLEM = EntityType.IRON_GOLEM;

    private EntityTypes() {
    }
}
