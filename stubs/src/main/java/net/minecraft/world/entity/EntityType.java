// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** An entity type: factory, size and eye height. The constants fill BuiltInRegistries.ENTITY_TYPE. */
public class EntityType<T extends Entity> {
    /** Builds a new entity of the type, bound to the level (not added to it). */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static final EntityType<Villager> VILLAGER = register("villager", Villager::new, 0.6F, 1.95F, 1.62F);
    public static final EntityType<IronGolem> IRON_GOLEM = register("iron_golem", IronGolem::new, 1.4F, 2.7F, 2.295F);
    public static final EntityType<Cow> COW = register("cow", Cow::new, 0.9F, 1.4F, 1.3F);
    public static final EntityType<Sheep> SHEEP = register("sheep", Sheep::new, 0.9F, 1.3F, 1.235F);
    public static final EntityType<Chicken> CHICKEN = register("chicken", Chicken::new, 0.4F, 0.7F, 0.644F);
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Zombie::new, 0.6F, 1.95F, 1.74F);
    public static final EntityType<Creeper> CREEPER = register("creeper", Creeper::new, 0.6F, 1.7F, 1.445F);
    /** Players are not built through the type (create returns null); use new ServerPlayer(level). */
    public static final EntityType<Player> PLAYER = register("player", null, 0.6F, 1.8F, 1.62F);

    private final EntityFactory<T> factory;
    private final String name;
    private final float width;
    private final float height;
    private final float eyeHeight;

    public EntityType(String name, EntityFactory<T> factory, float width, float height, float eyeHeight) {
        this.name = name;
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityFactory<T> factory,
                                                             float width, float height, float eyeHeight) {
        EntityType<T> type = new EntityType<>(name, factory, width, height, eyeHeight);
        Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(name), type);
        return type;
    }

    /** A new entity bound to the level, NOT yet added (the caller calls addFreshEntity); null if none can be built. */
    public T create(Level level, EntitySpawnReason reason) {
        return factory == null ? null : factory.create(this, level);
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    public String getDescriptionId() {
        return "entity.minecraft." + name;
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }

    public float eyeHeight() {
        return eyeHeight;
    }

    @Override
    public String toString() {
        return "EntityType[" + name + "]";
    }
}
