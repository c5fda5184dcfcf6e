package com.galdalix.damage;

import com.galdalix.Config;
import com.galdalix.GaldaLix;
import com.galdalix.build.BuildSite;
import com.galdalix.build.RepairFilter;
import com.galdalix.build.SiteStore;
import com.galdalix.village.Village;
import com.galdalix.village.VillageRegistry;

import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;

/**
 * Turns world damage into repair work.  Every broken block is checked against the repair filter and,
 * if its position lies inside a village, queued as a task on a nearby unfinished repair
 * {@link BuildSite} or on a new one.
 */
public final class DamageTracker {
    /**
     * Compared as a square against squared distances, so 10.0 means a task merges into a repair
     * site whose anchor is within 10 blocks (100 squared).
     */
    private static final double MERGE_RADIUS = 10.0;

    private DamageTracker() {
    }

    /** A batch of blocks destroyed together, e.g. by an explosion, near a village. */
    public static void recordDestroyed(class_3218 world, List<class_2338> positions, String cause) {
        Config cfg = Config.get();
        if (!cfg.repairVillageDamage || positions.isEmpty()) return;
        // Only the first position picks the village, so the whole batch is judged against that
        // village's radius.
        class_2338 sample = positions.get(0);
        // Fall back to resolving a village when none is registered nearby.
        Village village = VillageRegistry.lookup(world, sample, cfg.villageRadius);
        if (village == null) village = VillageRegistry.resolve(world, sample);
        if (village == null) return;
        // Squared so it can be compared with method_10262 results. For example, a radius of 32
        // gives 1024.
        double radiusSq = cfg.villageRadius * cfg.villageRadius;
        int recorded = 0;
        for (class_2338 pos : positions) {
            // The cap counts only blocks actually recorded. Skipped or rejected positions do not
            // use it up.
            if (recorded >= cfg.maxRepairBlocksPerEvent) break;
            if (village.center().method_10262(pos) > radiusSq) continue;
            // This reads the world's current state, so it must run before the blocks are cleared.
            class_2680 state = world.method_8320(pos);
            if (!RepairFilter.isRepairable(state)) continue;
            // A task that an existing site rejects is not counted.
            if (record(world, pos, state)) recorded++;
        }
        // Marked dirty once per batch rather than once per block.
        if (recorded > 0) {
            SiteStore.INSTANCE.markDirty();
            GaldaLix.LOGGER.debug("[GaldaLix] {} damaged {} block(s) near {}",
                    cause, recorded, village.center().method_23854());
        }
    }

    /** A single broken block, e.g. removed by a player. */
    public static void recordDestroyed(class_3218 world, class_2338 pos, class_2680 state, String cause) {
        Config cfg = Config.get();
        if (!cfg.repairVillageDamage || !RepairFilter.isRepairable(state)) return;
        Village village = VillageRegistry.lookup(world, pos, cfg.villageRadius);
        if (village == null) village = VillageRegistry.resolve(world, pos);
        // The lookup can return a village whose center lies beyond the radius, so the distance is
        // checked here.
        if (village == null || village.center().method_10262(pos) > cfg.villageRadius * cfg.villageRadius) return;
        if (record(world, pos, state)) {
            SiteStore.INSTANCE.markDirty();
            GaldaLix.LOGGER.debug("[GaldaLix] {} damaged {}", cause, pos.method_23854());
        }
    }

    /** Adds a repair task to an unfinished repair site near {@code pos}, else a new repair site. */
    private static boolean record(class_3218 world, class_2338 pos, class_2680 state) {
        // The first unfinished repair site in range wins. Store order decides between overlapping
        // sites.
        for (BuildSite site : SiteStore.INSTANCE.sites(world)) {
            if (!site.isRepair() || site.isDone()) continue;
            if (site.anchor().method_10262(pos) > MERGE_RADIUS * MERGE_RADIUS) continue;
            // The result of addTask is returned as is. No new site is created when addTask refuses
            // the task.
            return site.addTask(pos, state);
        }
        // The new site is anchored at the broken block, holds that block as its only task, and is
        // flagged as a repair site with true.
        BuildSite site = new BuildSite(pos.method_10062(),
                List.of(new BuildSite.Task(pos.method_10062(), state)), true);
        SiteStore.INSTANCE.addSite(world, site);
        return true;
    }
}
