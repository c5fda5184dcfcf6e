package com.galdalix.v1_21_1_fabric.role;

import com.galdalix.v1_21_1_fabric.Config;
import com.galdalix.v1_21_1_fabric.ModContent;
import com.galdalix.v1_21_1_fabric.build.Blueprint;
import com.galdalix.v1_21_1_fabric.build.BuildSite;
import com.galdalix.v1_21_1_fabric.build.SiteStore;
import com.galdalix.v1_21_1_fabric.build.VillageCarver;
import com.galdalix.v1_21_1_fabric.compat.Compat;
import com.galdalix.v1_21_1_fabric.village.Village;

import java.util.List;

import net.minecraft.class_1646;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import net.minecraft.class_4153;
import net.minecraft.class_7477;

/** Fills role vacancies and commissions new village buildings. */
public final class Staffing {
    private Staffing() {}

    /**
     * If some role is short of its quota, give that role to the unemployed
     * adult resident closest to the village centre. Returns the role filled,
     * or null.
     */
    public static VillageRole fillVacancy(class_3218 world, Village village, Config cfg,
                                          List<class_1646> residents) {
        // Picks the largest shortfall. Because the comparison is strict, ties go to the role
        // declared first in VillageRole.
        VillageRole worst = null;
        int worstShort = 0;
        for (VillageRole role : VillageRole.values()) {
            int short_ = role.quota(cfg) - village.count(role);
            if (short_ > worstShort) {
                // A role whose workstation is missing from the village is passed over, so the
                // next-worst role can be filled instead.
                if (!needsWorkstation(role) || hasFreeWorkstation(world, village, role, cfg)) {
                    worstShort = short_;
                    worst = role;
                }
            }
        }
        if (worst == null) return null;

        class_1646 chosen = null;
        double bestDistSq = Double.MAX_VALUE;
        for (class_1646 v : residents) {
            // Babies and already employed villagers are never chosen.
            if (v.method_6109() || !Compat.isUnemployed(v)) continue;
            double d = v.method_24515().method_10262(village.center());
            if (d < bestDistSq) {
                bestDistSq = d;
                chosen = v;
            }
        }
        // Nobody is eligible: no role is assigned and the census is left unchanged.
        if (chosen == null) return null;

        Compat.setProfession(chosen, worst.professionKey(), 2);
        // Records the hire right away instead of waiting for a recount.
        village.census().merge(worst, 1, Integer::sum);
        return worst;
    }

    /**
     * Orders one new building, in priority order: a bunkhouse when beds are
     * short, else a clinic, else a police station. Pays from the village
     * stock and refunds it when no site is found. Returns the blueprint name,
     * or null when nothing was commissioned.
     */
    public static String commissionBuilding(class_3218 world, Village village, Config cfg, long now) {
        if (!cfg.mayorCommissionsBuildings) return null;
        Blueprint blueprint = null;
        // Priority order: beds first, then the apothecary table, then the police desk. At most one
        // building per call.
        int shortfall = bedShortfall(world, village, cfg);
        if (shortfall > 0) {
            blueprint = Blueprint.bunkhouse(village.bunkhouses() + 1);
        } else if (!hasWorkstation(world, village, ModContent.APOTHECARY_TABLE, cfg)) {
            blueprint = Blueprint.clinic();
        } else if (!hasWorkstation(world, village, ModContent.POLICE_DESK, cfg)) {
            blueprint = Blueprint.policeStation();
        }
        if (blueprint == null) return null;
        // A refused commission returns before any stock is taken.
        if (!village.commission(blueprint.name())) return null;
        // The commission is reserved before paying. If the village can't pay, the reservation is
        // released so a later call can retry.
        if (!village.takeStock(cfg.buildingCommissionCost)) {
            village.cancelCommission(blueprint.name());
            return null;
        }
        class_2338 site = Blueprint.findSite(world, village.center(), 8, (int) cfg.scoutRadius);
        // No site: undo both the commission and the payment, leaving the village as it was.
        if (site == null) {
            village.cancelCommission(blueprint.name());
            village.addStock(cfg.buildingCommissionCost);
            return null;
        }
        List<BuildSite.Task> tasks = blueprint.tasks(site);
        SiteStore.INSTANCE.addSite(world, new BuildSite(site, tasks, false));
        SiteStore.INSTANCE.markDirty();
        // The bunkhouse count rises only once a site is actually stored. It is matched on the name
        // prefix.
        if (blueprint.name().startsWith("bunkhouse")) village.addBunkhouse();
        return blueprint.name();
    }

    /** The roles that need a free workstation in the village to employ anyone. */
    public static boolean needsWorkstation(VillageRole role) {
        return role != VillageRole.POLICE && role != VillageRole.MAYOR;
    }

    private static boolean hasFreeWorkstation(class_3218 world, Village village,
                                              VillageRole role, Config cfg) {
        var key = VillageCarver.poiKeyFor(RoleStatus.workstation(role));
        // A block with no POI key counts as "no free workstation" here, so that role is never
        // filled. hasWorkstation treats the same case the opposite way.
        if (key == null) return false;
        // Uses a different occupancy filter from hasWorkstation and bedShortfall.
        return world.method_19494()
                .method_20006(e -> e.method_40225(key), village.center(),
                        (int) cfg.villageRadius,
                        class_4153.class_4155.field_18487)
                .isPresent();
    }

    /**
     * How many beds the village is short of: living adult villagers in range
     * minus beds in range. Positive means some adults have no bed.
     */
    public static int bedShortfall(class_3218 world, Village village, Config cfg) {
        int radius = (int) cfg.villageRadius;
        long beds = world.method_19494()
                .method_20252(e -> e.method_40225(class_7477.field_39291),
                        village.center(), radius,
                        class_4153.class_4155.field_18489);
        // Counts adults within the radius horizontally and 24 blocks up or down.
        long people = world.method_8390(class_1646.class,
                new class_238(village.center()).method_1009(radius, 24.0, radius),
                v -> v.method_5805() && !v.method_6109()).size();
        // Negative when beds are spare. For example, 7 adults and 5 beds give 2; 4 adults and 6
        // beds give -2.
        return (int) (people - beds);
    }

    private static boolean hasWorkstation(class_3218 world, Village village,
                                          class_2248 block, Config cfg) {
        class_4153 poi = world.method_19494();
        var key = VillageCarver.poiKeyFor(block);
        // An unknown POI key counts as present, so commissionBuilding never orders a building for
        // that block.
        if (key == null) return true;
        return poi.method_20006(e -> e.method_40225(key), village.center(),
                (int) cfg.villageRadius, class_4153.class_4155.field_18489)
                .isPresent();
    }
}
