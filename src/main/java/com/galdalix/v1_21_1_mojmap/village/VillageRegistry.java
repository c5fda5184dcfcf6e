package com.galdalix.v1_21_1_mojmap.village;

import com.galdalix.v1_21_1_mojmap.Config;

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
 * Finds or founds the {@link Village} a position belongs to. A village is anchored on a meeting
 * point (bell), or failing that on a home (bed), and covers the ground within the configured
 * village radius of that anchor.
 *
 * <p>Villages are held in memory only, per dimension.</p>
 */
public final class VillageRegistry {
    private VillageRegistry() {}

    /**
     * Held only in memory; everything here is lost on clear or restart.
     */
    private static final Map<ResourceKey<Level>, List<Village>> VILLAGES = new HashMap<>();

    /**
     * The village {@code pos} belongs to, founding one if there is none and an anchor is nearby;
     * null if there is no anchor.
     */
    public static Village resolve(ServerLevel world, BlockPos pos) {
        Config cfg = Config.get();
        List<Village> villages = VILLAGES.computeIfAbsent(world.dimension(), d -> new ArrayList<>());
        // Squared distances avoid square roots.
        double r2 = cfg.villageRadius * cfg.villageRadius;

        Village best = null;
        // Starting at r2 with a strict comparison means a village exactly at the radius does not
        // claim pos.
        double bestDistance = r2;
        for (Village village : villages) {
            double d = village.center().distSqr(pos);
            if (d < bestDistance) {
                bestDistance = d;
                best = village;
            }
        }
        if (best != null) {
            return best;
        }

        // An anchor inside an existing village's radius belongs to that village rather than
        // founding a second one on top of it.
        BlockPos anchor = findAnchor(world, pos, (int) cfg.villageRadius);
        if (anchor == null) {
            return null;
        }
        // The first village in list order within range takes the anchor, not necessarily the
        // nearest.
        for (Village village : villages) {
            if (village.center().distSqr(anchor) < r2) {
                return village;
            }
        }

        // The new village centers on the anchor, not on pos.
        Village founded = new Village(anchor, cfg.villageStartingStock);
        villages.add(founded);
        return founded;
    }

    /** Run one round of ambient production for every village in every dimension. */
    public static void tickUpkeep(long now) {
        Config cfg = Config.get();
        for (List<Village> villages : VILLAGES.values()) {
            for (Village village : villages) {
                village.produce(now, cfg.villageProduceInterval, cfg.villageProduceAmount, cfg.villageStockCap);
            }
        }
    }

    /** The village containing {@code pos}, or null. Never founds one. */
    public static Village lookup(ServerLevel world, BlockPos pos, double radius) {
        // Uses get rather than computeIfAbsent, so a lookup never creates a dimension's list.
        List<Village> villages = VILLAGES.get(world.dimension());
        if (villages == null) {
            return null;
        }
        double r2 = radius * radius;
        Village best = null;
        double bestDistance = r2;
        for (Village village : villages) {
            double d = village.center().distSqr(pos);
            if (d < bestDistance) {
                bestDistance = d;
                best = village;
            }
        }
        return best;
    }

    /** The closest meeting point within {@code searchRadius}, else the closest home, else null. */
    private static BlockPos findAnchor(ServerLevel world, BlockPos pos, int searchRadius) {
        PoiManager poi = world.getPoiManager();
        Optional<BlockPos> meeting = poi
                .findClosest(entry -> entry.is(PoiTypes.MEETING), pos, searchRadius, PoiManager.Occupancy.ANY);
        if (meeting.isPresent()) {
            return meeting.get();
        }
        return poi
                .findClosest(entry -> entry.is(PoiTypes.HOME), pos, searchRadius, PoiManager.Occupancy.ANY)
                .orElse(null);
    }

    public static List<Village> all(ServerLevel world) {
        // This is the live list for a known dimension; an unknown one gets an immutable empty
        // list.
        return VILLAGES.getOrDefault(world.dimension(), List.of());
    }

    /** How many villages exist, in every dimension. */
    public static int totalVillages() {
        int n = 0;
        for (List<Village> villages : VILLAGES.values()) {
            n += villages.size();
        }
        return n;
    }

    public static void clear() {
        // Forgets every village with its stock, graves and commissions.
        VILLAGES.clear();
    }
}
