/*
 * Turns villager and golem deaths into graves stored in an existing nearby village, and turns the
 * stored id strings back into registry keys later. record is the entry point: the public overload
 * filters by world type and the doctorResurrection setting, and the private one builds a Grave and
 * hands it to Village.setMemory with the configured cap. professionKey and typeKey read back the
 * strings that id wrote. safeSpot searches near a block for a position with room to spawn.
 */
package com.galdalix.v1_21_11_fabric.village;

import com.galdalix.v1_21_11_fabric.Config;
import com.galdalix.v1_21_11_fabric.compat.Compat;

import net.minecraft.class_1309;
import net.minecraft.class_1439;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3852;
import net.minecraft.class_3854;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/** Records deaths as graves and reconstructs data for resurrected villagers. */
public final class Memorial {
    private Memorial() {}

    /** Record a death on the server, if resurrection is enabled. */
    public static void record(class_1309 entity) {
        // Only continues when method_73183 yields a class_3218; any other result records nothing.
        if (!(entity.method_73183() instanceof class_3218 world)) return;
        if (!Config.get().doctorResurrection) return;
        record(world, entity);
    }

    private static void record(class_3218 world, class_1309 entity) {
        Village.Grave grave;
        if (entity instanceof class_1646 villager) {
            // Villagers for which method_6109 is true leave no grave.
            if (villager.method_6109()) return;
            grave = new Village.Grave(entity.method_24515(), Village.Grave.Kind.VILLAGER,
                    id(Compat.professionKey(villager)), id(Compat.typeKey(villager)), world.method_75260());
        } else if (entity instanceof class_1439) {
            // Golems have no profession or type, so both ids are stored as empty strings.
            grave = new Village.Grave(entity.method_24515(), Village.Grave.Kind.GOLEM, "", "", world.method_75260());
        } else {
            return;
        }
        Config cfg = Config.get();
        // Uses lookup rather than resolve, so a death outside every existing village is dropped
        // and never forms a new village.
        Village village = VillageRegistry.lookup(world, entity.method_24515(), cfg.villageRadius);
        if (village == null) return;
        // setMemory evicts the oldest graves beyond doctorMaxGraves.
        village.setMemory(grave, cfg.doctorMaxGraves);
    }

    private static String id(class_5321<?> key) {
        // A null key is stored as an empty string.
        return key == null ? "" : key.method_29177().toString();
    }

    /** Rebuild the profession key from a stored id <b>without inventing one</b>: ids that no
     *  longer resolve yield {@code null} rather than a fabricated key. */
    public static class_5321<class_3852> professionKey(String id) {
        class_2960 identifier = class_2960.method_12829(id);
        if (identifier == null) return null;
        class_5321<class_3852> key = class_5321.method_29179(class_7924.field_41234, identifier);
        // A key is built for any well-formed id, so this registry check decides; unlike typeKey
        // there is no fallback.
        return class_7923.field_41195.method_35842(key) ? key : null;
    }

    public static class_5321<class_3854> typeKey(String id) {
        class_2960 identifier = class_2960.method_12829(id);
        // Both failure paths here fall back to Compat.defaultVillagerType(), so a bad stored type
        // id never yields null.
        if (identifier == null) return Compat.defaultVillagerType();
        class_5321<class_3854> key = class_5321.method_29179(class_7924.field_41235, identifier);
        return class_7923.field_41194.method_35842(key) ? key : Compat.defaultVillagerType();
    }

    /** A spawn point that has room: replaceable blocks at feet and head, solid under it. */
    public static class_2338 safeSpot(class_3218 world, class_2338 around) {
        // Each radius scans its full square, so inner columns are checked again: radius 0 tests
        // only around itself, radius 1 the 3x3 around it, and radius 3 a 7x7 area.
        for (int radius = 0; radius <= 3; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    class_2338 pos = around.method_10069(dx, 0, dz);
                    // Each column is tried at its own height and up to two blocks above, lowest
                    // first, and the first match is returned.
                    for (int dy = 0; dy <= 2; dy++) {
                        class_2338 candidate = pos.method_10086(dy);
                        if (world.method_8320(candidate).method_45474()
                                && world.method_8320(candidate.method_10084()).method_45474()
                                && world.method_8320(candidate.method_10074())
                                .method_26212(world, candidate.method_10074())) {
                            return candidate;
                        }
                    }
                }
            }
        }
        // Null when no column within radius 3 passes, so callers must handle no spot.
        return null;
    }
}
