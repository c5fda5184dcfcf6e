package com.galdalix.role;

import com.galdalix.Config;
import com.galdalix.ModContent;
import com.galdalix.build.Blueprint;
import com.galdalix.build.BuildSite;
import com.galdalix.build.SiteStore;
import com.galdalix.build.VillageCarver;
import com.galdalix.village.Village;

import java.util.List;

import net.minecraft.class_1646;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import net.minecraft.class_3850;
import net.minecraft.class_3852;
import net.minecraft.class_4153;
import net.minecraft.class_4158;
import net.minecraft.class_5321;
import net.minecraft.class_7477;

/**
 * The mayor's staffing orders. The mayor reads the census and POIs and acts through village state.
 */
public final class Staffing {

    private Staffing() {}

    /**
     * Converts the unemployed adult nearest to the village centre into the role with the largest
     * quota gap, skipping roles whose workstation has no free spot. At most one per pass.
     *
     * @return the newly staffed role, or null
     */
    public static VillageRole fillVacancy(final class_3218 world, final Village village,
            final Config cfg, final List<class_1646> residents) {
        VillageRole shortest = null;
        int worstGap = 0;
        for (final VillageRole role : VillageRole.values()) {
            final int gap = role.quota(cfg) - village.count(role);
            // Only strictly positive gaps count, and ties keep the earlier role in enum order. For
            // example, quota 3 with 1 present gives a gap of 2, which beats a later gap of 2.
            if (gap > worstGap
                    && (!needsWorkstation(role) || hasFreeWorkstation(world, village, role, cfg))) {
                worstGap = gap;
                shortest = role;
            }
        }
        // When no role has an open, staffable slot, residents are never scanned.
        if (shortest == null) return null;
        // Only unemployed adults are candidates; the one nearest the centre is chosen.
        class_1646 candidate = null;
        double best = Double.MAX_VALUE;
        for (final class_1646 v : residents) {
            if (v.method_6109() || !v.method_7231().comp_3521().method_40225(class_3852.field_17051)) continue;
            final double d = v.method_24515().method_10262(village.center());
            if (d < best) {
                best = d;
                candidate = v;
            }
        }
        if (candidate == null) return null;
        final class_3850 data = candidate.method_7231();
        // Keeps the villager's existing type (comp_3520) and sets the level to 2.
        candidate.method_7195(new class_3850(data.comp_3520(), shortest.profession(), 2));
        // The census is bumped immediately rather than waiting for the next census pass.
        village.census().merge(shortest, 1, Integer::sum);
        return shortest;
    }

    /**
     * Commissions one building when needed: a bunkhouse while beds trail the adult residents,
     * otherwise a clinic while the village has no apothecary table, otherwise a police station
     * while there is no police desk. The cost is taken from village stock and refunded when no
     * site is found.
     *
     * @return the commissioned building's name, or null
     */
    public static String commissionBuilding(final class_3218 world, final Village village,
            final Config cfg, final long now) {
        if (!cfg.mayorCommissionsBuildings) return null;
        Blueprint blueprint = null;
        final int shortfall = bedShortfall(world, village, cfg);
        if (shortfall > 0) {
            blueprint = Blueprint.bunkhouse(village.bunkhouses() + 1);
        } else if (!hasWorkstation(world, village, ModContent.APOTHECARY_TABLE, cfg)) {
            blueprint = Blueprint.clinic();
        } else if (!hasWorkstation(world, village, ModContent.POLICE_DESK, cfg)) {
            blueprint = Blueprint.policeStation();
        }
        if (blueprint == null) return null;
        // The commission is reserved before stock is taken, and each later failure undoes the
        // earlier steps. A false here stops before any stock is spent.
        if (!village.commission(blueprint.name())) return null;
        if (!village.takeStock(cfg.buildingCommissionCost)) {
            village.cancelCommission(blueprint.name());
            return null;
        }
        final class_2338 site = Blueprint.findSite(world, village.center(), 8, (int) cfg.scoutRadius);
        if (site == null) {
            village.cancelCommission(blueprint.name());
            // The refund matches the cost taken above, so a failed site search leaves stock
            // unchanged.
            village.addStock(cfg.buildingCommissionCost);
            return null;
        }
        final List<BuildSite.Task> tasks = blueprint.tasks(site);
        SiteStore.INSTANCE.addSite(world, new BuildSite(site, tasks, false));
        SiteStore.INSTANCE.markDirty();
        // The bunkhouse count rises only once a site is stored, and it numbers the next bunkhouse
        // blueprint. This relies on the "bunkhouse" name prefix.
        if (blueprint.name().startsWith("bunkhouse")) village.addBunkhouse();
        return blueprint.name();
    }

    /** Roles that require a workstation: never staffed without a free one. */
    public static boolean needsWorkstation(final VillageRole role) {
        // RoleStatus.describe also skips its workstation check for these two roles.
        return role != VillageRole.POLICE && role != VillageRole.MAYOR;
    }

    /** A workstation of this role with free space within the village. */
    private static boolean hasFreeWorkstation(final class_3218 world, final Village village,
            final VillageRole role, final Config cfg) {
        final class_5321<class_4158> key = VillageCarver.poiKeyFor(RoleStatus.workstation(role));
        // A role whose workstation has no POI kind is never seen as free, so it is never staffed.
        // In hasWorkstation, the same case counts as present.
        if (key == null) return false;
        // The occupancy filter differs from the one hasWorkstation uses (field_18487 here,
        // field_18489 there).
        return world.method_19494().method_20006(entry -> entry.method_40225(key),
                village.center(), (int) cfg.villageRadius, class_4153.class_4155.field_18487).isPresent();
    }

    public static int bedShortfall(final class_3218 world, final Village village, final Config cfg) {
        final int radius = (int) cfg.villageRadius;
        final long beds = world.method_19494().method_20252(
                entry -> entry.method_40225(class_7477.field_39291),
                village.center(), radius, class_4153.class_4155.field_18489);
        final long villagers = world.method_8390(class_1646.class,
                new class_238(village.center()).method_1009(radius, 24.0, radius),
                v -> v.method_5805() && !v.method_6109()).size();
        // This can be negative when beds outnumber adults, and only values above 0 trigger a
        // bunkhouse. For example, 7 adults and 5 beds give 2. Villagers are counted within 24
        // blocks vertically.
        return (int) (villagers - beds);
    }

    /** Whether any POI of this block's kind exists within the village; blocks without a POI count as present. */
    private static boolean hasWorkstation(final class_3218 world, final Village village, final class_2248 block,
            final Config cfg) {
        final class_4153 poi = world.method_19494();
        final class_5321<class_4158> key = VillageCarver.poiKeyFor(block);
        if (key == null) return true; // no POI kind — nothing to commission
        return poi
                .method_20006(entry -> entry.method_40225(key),
                        village.center(), (int) cfg.villageRadius, class_4153.class_4155.field_18489)
                .isPresent();
    }
}
