/*
 * Turns a death into a Village.Grave kept on the nearest known village, and turns a grave's stored
 * ids and position back into registry entries and a place to stand. Recording needs a class_3218
 * world and the doctorResurrection setting to be on. Only adult class_1646 entities and class_1439
 * entities are kept. A death with no registered village within villageRadius is dropped.
 * profession and type never return null because they fall back to a fixed default entry. safeSpot
 * searches outward from the given position ring by ring.
 */
package com.galdalix.village;

import com.galdalix.Config;

import net.minecraft.class_1309;
import net.minecraft.class_1439;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3850;
import net.minecraft.class_3852;
import net.minecraft.class_3854;
import net.minecraft.class_6880;
import net.minecraft.class_7923;

/** Snapshots the freshly-dead so the Doctor can resurrect them. */
public final class Memorial {
    private Memorial() {
    }

    public static void record(class_1309 dying) {
        // The pattern binds world only when the entity's level is a class_3218; otherwise, or with
        // resurrection turned off, nothing is recorded.
        if (!(dying.method_73183() instanceof class_3218 world) || !Config.get().doctorResurrection) return;
        record(world, dying);
    }

    private static void record(class_3218 world, class_1309 dying) {
        Village.Grave grave;
        if (dying instanceof class_1646 vi) {
            if (vi.method_6109()) return; // babies are not remembered
            class_3850 data = vi.method_7231();
            // Profession and type are stored as id strings, with the first filling professionId
            // and the second typeId; an entry without a registry key is written as an empty string
            // by id.
            grave = new Village.Grave(dying.method_24515(), Village.Grave.Kind.VILLAGER,
                    id(data.comp_3521().method_40230().map(k -> k.method_29177()).orElse(null)),
                    id(data.comp_3520().method_40230().map(k -> k.method_29177()).orElse(null)),
                    world.method_75260());
        } else if (dying instanceof class_1439) {
            grave = new Village.Grave(dying.method_24515(), Village.Grave.Kind.GOLEM, "", "", world.method_75260());
        } else {
            return;
        }
        Config cfg = Config.get();
        // This uses lookup rather than resolve, so a death never founds a new village.
        Village village = VillageRegistry.lookup(world, dying.method_24515(), cfg.villageRadius);
        if (village == null) return;
        // setMemory appends the grave, then drops from the front while the list exceeds
        // doctorMaxGraves; with a cap of 3, a fourth death removes the earliest one recorded.
        village.setMemory(grave, cfg.doctorMaxGraves);
    }

    private static String id(class_2960 identifier) {
        return identifier == null ? "" : identifier.toString();
    }

    /** The registry entry for a recorded profession/type id, falling back to a
     *  default entry when the id is malformed or unknown. */
    public static class_6880<class_3852> profession(String id) {
        // A null parse result goes straight to the default, and a parsed id with no registry entry
        // reaches the same default through orElse.
        class_2960 identifier = class_2960.method_12829(id);
        class_6880<class_3852> none = class_7923.field_41195.method_46747(class_3852.field_17051);
        if (identifier == null) return none;
        // The identity map only widens the holder to class_6880 so that orElse can accept the
        // default entry.
        return class_7923.field_41195.method_10223(identifier).<class_6880<class_3852>>map(holder -> holder).orElse(none);
    }

    public static class_6880<class_3854> type(String id) {
        class_2960 identifier = class_2960.method_12829(id);
        class_6880<class_3854> fallback = class_7923.field_41194.method_46747(class_3854.field_17073);
        if (identifier == null) return fallback;
        return class_7923.field_41194.method_10223(identifier).<class_6880<class_3854>>map(holder -> holder).orElse(fallback);
    }

    /** A clear pair of blocks above a solid one, within three blocks sideways and
     *  two blocks up of {@code around}, or null. */
    public static class_2338 safeSpot(class_3218 world, class_2338 around) {
        // r runs from 0 to 3, so the centre column is tried first; each wider square also rescans
        // its inner columns, which have already failed.
        for (int r = 0; r <= 3; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    class_2338 pos = around.method_10069(dx, 0, dz);
                    // Heights are tried from the bottom up, so within a column the lowest fitting
                    // spot wins.
                    for (int dy = 0; dy <= 2; dy++) {
                        class_2338 p = pos.method_10086(dy);
                        if (world.method_8320(p).method_45474()
                                && world.method_8320(p.method_10084()).method_45474()
                                && world.method_8320(p.method_10074()).method_26212(world, p.method_10074())) {
                            return p;
                        }
                    }
                }
            }
        }
        // This is reached only when all 7 × 7 columns × 3 heights, 147 candidates in total, fail.
        return null;
    }
}
