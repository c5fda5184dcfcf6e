package com.galdalix.v1_21_8_fabric.role;

import com.galdalix.v1_21_8_fabric.Config;
import com.galdalix.v1_21_8_fabric.ModContent;
import com.galdalix.v1_21_8_fabric.build.Blueprint;
import com.galdalix.v1_21_8_fabric.build.BuildSite;
import com.galdalix.v1_21_8_fabric.build.SiteStore;
import com.galdalix.v1_21_8_fabric.build.VillageCarver;
import com.galdalix.v1_21_8_fabric.compat.Compat;
import com.galdalix.v1_21_8_fabric.village.Village;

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
 * The mayor's decisions: who the village lacks and whether it needs a building for the shortfall.
 * Pure policy over {@link Village} truth with no controller of its own, so the policy reads in one
 * place.
 */
public final class Staffing {

    private Staffing() {
    }

    /**
     * Recruit the single most under-filled profession (one per call). Candidates are unemployed
     * adults nearest the centre. Returns the hired role or {@code null}.
     */
    public static VillageRole fillVacancy(class_3218 sl, Village village, Config cfg, List<class_1646> candidates) {
        // worstGap starts at 0, so roles at or above quota are never picked. The strict > means
        // ties go to the earlier role in enum order.
        VillageRole worst = null;
        int worstGap = 0;
        for (VillageRole r : VillageRole.values()) {
            int gap = r.quota(cfg) - village.count(r);
            if (gap <= worstGap) continue;
            // Never hire a role that cannot be staffed: every role except police and the mayor
            // needs a free workstation to claim.
            if (needsWorkstation(r) && !hasFreeWorkstation(sl, village, r, cfg)) continue;
            worstGap = gap;
            worst = r;
        }
        if (worst == null) return null;

        class_1646 nearest = null;
        double bestD = Double.MAX_VALUE;
        for (class_1646 c : candidates) {
            // Babies and employed villagers are skipped. At equal distance, the earlier candidate
            // in the list wins.
            if (c.method_6109() || !Compat.isUnemployed(c)) continue;
            // Squared 3D distance, used only to compare candidates.
            double d = c.method_24515().method_10262(village.center());
            if (d < bestD) {
                bestD = d;
                nearest = c;
            }
        }
        if (nearest == null) return null;

        Compat.setProfession(nearest, worst.professionKey(), 2);
        // Records the hire in the census straight away.
        village.census().merge(worst, 1, Integer::sum);
        return worst;
    }

    /**
     * Spend {@code buildingCommissionCost} to start a building when the village lacks beds, a
     * clinic or a police station. At most one commission per call. If no site is found the stock
     * is refunded and the commission cancelled.
     */
    public static String commissionBuilding(class_3218 sl, Village village, Config cfg, long now) {
        // Order of need: beds first, then a clinic, then a police station. Only the first lack
        // found is commissioned.
        if (!cfg.mayorCommissionsBuildings) return null;
        Blueprint chosen = null;
        int shortfall = bedShortfall(sl, village, cfg);
        if (shortfall > 0) {
            chosen = Blueprint.bunkhouse(village.bunkhouses() + 1);
        } else if (!hasWorkstation(sl, village, ModContent.APOTHECARY_TABLE, cfg)) {
            chosen = Blueprint.clinic();
        } else if (!hasWorkstation(sl, village, ModContent.POLICE_DESK, cfg)) {
            chosen = Blueprint.policeStation();
        }
        if (chosen == null) return null;
        // If the village refuses the commission, return before any stock is spent.
        if (!village.commission(chosen.name())) return null;

        // Stock is taken before the site search, so every later failure path must both cancel the
        // commission and refund the cost.
        if (!village.takeStock(cfg.buildingCommissionCost)) {
            village.cancelCommission(chosen.name());
            return null;
        }
        class_2338 site = Blueprint.findSite(sl, village.center(), 8, (int) cfg.scoutRadius);
        if (site == null) {
            village.cancelCommission(chosen.name());
            village.addStock(cfg.buildingCommissionCost);
            return null;
        }
        List<BuildSite.Task> tasks = chosen.tasks(site);
        SiteStore.INSTANCE.addSite(sl, new BuildSite(site, tasks, false));
        SiteStore.INSTANCE.markDirty();
        // The bunkhouse count rises only once the site is stored, so the next call numbers its
        // bunkhouse count + 1.
        if (chosen.name().startsWith("bunkhouse")) village.addBunkhouse();
        return chosen.name();
    }

    public static boolean needsWorkstation(VillageRole r) {
        return r != VillageRole.POLICE && r != VillageRole.MAYOR;
    }

    /** Does the village have a workstation for this role with room for another worker? */
    private static boolean hasFreeWorkstation(class_3218 sl, Village village, VillageRole r, Config cfg) {
        class_5321<class_4158> poi = VillageCarver.poiKeyFor(RoleStatus.workstation(r));
        // Unlike hasWorkstation, a block without a POI type counts as having no free station here,
        // so that role is never hired.
        if (poi == null) return false;
        return sl.method_19494().method_20006(e -> e.method_40225(poi), village.center(),
                (int) cfg.villageRadius, class_4153.class_4155.field_18487)
                .isPresent();
    }

    /** How many more adult villagers than beds there are in range. */
    public static int bedShortfall(class_3218 sl, Village village, Config cfg) {
        int r = (int) cfg.villageRadius;
        long beds = sl.method_19494().method_20252(e -> e.method_40225(class_7477.field_39291),
                village.center(), r, class_4153.class_4155.field_18489);
        long people = sl.method_8390(class_1646.class,
                new class_238(village.center()).method_1009(r, 24.0, r),
                v -> v.method_5805() && !v.method_6109()).size();
        // Negative when beds outnumber adults. The commission path acts only when this is above 0.
        // Adults are counted within 24 blocks up or down.
        return (int) (people - beds);
    }

    private static boolean hasWorkstation(class_3218 sl, Village village, class_2248 block, Config cfg) {
        class_4153 poi = sl.method_19494();
        class_5321<class_4158> key = VillageCarver.poiKeyFor(block);
        if (key == null) return true; // a block without a POI type counts as present
        return poi.method_20006(e -> e.method_40225(key), village.center(), (int) cfg.villageRadius,
                class_4153.class_4155.field_18489)
                .isPresent();
    }
}
