package com.galdalix.v1_21_1_fabric.village;

import com.galdalix.v1_21_1_fabric.Config;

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
 * Village resolution: on-demand, POI-driven. Every villager within the village radius
 * of a village's center shares that same Village, and with it one pooled stockpile.
 * The registry is in-memory only, kept per dimension.
 */
public final class VillageRegistry {
    /**
     * Lists are only ever appended to. Villages leave memory only through clear().
     */
    private static final Map<class_5321<class_1937>, List<Village>> VILLAGES = new HashMap<>();

    private VillageRegistry() {}

    /**
     * Resolve the village owning {@code pos}, creating a Village when none is near.
     * Creation requires an anchor POI near {@code pos} — villagers running around
     * without one do not count.
     *
     * @return the village, or null when the area is not one (yet)
     */
    public static Village resolve(class_3218 world, class_2338 pos) {
        Config cfg = Config.get();
        // Creates the dimension's list even when no village is found.
        List<Village> list = VILLAGES.computeIfAbsent(world.method_27983(), k -> new ArrayList<>());
        double radiusSq = cfg.villageRadius * cfg.villageRadius;
        Village best = null;
        // Only centers strictly inside the radius match. The nearest wins, and ties keep the
        // earlier village.
        double bestDist = radiusSq;
        for (Village village : list) {
            double d = village.center().method_10262(pos);
            if (d < bestDist) {
                bestDist = d;
                best = village;
            }
        }
        if (best != null) {
            return best;
        }
        // The anchor search uses the radius truncated to int, e.g. 48.7 searches 48.
        class_2338 anchor = findAnchor(world, pos, (int) cfg.villageRadius);
        if (anchor == null) {
            return null;
        }
        // An existing village near the anchor owns it, even if it was out of range of pos.
        for (Village village : list) {
            if (village.center().method_10262(anchor) < radiusSq) {
                return village;
            }
        }
        // The new village centers on the anchor, not on pos.
        Village created = new Village(anchor, cfg.villageStartingStock);
        list.add(created);
        return created;
    }

    /** Passive production for every known village; throttled inside produce. */
    public static void tickUpkeep(long now) {
        Config cfg = Config.get();
        for (List<Village> list : VILLAGES.values()) {
            for (Village village : list) {
                village.produce(now, cfg.villageProduceInterval, cfg.villageProduceAmount, cfg.villageStockCap);
            }
        }
    }

    /** The nearest village within {@code radius}, or null. Never creates one. */
    public static Village lookup(class_3218 world, class_2338 pos, double radius) {
        // Unlike resolve, this never creates a dimension list.
        List<Village> list = VILLAGES.get(world.method_27983());
        if (list == null) return null;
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

    /** Anchor: nearest POI of the preferred type, else of the fallback type, or null. */
    private static class_2338 findAnchor(class_3218 world, class_2338 pos, int radius) {
        class_4153 poi = world.method_19494();
        // The preferred type is searched across the full radius first, so a distant preferred POI
        // beats a nearer fallback.
        Optional<class_2338> meeting = poi.method_20006(
                entry -> entry.method_40225(class_7477.field_39292), pos, radius,
                class_4153.class_4155.field_18489);
        if (meeting.isPresent()) {
            return meeting.get();
        }
        return poi.method_20006(
                entry -> entry.method_40225(class_7477.field_39291), pos, radius,
                class_4153.class_4155.field_18489).orElse(null);
    }

    public static List<Village> all(class_3218 world) {
        // An unknown dimension gets an immutable empty list. Otherwise the live registry list is
        // returned.
        return VILLAGES.getOrDefault(world.method_27983(), List.of());
    }

    public static int totalVillages() {
        int n = 0;
        for (List<Village> l : VILLAGES.values()) n += l.size();
        return n;
    }

    /** Drop all memory. */
    public static void clear() {
        VILLAGES.clear();
    }
}
