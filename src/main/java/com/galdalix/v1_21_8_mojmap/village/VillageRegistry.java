package com.galdalix.v1_21_8_mojmap.village;

import com.galdalix.v1_21_8_mojmap.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.Level;

/**
 * Verwaltet die Dörfer je Dimension. Neue Dörfer werden an Villager-POIs
 * (Treffpunkt oder Bett) verankert.
 */
public final class VillageRegistry {

    private VillageRegistry() {}

    /**
     * Static and keyed by dimension. Villages stay until clear() is called.
     */
    private static final Map<ResourceKey<Level>, List<Village>> VILLAGES = new HashMap<>();

    /**
     * Das nächstgelegene bekannte Dorf, dessen Zentrum näher als {@code radius} liegt, oder null.
     */
    public static Village lookup(ServerLevel world, BlockPos pos, double radius) {
        List<Village> villages = VILLAGES.get(world.dimension());
        if (villages == null) return null;
        double radiusSq = radius * radius;
        Village best = null;
        // Starting at radiusSq means only centers strictly inside the radius count. Ties keep the
        // earlier village.
        double bestDist = radiusSq;
        for (Village village : villages) {
            double dist = village.center().distSqr(pos);
            if (dist < bestDist) {
                bestDist = dist;
                best = village;
            }
        }
        return best;
    }

    /**
     * Lässt die Vorräte aller Dörfer nachwachsen.
     */
    public static void tickUpkeep(long now) {
        var cfg = Config.get();
        for (var villages : VILLAGES.values())
            for (var village : villages)
                village.produce(now, cfg.villageProduceInterval, cfg.villageProduceAmount, cfg.villageStockCap);
    }

    /**
     * Auflösung: bestehendes Dorf im Dorf-Radius, sonst ein Anker (Treffpunkt, ersatzweise Bett)
     * im Radius; liegt dieser bei einem bekannten Dorf, gilt jenes, sonst entsteht ein neues.
     * Null, wenn kein Anker gefunden wird.
     */
    public static Village resolve(ServerLevel world, BlockPos pos) {
        var cfg = Config.get();
        // Creates the dimension's list even if no village comes out of this call.
        List<Village> villages = VILLAGES.computeIfAbsent(world.dimension(), d -> new ArrayList<>());

        double radiusSq = cfg.villageRadius * cfg.villageRadius;
        Village bestExisting = null;
        double bestExistingDist = radiusSq;
        for (var v : villages) {
            double dist = v.center().distSqr(pos);
            if (dist < bestExistingDist) {
                bestExistingDist = dist;
                bestExisting = v;
            }
        }
        if (bestExisting != null) return bestExisting;

        // The radius is cut to whole blocks for the POI search.
        BlockPos anchor = findAnchor(world, pos, (int) cfg.villageRadius);
        if (anchor == null) return null;

        // Anker gehört bereits zu einem bekannten Dorf
        for (var v : villages) {
            // The anchor may lie within a known village even when pos does not. That village is
            // reused instead of adding a second one. The first match wins, not the nearest.
            if (v.center().distSqr(anchor) < radiusSq) return v;
        }
        // The new village is centered and keyed on the anchor, not on pos.
        var village = new Village(anchor, cfg.villageStartingStock);
        villages.add(village);
        return village;
    }

    // Nächster Treffpunkt (Glocke), ersatzweise nächstes Bett
    private static BlockPos findAnchor(ServerLevel world, BlockPos pos, int radius) {
        var poi = world.getPoiManager();
        // ANY includes claimed POIs. A meeting point is always preferred, even over a closer bed.
        var bell = poi.findClosest(t -> t.is(PoiTypes.MEETING), pos, radius, PoiManager.Occupancy.ANY);
        if (bell.isPresent()) return bell.get();
        return poi.findClosest(t -> t.is(PoiTypes.HOME), pos, radius, PoiManager.Occupancy.ANY).orElse(null);
    }

    public static List<Village> all(ServerLevel world) {
        // An unknown dimension gives an immutable empty list. Otherwise the live list is returned.
        return VILLAGES.getOrDefault(world.dimension(), List.of());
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
