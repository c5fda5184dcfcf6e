package com.galdalix.v1_21_8_mojmap.village;

import com.galdalix.v1_21_8_mojmap.Config;
import com.galdalix.v1_21_8_mojmap.compat.Compat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;

/**
 * Merkt sich gestorbene erwachsene Dorfbewohner und Eisengolems als Gräber
 * des nächstgelegenen Dorfes, damit der Doktor sie wiederbeleben kann.
 */
public final class Memorial {

    private Memorial() {}

    /**
     * Legt für ein gestorbenes Wesen ein Grab an, sofern die Wiederbelebung
     * aktiviert ist und es auf dem Server gestorben ist.
     */
    public static void record(LivingEntity entity) {
        // Deaths on the client side are ignored. Only a server level records a grave.
        if (!(entity.level() instanceof ServerLevel world)) return;
        if (!Config.get().doctorResurrection) return;
        record(world, entity);
    }

    private static void record(ServerLevel world, LivingEntity entity) {
        Village.Grave grave;
        if (entity instanceof Villager villager) {
            if (villager.isBaby()) return; // Kinder werden nicht vermerkt
            grave = new Village.Grave(entity.blockPosition(), Village.Grave.Kind.VILLAGER,
                    id(Compat.professionKey(villager)), id(Compat.typeKey(villager)),
                    world.getGameTime());
        }
        else if (entity instanceof IronGolem) {
            // Golems have no profession or type, so both ids are stored empty.
            grave = new Village.Grave(entity.blockPosition(), Village.Grave.Kind.GOLEM,
                    "", "", world.getGameTime());
        }
        else return;
        var cfg = Config.get();
        // Lookup never creates a village, so a death outside every known village's radius leaves
        // no grave.
        Village village = VillageRegistry.lookup(world, entity.blockPosition(), cfg.villageRadius);
        if (village == null) return; // kein Dorf in Reichweite
        // Once the grave count passes the configured maximum, the oldest grave is dropped.
        village.setMemory(grave, cfg.doctorMaxGraves);
    }

    private static String id(ResourceKey<?> key) {
        // A missing key is stored as an empty id rather than null.
        return key == null ? "" : key.location().toString();
    }

    /** Beruf zur gespeicherten ID, oder null, wenn sie nicht registriert ist. */
    public static ResourceKey<VillagerProfession> professionKey(String id) {
        ResourceLocation location = ResourceLocation.tryParse(id);
        if (location == null) return null;
        ResourceKey<VillagerProfession> key = ResourceKey.create(Registries.VILLAGER_PROFESSION, location);
        // An id that parses but is not registered still yields null. Callers must handle that,
        // unlike typeKey, which falls back.
        return BuiltInRegistries.VILLAGER_PROFESSION.containsKey(key) ? key : null;
    }

    /** Typ zur gespeicherten ID; unbekannte IDs fallen auf den Standardtyp zurück. */
    public static ResourceKey<VillagerType> typeKey(String id) {
        ResourceLocation location = ResourceLocation.tryParse(id);
        if (location == null) return Compat.defaultVillagerType();
        ResourceKey<VillagerType> key = ResourceKey.create(Registries.VILLAGER_TYPE, location);
        return BuiltInRegistries.VILLAGER_TYPE.containsKey(key) ? key : Compat.defaultVillagerType();
    }

    /**
     * Sucht um {@code around} herum eine Stelle mit zwei ersetzbaren Blöcken
     * über einem festen Block; null, wenn keine gefunden wird.
     */
    public static BlockPos safeSpot(ServerLevel world, BlockPos around) {
        // Each radius scans its whole square, inner cells included. The first hit therefore lies
        // within the smallest square that has one, at most 3 blocks out (7x7 columns).
        for (int radius = 0; radius <= 3; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos pos = around.offset(dx, 0, dz);
                    for (int dy = 0; dy <= 2; dy++) {
                        BlockPos feet = pos.above(dy);
                        // Feet and head blocks must be replaceable. Being a redstone conductor is
                        // the test for a solid floor below.
                        if (world.getBlockState(feet).canBeReplaced()
                                && world.getBlockState(feet.above()).canBeReplaced()
                                && world.getBlockState(feet.below()).isRedstoneConductor(world, feet.below())) {
                            return feet;
                        }
                    }
                }
            }
        }
        return null;
    }
}
