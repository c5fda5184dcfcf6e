package com.galdalix.v26_2.village;

import com.galdalix.v26_2.Config;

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
 * Village identity by anchor.
 *
 * <p>The anchor is the nearest meeting point if one is within the village radius, otherwise the
 * nearest home.
 *
 * <p>Resolution is lazy. A village exists because something asked for it at a position with an
 * anchor nearby, so we never scan the whole world looking for anywhere people <i>might</i> live.
 */
public final class VillageRegistry {
    /**
     * Held statically for the whole process and keyed by dimension; clear() empties every
     * dimension at once.
     */
    private static final Map<ResourceKey<Level>, List<Village>> VILLAGES = new HashMap<>();

    private VillageRegistry() {
    }

    /** All known villages in this world's dimension. */
    public static List<Village> all(ServerLevel level) {
        // The empty default is an immutable List.of, so callers must not add to it.
        return VILLAGES.getOrDefault(level.dimension(), java.util.List.of());
    }

    /** Number of known villages across all dimensions. */
    public static int totalVillages() {
        int n = 0;
        for (List<Village> l : VILLAGES.values()) n += l.size();
        return n;
    }

    /**
     * The village governing position {@code pos}, creating one at the nearest anchor if this is
     * the first anyone has needed.
     */
    public static Village resolve(ServerLevel world, BlockPos pos) {
        Config cfg = Config.get();
        List<Village> list = VILLAGES.computeIfAbsent(world.dimension(), k -> new ArrayList<>());

        // Squared distances are compared to avoid square roots.
        double radiusSq = cfg.villageRadius * cfg.villageRadius;
        Village best = null;
        // The comparison is strict: a village exactly at the radius edge does not match.
        double bestDist = radiusSq;
        for (Village village : list) {
            double d = village.center().distSqr(pos);
            if (d < bestDist) {
                bestDist = d;
                best = village;
            }
        }
        if (best != null) return best;

        // The radius is truncated to a whole block count for the POI search.
        BlockPos anchor = findAnchor(world, pos, (int) cfg.villageRadius);
        if (anchor == null) return null; // nobody here, not our place

        // The anchor may lie within an existing village's radius. Join that village rather than
        // minting a duplicate.
        for (Village village : list) {
            if (village.center().distSqr(anchor) < radiusSq) return village;
        }

        Village created = new Village(anchor, cfg.villageStartingStock);
        list.add(created);
        return created;
    }

    /** Grow every village's stock. */
    public static void tickUpkeep(long now) {
        Config cfg = Config.get();
        for (List<Village> list : VILLAGES.values()) {
            for (Village village : list) {
                // produce throttles itself per village, so calling it every tick is fine.
                village.produce(now, cfg.villageProduceInterval, cfg.villageProduceAmount, cfg.villageStockCap);
            }
        }
    }

    /** The village nearest to {@code pos}, without creating one. */
    public static Village lookup(ServerLevel world, BlockPos pos, double radius) {
        List<Village> list = VILLAGES.get(world.dimension());
        if (list == null) return null;
        // Only strictly closer than the radius; returns null if no village is that close.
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

    private static BlockPos findAnchor(ServerLevel world, BlockPos pos, int radius) {
        PoiManager poi = world.getPoiManager();

        // A meeting point within range wins even when a home is closer.
        Optional<BlockPos> bell = poi.findClosest(p -> p.is(PoiTypes.MEETING), pos, radius, PoiManager.Occupancy.ANY);
        if (bell.isPresent()) return bell.get();

        return poi.findClosest(p -> p.is(PoiTypes.HOME), pos, radius, PoiManager.Occupancy.ANY).orElse(null);
    }

    // ---- lifecycle --------------------------------------------------------------

    public static void clear() {
        VILLAGES.clear();
    }
}
