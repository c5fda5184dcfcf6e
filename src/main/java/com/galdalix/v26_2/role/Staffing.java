package com.galdalix.v26_2.role;

import com.galdalix.v26_2.Config;
import com.galdalix.v26_2.ModContent;
import com.galdalix.v26_2.build.Blueprint;
import com.galdalix.v26_2.build.BuildSite;
import com.galdalix.v26_2.build.SiteStore;
import com.galdalix.v26_2.build.VillageCarver;
import com.galdalix.v26_2.compat.Compat;
import com.galdalix.v26_2.village.Village;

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
 * Staffing: the mayor's levers for a village — assign professions to fill
 * role quotas and commission missing buildings.
 */
public final class Staffing {
    private Staffing() {}

    /**
     * Gives the unemployed adult resident nearest the village centre the
     * profession of the role furthest below its quota, among roles that need
     * no workstation or have a free one in range. Returns that role, or null
     * when no role is short or nobody is available.
     */
    public static VillageRole fillVacancy(ServerLevel world, Village village, Config cfg,
                                           List<Villager> residents) {
        VillageRole shortest = null;
        int worstGap = 0;
        for (VillageRole role : VillageRole.values()) {
            // worstGap starts at 0, so a role at or over quota is never picked. On equal gaps the
            // earlier enum constant wins.
            int gap = role.quota(cfg) - village.count(role);
            // The free-workstation search runs only for a role that would beat the current worst
            // gap.
            if (gap > worstGap && (!needsWorkstation(role)
                    || hasFreeWorkstation(world, village, role, cfg))) {
                worstGap = gap;
                shortest = role;
            }
        }
        if (shortest == null) {
            return null;
        }
        Villager candidate = null;
        double best = Double.MAX_VALUE;
        for (Villager villager : residents) {
            if (villager.isBaby() || !Compat.isUnemployed(villager)) {
                continue; // only unemployed adults are assigned
            }
            // On equal distances the first resident in the list is kept.
            double d = villager.blockPosition().distSqr(village.center());
            if (d < best) {
                best = d;
                candidate = villager;
            }
        }
        if (candidate == null) {
            return null;
        }
        Compat.setProfession(candidate, shortest.professionKey(), 2);
        // This records the new assignment in the village census right away.
        village.census().merge(shortest, 1, Integer::sum);
        return shortest;
    }

    /**
     * Commissions the most important missing building when stock allows:
     * a bunkhouse when beds are short, else a clinic, else a police station.
     * Returns the commissioned blueprint's name, or null.
     */
    public static String commissionBuilding(ServerLevel world, Village village, Config cfg, long now) {
        if (!cfg.mayorCommissionsBuildings) {
            return null;
        }
        Blueprint blueprint = null;
        // The order is beds first, then a clinic, then a police station. Only one building is
        // commissioned per call.
        int shortfall = bedShortfall(world, village, cfg);
        if (shortfall > 0) {
            // The new bunkhouse is numbered one past the current count.
            blueprint = Blueprint.bunkhouse(village.bunkhouses() + 1);
        } else if (!hasWorkstation(world, village, ModContent.APOTHECARY_TABLE, cfg)) {
            blueprint = Blueprint.clinic();
        } else if (!hasWorkstation(world, village, ModContent.POLICE_DESK, cfg)) {
            blueprint = Blueprint.policeStation();
        }
        if (blueprint == null) {
            return null;
        }
        // The name is reserved before stock is taken. Each later failure undoes the earlier steps,
        // so no commission is left without stock and no stock is lost without a site.
        if (!village.commission(blueprint.name())) {
            return null;
        }
        if (!village.takeStock(cfg.buildingCommissionCost)) {
            village.cancelCommission(blueprint.name());
            return null;
        }
        BlockPos site = Blueprint.findSite(world, village.center(), 8, (int) cfg.scoutRadius);
        if (site == null) {
            // No site found: cancel and refund the stock.
            village.cancelCommission(blueprint.name());
            village.addStock(cfg.buildingCommissionCost);
            return null;
        }
        List<BuildSite.Task> tasks = blueprint.tasks(site);
        SiteStore.INSTANCE.addSite(world, new BuildSite(site, tasks, false));
        SiteStore.INSTANCE.markDirty();
        // The bunkhouse count rises only once the site is stored. It relies on the name prefix
        // from Blueprint.bunkhouse.
        if (blueprint.name().startsWith("bunkhouse")) {
            village.addBunkhouse();
        }
        return blueprint.name();
    }

    /** All roles but police and mayor need a workstation. */
    public static boolean needsWorkstation(VillageRole role) {
        // POLICE and MAYOR can be filled without any workstation.
        return role != VillageRole.POLICE && role != VillageRole.MAYOR;
    }

    private static boolean hasFreeWorkstation(ServerLevel world, Village village, VillageRole role,
                                              Config cfg) {
        ResourceKey<PoiType> type = VillageCarver.poiKeyFor(RoleStatus.workstation(role));
        // An unknown POI type counts as no free workstation, so fillVacancy never picks that role.
        if (type == null) {
            return false;
        }
        // HAS_SPACE accepts only a workstation with an unclaimed slot. hasWorkstation uses ANY
        // instead.
        return world.getPoiManager()
                .findClosest(e -> e.is(type), village.center(), (int) cfg.villageRadius,
                        PoiManager.Occupancy.HAS_SPACE)
                .isPresent();
    }

    /** Adult villagers in range minus beds; positive means beds are short. */
    public static int bedShortfall(ServerLevel world, Village village, Config cfg) {
        int radius = (int) cfg.villageRadius;
        long beds = world.getPoiManager()
                .getCountInRange(e -> e.is(PoiTypes.HOME), village.center(), radius, PoiManager.Occupancy.ANY);
        // This counts every living adult villager in the box, not only residents. The box reaches
        // 24 blocks above and below the centre.
        long villagers = world.getEntitiesOfClass(Villager.class,
                new AABB(village.center()).inflate(radius, 24.0, radius),
                v -> v.isAlive() && !v.isBaby()).size();
        // The result is negative when beds outnumber adults.
        return (int) (villagers - beds);
    }

    private static boolean hasWorkstation(ServerLevel world, Village village, Block block, Config cfg) {
        PoiManager poi = world.getPoiManager();
        ResourceKey<PoiType> type = VillageCarver.poiKeyFor(block);
        if (type == null) {
            // Treating an unknown type as present means commissionBuilding never builds for that
            // block.
            return true; // no POI type known for this block: treat it as present
        }
        return poi.findClosest(e -> e.is(type), village.center(), (int) cfg.villageRadius, PoiManager.Occupancy.ANY)
                .isPresent();
    }

}
