/*
 * Keeps every Village in a static map from dimension key to list, and decides which village a
 * position belongs to. resolve returns the nearest centre within villageRadius; failing that, it
 * looks for a point of interest near the position, reuses a village already near that anchor, or
 * creates one there. lookup only searches and never creates. tickUpkeep drives production for
 * every stored village, and clear empties the whole map.
 */
package com.galdalix.v1_21_11_fabric.village;

import com.galdalix.v1_21_11_fabric.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_4153;
import net.minecraft.class_5321;
import net.minecraft.class_7477;

/**
 * All known villages, per dimension.
 */
public final class VillageRegistry {
    private static final Map<class_5321<class_1937>, List<Village>> VILLAGES = new HashMap<>();

    private VillageRegistry() {}

    /** The village for a dimension-local pos, formed on demand if it has an anchor. */
    public static Village resolve(class_3218 world, class_2338 pos) {
        Config cfg = Config.get();
        // Creates the dimension's list on first use, unlike lookup, which leaves the map
        // untouched.
        List<Village> list = VILLAGES.computeIfAbsent(world.method_27983(), k -> new ArrayList<>());
        double radiusSq = (double) cfg.villageRadius * cfg.villageRadius;

        Village best = null;
        // Starting at radiusSq keeps only centres strictly inside the radius, and the closest of
        // them wins.
        double bestDist = radiusSq;
        for (Village village : list) {
            double d = village.center().method_10262(pos);
            if (d < bestDist) {
                bestDist = d;
                best = village;
            }
        }
        if (best != null) return best;

        // The anchor is a point of interest near pos rather than pos itself, so a new village is
        // centred on it.
        class_2338 anchor = findAnchor(world, pos, (int) cfg.villageRadius);
        if (anchor == null) return null;
        for (Village village : list) {
            // The first village in list order within radius of the anchor is returned, not the
            // nearest, so no second village forms on an anchor that one already covers.
            if (village.center().method_10262(anchor) < radiusSq) return village;
        }
        Village created = new Village(anchor, cfg.villageStartingStock);
        // New villages stay in the list until clear is called.
        list.add(created);
        return created;
    }

    /** Passive stock production for every village. */
    public static void tickUpkeep(long now) {
        Config cfg = Config.get();
        for (List<Village> list : VILLAGES.values()) {
            for (Village village : list) {
                village.produce(now, cfg.villageProduceInterval, cfg.villageProduceAmount, cfg.villageStockCap);
            }
        }
    }

    /**
     * A village only if one already stands here — never forms one on read.
     */
    public static Village lookup(class_3218 world, class_2338 pos, double radius) {
        List<Village> list = VILLAGES.get(world.method_27983());
        if (list == null) return null;
        // Strict bound: a centre at exactly radius is not matched.
        double bestDist = radius * radius;
        Village best = null;
        for (Village village : list) {
            double d = village.center().method_10262(pos);
            if (d < bestDist) {
                bestDist = d;
                best = village;
            }
        }
        return best;
    }

    private static class_2338 findAnchor(class_3218 world, class_2338 pos, int radius) {
        class_4153 poi = world.method_19494();
        // Searches with field_39292 first and only falls back to field_39291 when that finds
        // nothing; both use the same radius and field_18489.
        Optional<class_2338> meeting = poi.method_20006(entry -> entry.method_40225(class_7477.field_39292),
                pos, radius, class_4153.class_4155.field_18489);
        if (meeting.isPresent()) return meeting.get();
        return poi.method_20006(entry -> entry.method_40225(class_7477.field_39291),
                pos, radius, class_4153.class_4155.field_18489).orElse(null);
    }

    public static List<Village> all(class_3218 world) {
        // Returns the live list, or an immutable empty List.of() for a dimension no call has
        // touched yet.
        return VILLAGES.getOrDefault(world.method_27983(), List.of());
    }

    public static int totalVillages() {
        int n = 0;
        for (List<Village> l : VILLAGES.values()) n += l.size();
        return n;
    }

    public static void clear() {
        VILLAGES.clear();
    }
}
