package com.galdalix.v1_21_11_mojmap.village;

import com.galdalix.v1_21_11_mojmap.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.Level;

/**
 * Resolves the Villagers' real landmarks into per-village records.
 *
 * <p>Only POIs already placed in the world are used as anchors (meeting point, bed):
 * anchors are borrowed, never invented.
 */
public final class VillageRegistry {

    /**
     * One list per dimension, shared by the whole server until clear() is called.
     */
    private static final Map<ResourceKey<Level>, List<Village>> VILLAGES = new HashMap<>();

    private VillageRegistry() {
    }

    /**
     * The village a block belongs to, creating it lazily on first approach.
     *
     * @return the village, or {@code null} when no anchor POI exists nearby
     */
    public static Village resolve(ServerLevel world, BlockPos pos) {
        Config cfg = Config.get();
        List<Village> list = VILLAGES.computeIfAbsent(world.dimension(), key -> new ArrayList<>());

        double radiusSq = cfg.villageRadius * cfg.villageRadius;
        Village best = null;
        // Starting at radiusSq means only centers strictly inside the radius qualify, and the
        // nearest one wins.
        double bestDist = radiusSq;
        for (Village village : list) {
            double d = village.center().distSqr(pos);
            if (d < bestDist) {
                bestDist = d;
                best = village;
            }
        }
        if (best != null) {
            return best;
        }

        // The cast drops any fractional part of the configured radius.
        BlockPos anchor = findAnchor(world, pos, (int) cfg.villageRadius);
        if (anchor == null) {
            return null;
        }
        // A POI near an existing center joins that village instead of seeding
        // a duplicate one beside it.
        for (Village village : list) {
            if (village.center().distSqr(anchor) < radiusSq) {
                return village;
            }
        }
        // The anchor becomes the new center, so a meeting point is preferred over a bed.
        Village created = new Village(anchor, cfg.villageStartingStock);
        list.add(created);
        return created;
    }

    /** Runs periodic resource production for every known village. */
    public static void tickUpkeep(long dayTick) {
        // Covers villages in every dimension with the same tick.
        Config cfg = Config.get();
        for (List<Village> list : VILLAGES.values()) {
            for (Village village : list) {
                village.produce(dayTick, cfg.villageProduceInterval,
                        cfg.villageProduceAmount, cfg.villageStockCap);
            }
        }
    }

    /** The village whose center is nearest a position, if within {@code radius}. */
    public static Village lookup(ServerLevel world, BlockPos pos, double radius) {
        // Never creates a village and returns null when the dimension has none.
        List<Village> list = VILLAGES.get(world.dimension());
        if (list == null) {
            return null;
        }
        double bestDist = radius * radius;
        Village best = null;
        for (Village village : list) {
            double d = village.center().distSqr(pos);
            if (d < bestDist) {
                bestDist = d;
                best = village;
            }
        }
        return best;
    }

    /** Meeting point first, then bed: the two POIs that mean "village". */
    private static BlockPos findAnchor(ServerLevel world, BlockPos pos, int radius) {
        PoiManager poi = world.getPoiManager();
        Optional<BlockPos> meeting = poi.findClosest(
                type -> type.is(PoiTypes.MEETING), pos, radius, PoiManager.Occupancy.ANY);
        if (meeting.isPresent()) {
            return meeting.get();
        }
        return poi.findClosest(type -> type.is(PoiTypes.HOME), pos, radius,
                PoiManager.Occupancy.ANY).orElse(null);
    }

    /** All villages known in a dimension. */
    public static List<Village> all(ServerLevel world) {
        // A dimension with no villages returns an immutable empty list, and adding to that list
        // throws.
        return VILLAGES.getOrDefault(world.dimension(), List.of());
    }

    public static int totalVillages() {
        int n = 0;
        for (List<Village> list : VILLAGES.values()) {
            n += list.size();
        }
        return n;
    }

    /** Drops all state. */
    public static void clear() {
        VILLAGES.clear();
    }
}
