package com.galdalix.v1_21_1_mojmap.role;

import com.galdalix.v1_21_1_mojmap.Config;
import com.galdalix.v1_21_1_mojmap.ModContent;
import com.galdalix.v1_21_1_mojmap.build.Blueprint;
import com.galdalix.v1_21_1_mojmap.build.BuildSite;
import com.galdalix.v1_21_1_mojmap.build.SiteStore;
import com.galdalix.v1_21_1_mojmap.build.VillageCarver;
import com.galdalix.v1_21_1_mojmap.compat.Compat;
import com.galdalix.v1_21_1_mojmap.village.Village;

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

/** Host-brain mutations of village staffing: promoting an unemployed villager into
 *  the role that is furthest under quota, and commissioning a needed building. */
public final class Staffing {
    private Staffing() {}

    /**
     * Picks the role furthest under quota (roles that need a workstation only if a
     * free one is in range) and promotes the unemployed adult nearest the village
     * center into it.
     */
    public static VillageRole fillVacancy(ServerLevel level, Village village, Config cfg,
                                          List<Villager> residents) {
        VillageRole target = null;
        // Because worst starts at 0, only roles strictly under quota are picked. On a tie, the
        // earlier role in enum order wins.
        int worst = 0;
        for (VillageRole r : VillageRole.values()) {
            int deficit = r.quota(cfg) - village.count(r);
            // A workstation role is skipped unless a POI of its type with space exists within
            // villageRadius of the center.
            if (deficit > worst && (!needsWorkstation(r) || hasFreeWorkstation(level, village, r, cfg))) {
                worst = deficit; target = r;
            }
        }
        if (target == null) return null;
        Villager convert = null;
        double best = Double.MAX_VALUE;
        for (Villager v : residents) {
            // Babies and employed villagers are never converted. The nearest remaining one by
            // squared distance is chosen.
            if (v.isBaby() || !Compat.isUnemployed(v)) continue;
            double d = v.blockPosition().distSqr(village.center());
            if (d < best) { best = d; convert = v; }
        }
        if (convert == null) return null;
        Compat.setProfession(convert, target.professionKey(), 2);
        village.census().merge(target, 1, Integer::sum);
        return target;
    }

    /**
     * When the village lacks beds, an apothecary table, or a police desk, place a
     * build site for one. The first missing need wins (housing first), paid with
     * village stock; the commission is cancelled and the stock refunded when no
     * site is found.
     */
    public static String commissionBuilding(ServerLevel level, Village village, Config cfg, long now) {
        if (!cfg.mayorCommissionsBuildings) return null;

        Blueprint bp = null;
        // This is adults in range minus beds in range. For example, 7 adults and 5 beds give 2,
        // which picks a bunkhouse first.
        int shortfall = bedShortfall(level, village, cfg);
        if (shortfall > 0) {
            bp = Blueprint.bunkhouse(village.bunkhouses() + 1);
        } else if (!hasWorkstation(level, village, ModContent.APOTHECARY_TABLE, cfg)) {
            bp = Blueprint.clinic();
        } else if (!hasWorkstation(level, village, ModContent.POLICE_DESK, cfg)) {
            bp = Blueprint.policeStation();
        }
        // Nothing is charged when nothing is needed or when commission(...) returns false.
        if (bp == null || !village.commission(bp.name())) return null;
        // Stock is taken before the site search, so every failure after this point must refund it.
        if (!village.takeStock(cfg.buildingCommissionCost)) { // not enough stock
            village.cancelCommission(bp.name());
            return null;
        }

        BlockPos anchor = Blueprint.findSite(level, village.center(), 8, (int) cfg.scoutRadius);
        if (anchor == null) {
            village.cancelCommission(bp.name());
            village.addStock(cfg.buildingCommissionCost); // refund
            return null;
        }
        SiteStore.INSTANCE.addSite(level, new BuildSite(anchor, bp.tasks(anchor), false));
        SiteStore.INSTANCE.markDirty();
        // The bunkhouse count rises only once the site is stored, so a failed search reuses the
        // same bunkhouse number.
        if (bp.name().startsWith("bunkhouse")) village.addBunkhouse();
        return bp.name();
    }

    /** Roles that claim a workstation — Police and Mayor do not. */
    public static boolean needsWorkstation(VillageRole role) {
        // Every other role, including any new one, is treated as needing a workstation.
        return role != VillageRole.POLICE && role != VillageRole.MAYOR;
    }

    private static boolean hasFreeWorkstation(ServerLevel level, Village village, VillageRole role, Config cfg) {
        // With an unknown POI key this returns false, so the role is never filled. hasWorkstation
        // treats the same case as present.
        ResourceKey<PoiType> key = VillageCarver.poiKeyFor(RoleStatus.workstation(role));
        if (key == null) return false;
        return level.getPoiManager().findClosest(e -> e.is(key), village.center(),
                (int) cfg.villageRadius, PoiManager.Occupancy.HAS_SPACE).isPresent();
    }

    /** Adult villagers in range minus beds in range. */
    public static int bedShortfall(ServerLevel level, Village village, Config cfg) {
        int radius = (int) cfg.villageRadius;
        long beds = level.getPoiManager().getCountInRange(e -> e.is(PoiTypes.HOME), village.center(), radius,
                PoiManager.Occupancy.ANY);
        long living = level.getEntitiesOfClass(Villager.class,
                new AABB(village.center()).inflate(radius, 24, radius),
                v -> v.isAlive() && !v.isBaby()).size();
        // The result is negative when beds outnumber adults. Callers act only on values above 0.
        return (int) (living - beds);
    }

    private static boolean hasWorkstation(ServerLevel level, Village village, Block block, Config cfg) {
        PoiManager pm = level.getPoiManager();
        ResourceKey<PoiType> key = VillageCarver.poiKeyFor(block);
        if (key == null) return true; // unknown POI type: treat as present
        return pm.findClosest(e -> e.is(key), village.center(), (int) cfg.villageRadius,
                PoiManager.Occupancy.ANY).isPresent();
    }
}
