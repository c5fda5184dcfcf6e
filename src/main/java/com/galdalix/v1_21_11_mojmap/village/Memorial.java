/*
 * Turns the death of an adult Villager or an Iron Golem into a Village.Grave and stores it in the
 * nearest known village, only on a server level and only when doctorResurrection is enabled. A
 * grave keeps the block position, the kind, the profession and type ids as strings, and the game
 * time. professionKey and typeKey turn those stored strings back into registry keys. safeSpot
 * searches near a position for a place where something can stand.
 */
package com.galdalix.v1_21_11_mojmap.village;

import com.galdalix.v1_21_11_mojmap.Config;
import com.galdalix.v1_21_11_mojmap.compat.Compat;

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
 * Keeps weak memories of fallen Villagers and Golems in the village records
 * held by {@link VillageRegistry}. Entity references are never stored.
 */
public final class Memorial {
    private Memorial() {
    }

    /** Records a grave when a Villager or Iron Golem dies. */
    public static void record(LivingEntity entity) {
        // Deaths on the client are ignored; village records and game time are read only from a
        // ServerLevel.
        if (!(entity.level() instanceof ServerLevel world)) {
            return;
        }
        if (!Config.get().doctorResurrection) {
            return;
        }
        Village.Grave grave;
        if (entity instanceof Villager villager) {
            // Baby Villagers leave no grave.
            if (villager.isBaby()) {
                return;
            }
            grave = new Village.Grave(entity.blockPosition(), Village.Grave.Kind.VILLAGER,
                    id(Compat.professionKey(villager)), id(Compat.typeKey(villager)),
                    world.getGameTime());
        } else if (entity instanceof IronGolem) {
            // Golems have no profession or type, so both ids are stored as empty strings.
            grave = new Village.Grave(entity.blockPosition(), Village.Grave.Kind.GOLEM, "", "",
                    world.getGameTime());
        } else {
            return;
        }
        Config cfg = Config.get();
        // lookup never creates a village, so a death outside every known village's radius is not
        // remembered.
        Village village = VillageRegistry.lookup(world, entity.blockPosition(), cfg.villageRadius);
        if (village == null) {
            return;
        }
        // setMemory appends the grave, then drops the oldest ones until at most doctorMaxGraves
        // remain.
        village.setMemory(grave, cfg.doctorMaxGraves);
    }

    private static String id(ResourceKey<?> key) {
        return key == null ? "" : key.identifier().toString();
    }

    /** Rebuilds a profession key from its stored id, or null when unknown. */
    public static ResourceKey<VillagerProfession> professionKey(String id) {
        Identifier identifier = Identifier.tryParse(id);
        if (identifier == null) {
            return null;
        }
        ResourceKey<VillagerProfession> key =
                ResourceKey.create(Registries.VILLAGER_PROFESSION, identifier);
        // An id that parses but is not registered gives null, whereas typeKey falls back to the
        // default type instead.
        return BuiltInRegistries.VILLAGER_PROFESSION.containsKey(key) ? key : null;
    }

    /** Rebuilds a type key, falling back to the default villager type. */
    public static ResourceKey<VillagerType> typeKey(String id) {
        Identifier identifier = Identifier.tryParse(id);
        if (identifier == null) {
            return Compat.defaultVillagerType();
        }
        ResourceKey<VillagerType> key =
                ResourceKey.create(Registries.VILLAGER_TYPE, identifier);
        return BuiltInRegistries.VILLAGER_TYPE.containsKey(key)
                ? key
                : Compat.defaultVillagerType();
    }

    /** A safe standing spot near a position, or null when none is found close by. */
    public static BlockPos safeSpot(ServerLevel world,
                                    BlockPos around) {
        // Each pass scans the full square of side 2*radius+1, so radius 0 checks only the column
        // at around and radius 3 checks a 7x7 area, nearer columns first.
        for (int radius = 0; radius <= 3; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos pos = around.offset(dx, 0, dz);
                    // Each column is tried from the height of around up to two blocks above it.
                    for (int dy = 0; dy <= 2; dy++) {
                        BlockPos candidate = pos.above(dy);
                        // A candidate needs replaceable blocks at feet and head height and a block
                        // below that conducts redstone.
                        if (world.getBlockState(candidate).canBeReplaced()
                                && world.getBlockState(candidate.above()).canBeReplaced()
                                && world.getBlockState(candidate.below())
                                    .isRedstoneConductor(world, candidate.below())) {
                            return candidate;
                        }
                    }
                }
            }
        }
        // Reached when nothing qualifies within three blocks sideways and two blocks up.
        return null;
    }
}
