/*
 * Keeps every village in a static map from dimension key to list, shared by all callers and
 * emptied only by clear. resolve returns the nearest village whose centre lies strictly inside
 * villageRadius, and otherwise founds one at a nearby point of interest. lookup runs the same
 * nearest search without ever creating anything. tickUpkeep walks every list so each village can
 * produce stock.
 */
package com.galdalix.village;

import com.galdalix.Config;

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
 * The one global place villages live, kept per dimension.
 */
public final class VillageRegistry {
    private VillageRegistry() {
    }

    private static final Map<class_5321<class_1937>, List<Village>> VILLAGES = new HashMap<>();

    /**
     * The nearest village within the configured radius, or one created at a nearby
     * point of interest; null when no such point is found.
     */
    public static Village resolve(class_3218 level, class_2338 pos) {
        Config cfg = Config.get();
        // computeIfAbsent means that even a resolve ending in null leaves an empty list for this
        // dimension.
        List<Village> list = VILLAGES.computeIfAbsent(level.method_27983(), k -> new ArrayList<>());
        // Distances are compared squared; a radius of 48 gives a limit of 2304, and the strict
        // comparison excludes a centre lying exactly on the edge.
        double radiusSq = cfg.villageRadius * cfg.villageRadius;
        Village best = null;
        double bestDist = radiusSq;
        for (Village v : list) {
            double d = v.center().method_10262(pos);
            if (d < bestDist) {
                bestDist = d;
                best = v;
            }
        }
        if (best != null) return best;
        class_2338 anchor = findAnchor(level, pos, (int) cfg.villageRadius);
        if (anchor == null) return null;
        // A village whose centre is within the radius of the anchor is reused, so two centres are
        // not founded close together even when pos itself was outside both.
        for (Village v : list) {
            if (v.center().method_10262(anchor) < radiusSq) return v;
        }
        Village created = new Village(anchor, cfg.villageStartingStock);
        list.add(created);
        return created;
    }

    /** Lets every village produce its periodic stock. */
    public static void tickUpkeep(long now) {
        Config cfg = Config.get();
        for (List<Village> list : VILLAGES.values()) {
            for (Village v : list) {
                v.produce(now, cfg.villageProduceInterval, cfg.villageProduceAmount, cfg.villageStockCap);
            }
        }
    }

    /** Read-only lookup: nearest village within {@code radius}, no creation. */
    public static Village lookup(class_3218 level, class_2338 pos, double radius) {
        // get rather than computeIfAbsent keeps this read-only path from adding a map entry.
        List<Village> list = VILLAGES.get(level.method_27983());
        if (list == null) return null;
        double bestDist = radius * radius;
        Village best = null;
        for (Village v : list) {
            double d = v.center().method_10262(pos);
            if (d < bestDist) {
                bestDist = d;
                best = v;
            }
        }
        return best;
    }

    private static class_2338 findAnchor(class_3218 level, class_2338 pos, int radius) {
        class_4153 poi = level.method_19494();
        // Points matching field_39292 are tried first, and field_39291 only when none is found;
        // both searches share the centre, radius and occupancy filter.
        Optional<class_2338> meeting = poi.method_20006(
                e -> e.method_40225(class_7477.field_39292), pos, radius,
                class_4153.class_4155.field_18489);
        if (meeting.isPresent()) return meeting.get();
        return poi.method_20006(
                e -> e.method_40225(class_7477.field_39291), pos, radius,
                class_4153.class_4155.field_18489).orElse(null);
    }

    public static List<Village> all(class_3218 level) {
        // Returns the stored list itself, so a caller sees later additions; the empty fallback is
        // an unmodifiable List.of().
        return VILLAGES.getOrDefault(level.method_27983(), List.of());
    }

    public static int totalVillages() {
        int n = 0;
        for (List<Village> l : VILLAGES.values()) n += l.size();
        return n;
    }

    /**
     * Drops every village with its graves, stock and census, so the next resolve has to found
     * villages again from points of interest.
     */
    public static void clear() {
        VILLAGES.clear();
    }
}
