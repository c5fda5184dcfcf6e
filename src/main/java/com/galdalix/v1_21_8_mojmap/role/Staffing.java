/*
 * Decides which job a village should fill next and which building its mayor should commission.
 * fillVacancy picks the role furthest below its configured quota, skips roles with no free
 * workstation, then hires the unemployed adult closest to the village centre. commissionBuilding
 * picks one plan in priority order (bunkhouse if beds are short, then clinic, then police
 * station), reserves the commission, pays from village stock, finds a site and registers a
 * BuildSite. Each failure after the reservation undoes the steps already taken.
 */
package com.galdalix.v1_21_8_mojmap.role;

import com.galdalix.v1_21_8_mojmap.Config;
import com.galdalix.v1_21_8_mojmap.ModContent;
import com.galdalix.v1_21_8_mojmap.build.Blueprint;
import com.galdalix.v1_21_8_mojmap.build.BuildSite;
import com.galdalix.v1_21_8_mojmap.build.SiteStore;
import com.galdalix.v1_21_8_mojmap.build.VillageCarver;
import com.galdalix.v1_21_8_mojmap.compat.Compat;
import com.galdalix.v1_21_8_mojmap.village.Village;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;

public final class Staffing {

    private Staffing() {}

    /**
     * Gives the role furthest below its quota (and with a free workstation, if it needs
     * one) to the unemployed adult nearest the village centre. Returns the role, or null.
     */
    public static VillageRole fillVacancy(ServerLevel level, Village village, Config cfg, List<Villager> residents) {
        // worstGap starts at 0, so only roles strictly below quota qualify, and the strict
        // comparison keeps the earlier enum constant on a tie: police quota 3 with 1 hired and
        // builder quota 2 with 0 hired both give 2, and police wins.
        VillageRole need = null;
        int worstGap = 0;
        for (VillageRole r : VillageRole.values()) {
            int gap = r.quota(cfg) - village.count(r);
            if (gap <= worstGap) continue;
            // A role without a free workstation is skipped entirely, so a role with a smaller gap
            // can be chosen instead.
            if (needsWorkstation(r) && !hasFreeWorkstation(level, village, r, cfg)) continue;
            worstGap = gap;
            need = r;
        }
        if (need == null) return null;

        Villager recruit = null;
        double best = Double.MAX_VALUE;
        // Squared distance to the centre decides the recruit; babies and villagers that already
        // have a job are never taken, and ties keep the first in list order.
        for (Villager v : residents) {
            if (v.isBaby() || !Compat.isUnemployed(v)) continue;
            double d = v.blockPosition().distSqr(village.center());
            if (d < best) {
                best = d;
                recruit = v;
            }
        }
        if (recruit == null) return null;

        Compat.setProfession(recruit, need.professionKey(), 2);

        // Records the hire in the census map right away, adding 1 to the role's entry or starting
        // it at 1.
        village.census().merge(need, 1, Integer::sum);
        return need;
    }

    /** Commission one building the mayor is missing. */
    public static String commissionBuilding(ServerLevel level, Village village, Config cfg, long now) {
        // Every path that commissions nothing returns null; a non-null result is the plan's name.
        if (!cfg.mayorCommissionsBuildings) return null;

        Blueprint plan = null;
        int shortfall = bedShortfall(level, village, cfg);
        if (shortfall > 0) {
            plan = Blueprint.bunkhouse(village.bunkhouses() + 1);
        } else if (!hasWorkstation(level, village, ModContent.APOTHECARY_TABLE, cfg)) {
            plan = Blueprint.clinic();
        } else if (!hasWorkstation(level, village, ModContent.POLICE_DESK, cfg)) {
            plan = Blueprint.policeStation();
        }
        if (plan == null) return null;
        // A false result from commission stops here before any stock is spent.
        if (!village.commission(plan.name())) return null;

        // Stock is paid before a site is searched for, so the two failure paths below have
        // different amounts to undo.
        if (!village.takeStock(cfg.buildingCommissionCost)) {
            village.cancelCommission(plan.name());
            return null;
        }

        BlockPos anchor = Blueprint.findSite(level, village.center(), 8, (int) cfg.scoutRadius);
        if (anchor == null) {
            // No site found: cancel the reservation and refund the cost taken above.
            village.cancelCommission(plan.name());
            village.addStock(cfg.buildingCommissionCost);
            return null;
        }
        List<BuildSite.Task> tasks = plan.tasks(anchor);
        SiteStore.INSTANCE.addSite(level, new BuildSite(anchor, tasks, false));
        SiteStore.INSTANCE.markDirty();
        // The bunkhouse count rises only after the site is stored, so the next bunkhouse plan is
        // numbered one higher.
        if (plan.name().startsWith("bunkhouse")) village.addBunkhouse();
        return plan.name();
    }

    /**
     * Police and Mayor work without a station; every other role must hold a matching workstation
     * to be hired or to count as working.
     */
    public static boolean needsWorkstation(VillageRole r) {
        return r != VillageRole.POLICE && r != VillageRole.MAYOR;
    }

    /**
     * An unmapped workstation block gives false, so that role is never filled; HAS_SPACE only
     * matches stations with room for another claimant.
     */
    private static boolean hasFreeWorkstation(ServerLevel level, Village village, VillageRole r, Config cfg) {
        ResourceKey<PoiType> key = VillageCarver.poiKeyFor(RoleStatus.workstation(r));
        if (key == null) return false;
        return level.getPoiManager()
                .findClosest(p -> p.is(key), village.center(), (int) cfg.villageRadius,
                        PoiManager.Occupancy.HAS_SPACE)
                .isPresent();
    }

    /**
     * Adults minus beds within the village radius; adults are counted in a box 24 blocks up and
     * down. The result can be negative, as with 5 adults and 7 beds giving -2, and only a positive
     * value triggers a bunkhouse.
     */
    public static int bedShortfall(ServerLevel level, Village village, Config cfg) {
        int r = (int) cfg.villageRadius;
        long beds = level.getPoiManager()
                .getCountInRange(p -> p.is(PoiTypes.HOME), village.center(), r, PoiManager.Occupancy.ANY);
        long adults = level.getEntitiesOfClass(Villager.class,
                new AABB(village.center()).inflate(r, 24, r),
                v -> v.isAlive() && !v.isBaby()).size();
        return (int) (adults - beds);
    }

    /**
     * Unlike hasFreeWorkstation, an unmapped block counts as present, so it never causes a
     * building to be commissioned; ANY counts stations whether claimed or not.
     */
    private static boolean hasWorkstation(ServerLevel level, Village village, Block block, Config cfg) {
        var poi = level.getPoiManager();
        ResourceKey<PoiType> key = VillageCarver.poiKeyFor(block);
        if (key == null) return true;
        return poi.findClosest(p -> p.is(key), village.center(), (int) cfg.villageRadius,
                PoiManager.Occupancy.ANY).isPresent();
    }
}
