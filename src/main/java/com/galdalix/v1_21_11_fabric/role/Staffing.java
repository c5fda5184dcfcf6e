package com.galdalix.v1_21_11_fabric.role;

import com.galdalix.v1_21_11_fabric.Config;
import com.galdalix.v1_21_11_fabric.ModContent;
import com.galdalix.v1_21_11_fabric.build.Blueprint;
import com.galdalix.v1_21_11_fabric.build.BuildSite;
import com.galdalix.v1_21_11_fabric.build.SiteStore;
import com.galdalix.v1_21_11_fabric.build.VillageCarver;
import com.galdalix.v1_21_11_fabric.compat.Compat;
import com.galdalix.v1_21_11_fabric.village.Village;

import java.util.List;

import net.minecraft.class_1646;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import net.minecraft.class_4153;
import net.minecraft.class_4158;
import net.minecraft.class_5321;
import net.minecraft.class_7477;

/**
 * Quota staffing and mayor-commissioned buildings. A profession is only
 * granted to an unemployed adult, and only for a role whose workstation
 * (if it needs one) has a free spot in the village.
 */
public final class Staffing {
    private Staffing() {}

    /**
     * Fill at most one quota vacancy: the role with the largest gap, given to
     * the unemployed adult closest to the village centre.
     */
    public static VillageRole fillVacancy(class_3218 world, Village village, Config cfg,
            List<class_1646> residents) {
        VillageRole deficit = null;
        // Starting at 0 means only a positive gap counts. When gaps tie, the role earlier in
        // VillageRole order wins.
        int worst = 0;
        for (VillageRole role : VillageRole.values()) {
            int gap = role.quota(cfg) - village.count(role);
            if (gap > worst && (!needsWorkstation(role) || hasFreeWorkstation(world, village, role, cfg))) {
                worst = gap;
                deficit = role;
            }
        }
        if (deficit == null) return null;
        class_1646 chosen = null;
        double best = Double.MAX_VALUE;
        for (class_1646 v : residents) {
            // Only unemployed adults are candidates. The nearest one to the village centre by
            // squared distance is chosen.
            if (v.method_6109() || !Compat.isUnemployed(v)) continue;
            double d = v.method_24515().method_10262(village.center());
            if (d < best) {
                best = d;
                chosen = v;
            }
        }
        if (chosen == null) return null;
        Compat.setProfession(chosen, deficit.professionKey(), 2);
        // The census is bumped right away, so a second call before the next census sees the
        // vacancy as filled.
        village.census().merge(deficit, 1, Integer::sum);
        return deficit;
    }

    /**
     * Commissions at most one building: a bunkhouse while beds are short, then
     * a clinic, then a police station. The stock is taken up front and given
     * back if no site is found.
     */
    public static String commissionBuilding(class_3218 world, Village village, Config cfg, long now) {
        if (!cfg.mayorCommissionsBuildings) return null;
        Blueprint want = null;
        // Priority is fixed: beds first, then a clinic, then a police station. Only one building
        // is commissioned per call.
        int shortfall = bedShortfall(world, village, cfg);
        if (shortfall > 0) {
            want = Blueprint.bunkhouse(village.bunkhouses() + 1);
        } else if (!hasWorkstation(world, village, ModContent.APOTHECARY_TABLE, cfg)) {
            want = Blueprint.clinic();
        } else if (!hasWorkstation(world, village, ModContent.POLICE_DESK, cfg)) {
            want = Blueprint.policeStation();
        }
        if (want == null) return null;

        // A false result ends here before any stock is taken.
        if (!village.commission(want.name())) return null;
        if (!village.takeStock(cfg.buildingCommissionCost)) {
            // Not enough stock: the commission is released so it can be tried again later.
            village.cancelCommission(want.name());
            return null;
        }
        class_2338 site = Blueprint.findSite(world, village.center(), 8, (int) cfg.scoutRadius);
        if (site == null) {
            // No room yet: take the stock back rather than lose it on nothing.
            village.cancelCommission(want.name());
            village.addStock(cfg.buildingCommissionCost);
            return null;
        }
        List<BuildSite.Task> tasks = want.tasks(site);
        SiteStore.INSTANCE.addSite(world,
                new BuildSite(site, tasks, false));
        SiteStore.INSTANCE.markDirty();
        // The bunkhouse count advances only once a site is placed, so the next bunkhouse number
        // stays the same after a failed attempt.
        if (want.name().startsWith("bunkhouse")) village.addBunkhouse();
        return want.name();
    }

    /** Police and mayors work without a workstation; everyone else must find one. */
    public static boolean needsWorkstation(VillageRole role) {
        return role != VillageRole.POLICE && role != VillageRole.MAYOR;
    }

    private static boolean hasFreeWorkstation(class_3218 world, Village v, VillageRole role, Config cfg) {
        class_5321<class_4158> key = VillageCarver.poiKeyFor(RoleStatus.workstation(role));
        // A workstation with no POI key can never count as free, so that role is never staffed by
        // quota.
        if (key == null) return false;
        return world.method_19494().method_20006(e -> e.method_40225(key), v.center(),
                (int) cfg.villageRadius, class_4153.class_4155.field_18487).isPresent();
    }

    /** Adult villagers around the village centre minus the bed POIs in range. */
    public static int bedShortfall(class_3218 world, Village v, Config cfg) {
        int radius = (int) cfg.villageRadius;
        // Every bed POI in range is counted, whether claimed or not.
        long beds = world.method_19494().method_20252(
                e -> e.method_40225(class_7477.field_39291), v.center(), radius,
                class_4153.class_4155.field_18489);
        // Adults are searched within 24 blocks above and below the centre. The result is negative
        // when beds outnumber adults, for example 5 adults and 7 beds gives -2.
        long villagers = world.method_8390(class_1646.class,
                new class_238(v.center()).method_1009(radius, 24.0, radius),
                x -> x.method_5805() && !x.method_6109()).size();
        return (int) (villagers - beds);
    }

    private static boolean hasWorkstation(class_3218 world, Village v, class_2248 block, Config cfg) {
        class_4153 poi = world.method_19494();
        class_5321<class_4158> key = VillageCarver.poiKeyFor(block);
        // This returns true, unlike hasFreeWorkstation, so a building for an unkeyed workstation
        // is never commissioned.
        if (key == null) return true; // not claimable through the POI route
        // Here any existing workstation counts, occupied or not. hasFreeWorkstation instead needs
        // one with a free spot.
        return poi.method_20006(e -> e.method_40225(key), v.center(), (int) cfg.villageRadius,
                class_4153.class_4155.field_18489).isPresent();
    }
}
