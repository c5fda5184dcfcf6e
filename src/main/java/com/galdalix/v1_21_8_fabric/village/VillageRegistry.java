package com.galdalix.v1_21_8_fabric.village;

import com.galdalix.v1_21_8_fabric.Config;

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
 * The known villages, per dimension. A village is founded at a nearby
 * point of interest the first time a position outside every known village
 * is resolved; nothing here is persisted.
 */
public final class VillageRegistry {

    /**
     * Keyed by dimension; entries live until clear() runs.
     */
    private static final Map<class_5321<class_1937>, List<Village>> VILLAGES = new HashMap<>();

    private VillageRegistry() {
    }

    /** Resolve or found the village for a position: nearest existing wins. */
    public static Village resolve(class_3218 world, class_2338 pos) {
        Config cfg = Config.get();
        List<Village> list = VILLAGES.computeIfAbsent(world.method_27983(), k -> new ArrayList<>());
        // Squared radius used as an exclusive bound, so a village exactly at the radius does not
        // match.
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

        // The cast truncates the radius, e.g. 48.9 becomes 48.
        class_2338 anchor = findAnchor(world, pos, (int) cfg.villageRadius);
        // With no point of interest in range nothing is founded and the caller gets null.
        if (anchor == null) return null;
        // The anchor can sit inside an existing village even when pos did not; that village is
        // reused so two villages never share an anchor area.
        for (Village v : list) {
            if (v.center().method_10262(anchor) < radiusSq) return v;
        }
        Village created = new Village(anchor, cfg.villageStartingStock);
        list.add(created);
        return created;
    }

    /** Stock production for every known village in every dimension. */
    public static void tickUpkeep(long now) {
        Config cfg = Config.get();
        for (List<Village> list : VILLAGES.values()) {
            for (Village v : list) {
                v.produce(now, cfg.villageProduceInterval,
                        cfg.villageProduceAmount, cfg.villageStockCap);
            }
        }
    }

    /** Pure lookup: the village around {@code pos}, or {@code null} if none. */
    public static Village lookup(class_3218 world, class_2338 pos, double radius) {
        // Unlike resolve, an unseen dimension is not added to the map.
        List<Village> list = VILLAGES.get(world.method_27983());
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

    /** The nearest meeting point, else the nearest point of the fallback type. */
    private static class_2338 findAnchor(class_3218 world, class_2338 pos, int radius) {
        class_4153 poi = world.method_19494();
        Optional<class_2338> meeting = poi.method_20006(
                entry -> entry.method_40225(class_7477.field_39292), pos, radius, class_4153.class_4155.field_18489);
        // The fallback type is searched only when no meeting point lies in range.
        if (meeting.isPresent()) return meeting.get();
        return poi.method_20006(
                entry -> entry.method_40225(class_7477.field_39291), pos, radius, class_4153.class_4155.field_18489)
                .orElse(null);
    }

    public static List<Village> all(class_3218 world) {
        // An unknown dimension gets an immutable empty list; a known one returns the live list.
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
