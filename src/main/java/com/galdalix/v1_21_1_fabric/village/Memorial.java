package com.galdalix.v1_21_1_fabric.village;

import com.galdalix.v1_21_1_fabric.Config;
import com.galdalix.v1_21_1_fabric.compat.Compat;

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
 * Death recording for the Doctor's memory. Stateless: a villager/golem dying inside a
 * known village is filed as a {@link Village.Grave} (kind, position, profession/type
 * identity, tick) on that village's memory queue.
 */
public final class Memorial {
    private Memorial() {}

    public static void record(class_1309 entity) {
        // Returns unless the entity's world is a class_3218. The config flag is only read after
        // that check.
        if (!(entity.method_37908() instanceof class_3218 world)) return;
        if (!Config.get().doctorResurrection) return;
        record(world, entity);
    }

    /**
     * Villager graves carry profession and type ids, and golem graves carry empty ids. Deaths
     * outside any known village are dropped, and no village is ever created here.
     */
    private static void record(class_3218 world, class_1309 entity) {
        Village.Grave grave;
        if (entity instanceof class_1646 villager) {
            // Children are not remembered.
            if (villager.method_6109()) return;
            grave = new Village.Grave(entity.method_24515(), Village.Grave.Kind.VILLAGER,
                    id(Compat.professionKey(villager)), id(Compat.typeKey(villager)),
                    world.method_8510());
        } else if (entity instanceof class_1439) {
            grave = new Village.Grave(entity.method_24515(), Village.Grave.Kind.GOLEM,
                    "", "", world.method_8510());
        } else {
            return; // not a resident
        }
        Config cfg = Config.get();
        Village village = VillageRegistry.lookup(world, entity.method_24515(), cfg.villageRadius);
        if (village == null) return;
        village.setMemory(grave, cfg.doctorMaxGraves);
    }

    /**
     * A null key becomes an empty string, so a Grave never holds null ids.
     */
    private static String id(class_5321<?> key) {
        return key == null ? "" : key.method_29177().toString();
    }

    /** Registry lookup for restore-time rebuild; null when the id is invalid or unregistered. */
    public static class_5321<class_3852> professionKey(String id) {
        // An unparseable or unregistered id yields null here. typeKey below falls back to the
        // default type instead, so only this result needs a null check.
        class_2960 identifier = class_2960.method_12829(id);
        if (identifier == null) return null;
        var key = class_5321.method_29179(class_7924.field_41234, identifier);
        return class_7923.field_41195.method_35842(key) ? key : null;
    }

    /** Registry lookup for restore-time rebuild; the default type when the id is invalid or unregistered. */
    public static class_5321<class_3854> typeKey(String id) {
        class_2960 identifier = class_2960.method_12829(id);
        if (identifier == null) return Compat.defaultVillagerType();
        var key = class_5321.method_29179(class_7924.field_41235, identifier);
        return class_7923.field_41194.method_35842(key) ? key : Compat.defaultVillagerType();
    }

    /** A standable, column-clear 1x2 spot near {@code around}, or null. */
    public static class_2338 safeSpot(class_3218 world, class_2338 around) {
        for (int radius = 0; radius <= 3; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    class_2338 pos = around.method_10069(dx, 0, dz);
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
        return null;
    }
}
