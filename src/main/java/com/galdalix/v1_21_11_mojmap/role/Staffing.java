package com.galdalix.v1_21_11_mojmap.role;

import com.galdalix.v1_21_11_mojmap.Config;
import com.galdalix.v1_21_11_mojmap.ModContent;
import com.galdalix.v1_21_11_mojmap.build.Blueprint;
import com.galdalix.v1_21_11_mojmap.build.BuildSite;
import com.galdalix.v1_21_11_mojmap.build.SiteStore;
import com.galdalix.v1_21_11_mojmap.build.VillageCarver;
import com.galdalix.v1_21_11_mojmap.compat.Compat;
import com.galdalix.v1_21_11_mojmap.village.Village;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;

/**
 * Keeps the village staffed: fills a vacant quota from an unemployed adult, and commissions a
 * building paid for from the village stock.
 */
public final class Staffing {

    private Staffing() {}

    /**
     * Fill the role with the largest quota gap from the unemployed adult nearest the village centre.
     * Returns the role filled, or null if there was nothing to fill or no one to fill it.
     */
    public static VillageRole fillVacancy(ServerLevel world, Village village, Config cfg,
                                          java.util.List<Villager> residents) {
        // A gap must strictly beat the best so far. Zero or negative gaps are never chosen, and
        // ties go to the earlier role in enum order.
        VillageRole shortest = null;
        int worstGap = 0;
        for (VillageRole role : VillageRole.values()) {
            int gap = role.quota(cfg) - village.count(role);
            if (gap <= worstGap) continue;
            // roles that need a station are only filled when a free one exists
            if (needsWorkstation(role) && !hasFreeWorkstation(world, village, role, cfg)) continue;
            worstGap = gap;
            shortest = role;
        }
        if (shortest == null) return null;

        // the unemployed adult nearest the village centre
        Villager candidate = null;
        // "Nearest" uses squared 3D distance. On a tie, the earlier resident in the list wins.
        double best = Double.MAX_VALUE;
        for (Villager v : residents) {
            if (v.isBaby() || !Compat.isUnemployed(v)) continue;
            double d = v.blockPosition().distSqr(village.center());
            if (d < best) {
                best = d;
                candidate = v;
            }
        }
        if (candidate == null) return null;

        Compat.setProfession(candidate, shortest.professionKey(), 2);
        // The hire is recorded in the census immediately, in the same call that sets the
        // profession.
        village.census().merge(shortest, 1, Integer::sum);
        return shortest;
    }

    /**
     * Commission at most one building, paid from the village stock: a bunkhouse when beds are short,
     * else a clinic, else a police station. Returns the blueprint name, or null if nothing was commissioned.
     */
    public static String commissionBuilding(ServerLevel world, Village village, Config cfg, long now) {
        if (!cfg.mayorCommissionsBuildings) return null;
        Blueprint chosen = null;
        int shortfall = bedShortfall(world, village, cfg);
        // Priority order is bunkhouse, then clinic, then police station. Only one building is
        // chosen per call.
        if (shortfall > 0) {
            // The number is the current count plus one. addBunkhouse runs only after a site is
            // stored, so a failed attempt reuses the same number.
            chosen = Blueprint.bunkhouse(village.bunkhouses() + 1);
        } else if (!hasWorkstation(world, village, ModContent.APOTHECARY_TABLE, cfg)) {
            chosen = Blueprint.clinic();
        } else if (!hasWorkstation(world, village, ModContent.POLICE_DESK, cfg)) {
            chosen = Blueprint.policeStation();
        }
        if (chosen == null) return null;

        // reserve the commission, then pay for it; undo the reservation if the stock is short
        if (!village.commission(chosen.name())) return null;
        if (!village.takeStock(cfg.buildingCommissionCost)) {
            village.cancelCommission(chosen.name());
            return null;
        }

        BlockPos site = Blueprint.findSite(world, village.center(), 8, (int) cfg.scoutRadius);
        if (site == null) {
            // no site found: cancel the commission and refund the cost
            village.cancelCommission(chosen.name());
            // The refund returns the stock taken above, so a failed site search costs the village
            // nothing.
            village.addStock(cfg.buildingCommissionCost);
            return null;
        }
        List<BuildSite.Task> tasks = chosen.tasks(site);
        SiteStore.INSTANCE.addSite(world, new BuildSite(site, tasks, false));
        SiteStore.INSTANCE.markDirty();
        // This relies on bunkhouse blueprint names starting with "bunkhouse". Other blueprints do
        // not bump the count.
        if (chosen.name().startsWith("bunkhouse")) {
            village.addBunkhouse();
        }
        return chosen.name();
    }

    /** Whether a role must claim its own workstation; police and mayor work without one. */
    public static boolean needsWorkstation(VillageRole role) {
        // Every role except POLICE and MAYOR needs a station, including any role added later.
        return role != VillageRole.POLICE && role != VillageRole.MAYOR;
    }

    /** Whether a workstation for the role with room for a worker exists within the village radius. */
    private static boolean hasFreeWorkstation(ServerLevel world, Village village, VillageRole role, Config cfg) {
        ResourceKey<PoiType> key =
                VillageCarver.poiKeyFor(RoleStatus.workstation(role));
        // Without a POI type, a station never counts as free, so fillVacancy skips that role.
        if (key == null) return false;
        return world.getPoiManager().findClosest(e -> e.is(key), village.center(),
                (int) cfg.villageRadius, PoiManager.Occupancy.HAS_SPACE)
                .isPresent();
    }

    /**
     * How many more home beds the village needs for its living adult villagers; zero or negative when
     * there are enough.
     */
    public static int bedShortfall(ServerLevel world, Village village, Config cfg) {
        int radius = (int) cfg.villageRadius;
        // Beds are counted whether claimed or not. Villagers are counted up to 24 blocks above and
        // below, while beds use the POI range.
        long beds = world.getPoiManager().getCountInRange(e -> e.is(PoiTypes.HOME),
                village.center(), radius, PoiManager.Occupancy.ANY);
        long villagers = world.getEntitiesOfClass(Villager.class,
                new AABB(village.center()).inflate(radius, 24, radius),
                v -> v.isAlive() && !v.isBaby()).size();
        // Example: 10 adults and 7 beds give 3. A surplus gives a negative number.
        return (int) (villagers - beds);
    }

    /**
     * ANY occupancy is used, so a fully staffed station still counts as present and no second
     * building is commissioned for it.
     */
    private static boolean hasWorkstation(ServerLevel world, Village village, Block block, Config cfg) {
        var poi = world.getPoiManager();
        // look the station up by the POI type of its block
        ResourceKey<PoiType> key =
                VillageCarver.poiKeyFor(block);
        if (key == null) return true; // no POI type: treat as present
        return poi.findClosest(e -> e.is(key), village.center(), (int) cfg.villageRadius,
                PoiManager.Occupancy.ANY).isPresent();
    }
}
