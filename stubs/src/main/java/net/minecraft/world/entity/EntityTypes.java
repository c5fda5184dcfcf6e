// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;

/** The entity type constants by name (the same objects as on EntityType). */
public final class EntityTypes {
    public static final EntityType<Villager> VILLAGER = EntityType.VILLAGER;
    public static final EntityType<IronGolem> IRON_GOLEM = EntityType.IRON_GOLEM;
    public static final EntityType<Cow> COW = EntityType.COW;
    public static final EntityType<Pig> PIG = EntityType.PIG;
    public static final EntityType<Sheep> SHEEP = EntityType.SHEEP;
    public static final EntityType<Chicken> CHICKEN = EntityType.CHICKEN;
    public static final EntityType<Horse> HORSE = EntityType.HORSE;
    public static final EntityType<Zombie> ZOMBIE = EntityType.ZOMBIE;
    public static final EntityType<Creeper> CREEPER = EntityType.CREEPER;

    private EntityTypes() {
    }
}
