/*
 * Turns reports of destroyed blocks into repair tasks: a report passes only when repair is enabled
 * in Config, then is tied to a village and kept only for blocks within the village radius that
 * RepairFilter accepts. record() adds each surviving block to the first unfinished repair site
 * whose anchor lies within MERGE_RADIUS, or else opens a new repair site at that block. The shared
 * SiteStore.INSTANCE is marked dirty only when at least one task was actually added.
 */
package com.galdalix.v1_21_1_fabric.damage;

import com.galdalix.v1_21_1_fabric.Config;
import com.galdalix.v1_21_1_fabric.GaldaLix;
import com.galdalix.v1_21_1_fabric.build.BuildSite;
import com.galdalix.v1_21_1_fabric.build.RepairFilter;
import com.galdalix.v1_21_1_fabric.build.SiteStore;
import com.galdalix.v1_21_1_fabric.village.Village;
import com.galdalix.v1_21_1_fabric.village.VillageRegistry;

import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;

/** Feeds flagged damage into the repair system. */
public final class DamageTracker {
    private DamageTracker() {}

    /** Blocks farther than this from an existing site anchor start a new repair site. */
    private static final double MERGE_RADIUS = 10.0;

    public static void recordDestroyed(class_3218 world, List<class_2338> positions, String cause) {
        Config cfg = Config.get();
        if (!cfg.repairVillageDamage || positions.isEmpty()) return;

        // The first position alone picks the village; every other position is then measured
        // against that village's center.
        Village village = VillageRegistry.lookup(world, positions.get(0), cfg.villageRadius);
        if (village == null) village = VillageRegistry.resolve(world, positions.get(0));
        if (village == null) return;

        // Distances are compared squared: with villageRadius 32, maxSq is 1024, so a block 33 away
        // (1089) is skipped.
        double maxSq = cfg.villageRadius * cfg.villageRadius;
        int recorded = 0;
        for (class_2338 pos : positions) {
            // The cap counts only recorded blocks, so skipped or rejected positions do not use it
            // up.
            if (recorded >= cfg.maxRepairBlocksPerEvent) break;
            if (village.center().method_10262(pos) > maxSq) continue;
            // The state is read from the world at call time, unlike the single-block overload,
            // which receives the state as a parameter.
            class_2680 state = world.method_8320(pos);
            if (!RepairFilter.isRepairable(state)) continue;
            if (record(world, pos, state)) recorded++;
        }
        if (recorded > 0) {
            SiteStore.INSTANCE.markDirty();
            GaldaLix.LOGGER.debug("[GaldaLix] {} damaged {} block(s) near {}", cause, recorded, village.center().method_23854());
        }
    }

    public static void recordDestroyed(class_3218 world, class_2338 pos, class_2680 state, String cause) {
        Config cfg = Config.get();
        if (!cfg.repairVillageDamage || !RepairFilter.isRepairable(state)) return;

        Village village = VillageRegistry.lookup(world, pos, cfg.villageRadius);
        if (village == null) village = VillageRegistry.resolve(world, pos);
        // Same village lookup and squared-radius check as the list overload, applied to one block.
        if (village == null || village.center().method_10262(pos) > cfg.villageRadius * cfg.villageRadius) return;

        if (record(world, pos, state)) {
            SiteStore.INSTANCE.markDirty();
            GaldaLix.LOGGER.debug("[GaldaLix] {} damaged {}", cause, pos.method_23854());
        }
    }

    private static boolean record(class_3218 world, class_2338 pos, class_2680 state) {
        for (BuildSite site : SiteStore.INSTANCE.sites(world)) {
            // MERGE_RADIUS squared is 100: a block 9 away (81) joins the site, one 11 away (121)
            // does not. The first matching site takes the block and its addTask result is returned
            // as is, with no fallback to later sites.
            if (!site.isRepair() || site.isDone() || site.anchor().method_10262(pos) > MERGE_RADIUS * MERGE_RADIUS) continue;
            return site.addTask(pos, state);
        }
        // With no nearby open repair site, a new site starts with this block as both its anchor
        // and its only task, and always counts as recorded.
        BuildSite site = new BuildSite(pos.method_10062(), List.of(new BuildSite.Task(pos.method_10062(), state)), true);
        SiteStore.INSTANCE.addSite(world, site);
        return true;
    }
}
