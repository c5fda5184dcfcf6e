package com.galdalix.v1_21_8_fabric.village;

import com.galdalix.v1_21_8_fabric.Config;
import com.galdalix.v1_21_8_fabric.compat.Compat;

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

/**
 * The doctor's grim craft: every adult villager or golem that falls while
 * the resurrection option is on leaves a grave — where it died, and what it
 * was. The Memorial writes the {@link Village.Grave} list and resolves the
 * remembered ids back into registry keys.
 */
public final class Memorial {

    private Memorial() {
    }

    /** Records a grave for a fallen villager or golem near a known village. */
    public static void record(class_1309 entity) {
        // Only entities in a class_3218 world leave graves; the pattern also binds the world used
        // for the tick and the village lookup.
        if (!(entity.method_37908() instanceof class_3218 world)) return;
        if (!Config.get().doctorResurrection) return;

        Village.Grave grave;
        if (entity instanceof class_1646 villager) {
            // Babies leave no grave.
            if (villager.method_6109()) return;
            grave = new Village.Grave(entity.method_24515(),
                    Village.Grave.Kind.VILLAGER,
                    id(Compat.professionKey(villager)),
                    id(Compat.typeKey(villager)), world.method_8510());
        } else if ((Object) entity instanceof class_1439) {
            // A golem has no profession or type; the kind is its identity.
            grave = new Village.Grave(entity.method_24515(),
                    Village.Grave.Kind.GOLEM, "", "", world.method_8510());
        } else {
            return;
        }

        // lookup never founds a village, so a death outside every known village leaves no grave at
        // all.
        Config cfg = Config.get();
        Village village = VillageRegistry.lookup(world, entity.method_24515(), cfg.villageRadius);
        if (village == null) return;   // no village knows about this grave
        village.setMemory(grave, cfg.doctorMaxGraves);
    }

    private static String id(class_5321<?> key) {
        // A null key is recorded as an empty id so the grave record never holds null.
        return key == null ? "" : key.method_29177().toString();
    }

    /** A remembered profession id, {@code null} when the id no longer resolves. */
    public static class_5321<class_3852> professionKey(String id) {
        class_2960 identifier = class_2960.method_12829(id);
        if (identifier == null) return null;
        class_5321<class_3852> key = class_5321.method_29179(class_7924.field_41234, identifier);
        // An id that parses but is no longer registered gives null, so callers must handle null.
        return class_7923.field_41195.method_35842(key) ? key : null;
    }

    /** A remembered type id, the default villager type when unknown. */
    public static class_5321<class_3854> typeKey(String id) {
        class_2960 identifier = class_2960.method_12829(id);
        if (identifier == null) return Compat.defaultVillagerType();
        class_5321<class_3854> key = class_5321.method_29179(class_7924.field_41235, identifier);
        // Unlike professions, an unparsable or unregistered type falls back to the default type
        // rather than null.
        return class_7923.field_41194.method_35842(key) ? key : Compat.defaultVillagerType();
    }

    /**
     * A standing spot near the grave: prefers the exact grave column.
     * {@code null} when nowhere near it is standable (lava lake, cliff).
     */
    public static class_2338 safeSpot(class_3218 world, class_2338 around) {
        // Radius 0 checks the grave column itself first. Each larger radius scans its whole
        // square, so inner columns are checked again, but the first hit still comes from the
        // smallest radius.
        for (int radius = 0; radius <= 3; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    class_2338 pos = around.method_10069(dx, 0, dz);
                    for (int dy = 0; dy <= 2; dy++) {
                        class_2338 candidate = pos.method_10086(dy);
                        // The candidate and the block above must both pass method_45474, and the
                        // block beneath must pass method_26212.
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
        // Reached only after all 49 columns of the 7x7 square, at three heights each, fail.
        return null;
    }
}
