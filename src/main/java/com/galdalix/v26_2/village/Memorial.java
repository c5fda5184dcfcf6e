package com.galdalix.v26_2.village;

import com.galdalix.v26_2.Config;
import com.galdalix.v26_2.compat.Compat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.villager.VillagerType;

/**
 * The act of remembering.
 *
 * <p>What a Doctor can bring back depends on what we wrote down before they died: profession and
 * type, and nothing else (see {@link Village.Grave}).
 */
public final class Memorial {
    private Memorial() {
    }

    /**
     * Remember the dead. Only adult villagers and iron golems are recorded, and only when
     * resurrection is enabled.
     */
    public static void record(LivingEntity entity) {
        // Deaths seen on the client side are never recorded.
        if (!(entity.level() instanceof ServerLevel world)) return;
        Config cfg = Config.get();
        if (!cfg.doctorResurrection) return;
        record(world, entity);
    }

    private static void record(ServerLevel world, LivingEntity entity) {
        Village.Grave grave;
        if (entity instanceof Villager villager) {
            if (villager.isBaby()) return; // babies are not remembered
            grave = new Village.Grave(
                entity.blockPosition(),
                Village.Grave.Kind.VILLAGER,
                id(Compat.professionKey(villager)),
                id(Compat.typeKey(villager)),
                world.getGameTime());
        } else if (entity instanceof IronGolem) {
            // Golems carry no profession or type, so both ids are stored as empty strings.
            grave = new Village.Grave(entity.blockPosition(), Village.Grave.Kind.GOLEM, "", "", world.getGameTime());
        } else {
            return;
        }
        Config cfg = Config.get();
        // A lookup never creates a village, so a death outside every known village's radius leaves
        // no grave.
        Village village = VillageRegistry.lookup(world, entity.blockPosition(), cfg.villageRadius);
        if (village == null) return;
        // Once the village holds more than doctorMaxGraves, the oldest graves are dropped.
        village.setMemory(grave, cfg.doctorMaxGraves);
    }

    private static String id(ResourceKey<?> key) {
        // A missing key is stored as an empty string rather than null.
        return key == null ? "" : key.identifier().toString();
    }

    /**
     * Returns null when the id does not parse or names no registered profession.
     */
    public static ResourceKey<VillagerProfession> professionKey(String id) {
        Identifier identifier = Identifier.tryParse(id);
        if (identifier == null) return null;
        ResourceKey<VillagerProfession> key = ResourceKey.create(Registries.VILLAGER_PROFESSION, identifier);
        return BuiltInRegistries.VILLAGER_PROFESSION.containsKey(key) ? key : null;
    }

    /**
     * Unlike professionKey, this never returns null for a bad id; it falls back to the default
     * type instead.
     */
    public static ResourceKey<VillagerType> typeKey(String id) {
        Identifier identifier = Identifier.tryParse(id);
        if (identifier == null) return Compat.defaultVillagerType();
        ResourceKey<VillagerType> key = ResourceKey.create(Registries.VILLAGER_TYPE, identifier);
        return BuiltInRegistries.VILLAGER_TYPE.containsKey(key) ? key : Compat.defaultVillagerType();
    }

    /**
     * A spot near {@code around} where something two blocks tall can stand.
     *
     * <p>Searches outward up to three blocks sideways and two blocks up for a replaceable block
     * with a replaceable block above it and a solid block below it; null if none is found.
     */
    public static BlockPos safeSpot(ServerLevel world, BlockPos around) {
        // Each pass covers the whole square of that radius, so the first match lies within the
        // smallest radius that has one.
        for (int radius = 0; radius <= 3; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos pos = around.offset(dx, 0, dz);
                    // Within a column, the lowest height is tried first, up to two blocks above
                    // the starting level.
                    for (int dy = 0; dy <= 2; dy++) {
                        BlockPos candidate = pos.above(dy);
                        if (world.getBlockState(candidate).canBeReplaced()
                            && world.getBlockState(candidate.above()).canBeReplaced()
                            && world.getBlockState(candidate.below()).isRedstoneConductor(world, candidate.below())) {
                            return candidate;
                        }
                    }
                }
            }
        }
        return null;
    }
}
