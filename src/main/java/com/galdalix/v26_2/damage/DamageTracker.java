package com.galdalix.v26_2.damage;

import com.galdalix.v26_2.Config;
import com.galdalix.v26_2.GaldaLix;
import com.galdalix.v26_2.build.BuildSite;
import com.galdalix.v26_2.build.RepairFilter;
import com.galdalix.v26_2.build.SiteStore;
import com.galdalix.v26_2.village.Village;
import com.galdalix.v26_2.village.VillageRegistry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Records destruction inside a village so the builders can repair it.
 */
public final class DamageTracker {

    /** Destruction "close enough" to fold into an existing site. */
    private static final double MERGE_RADIUS = 10.0;

    private DamageTracker() {}

    /**
     * A broken block that should be repaired.
     *
     * <p>Blocks that {@link RepairFilter} rejects are ignored.
     */
    public static void recordDestroyed(ServerLevel world, BlockPos pos, BlockState damaged, String cause) {
        Config cfg = Config.get();
        if (!cfg.repairVillageDamage) return;
        // The filter runs on the passed state before any village lookup, so rejected blocks cost
        // nothing more.
        if (!RepairFilter.isRepairable(damaged)) return;

        Village village = VillageRegistry.lookup(world, pos, cfg.villageRadius);
        // An existing village near the position is preferred; resolve is the fallback.
        if (village == null) village = VillageRegistry.resolve(world, pos);
        if (village == null) return;

        // Skip blocks outside the village radius.
        if (village.center().distSqr(pos) > cfg.villageRadius * cfg.villageRadius) return;

        // Marks dirty only when a task was actually added.
        if (record(world, pos, damaged)) {
            SiteStore.INSTANCE.markDirty();
            GaldaLix.LOGGER.debug("[GaldaLix] {} damaged {}", cause, pos.toShortString());
        }
    }

    /**
     * Bulk entry point; the village is found from the first position and at
     * most {@code maxRepairBlocksPerEvent} blocks are recorded.
     */
    public static void recordDestroyed(ServerLevel world, List<BlockPos> positions, String cause) {
        Config cfg = Config.get();
        if (!cfg.repairVillageDamage) return;
        if (positions.isEmpty()) return;

        // All positions are checked against the village found from the first one, even if others
        // lie nearer another village.
        BlockPos anchor = positions.get(0);
        Village village = VillageRegistry.lookup(world, anchor, cfg.villageRadius);
        if (village == null) village = VillageRegistry.resolve(world, anchor);
        if (village == null) return;

        // Compared against distSqr to avoid square roots, e.g. radius 32 gives 1024.
        double villageRadiusSq = cfg.villageRadius * cfg.villageRadius;
        int recorded = 0;
        for (BlockPos pos : positions) {
            // Only recorded blocks count toward the cap; skipped ones don't. A cap of 0 or less
            // records nothing.
            if (recorded >= cfg.maxRepairBlocksPerEvent) break;
            if (village.center().distSqr(pos) > villageRadiusSq) continue;

            // Reads the live world state, so this must be called while the blocks are still
            // present, before they are removed.
            BlockState state = world.getBlockState(pos);
            if (!RepairFilter.isRepairable(state)) continue;
            if (record(world, pos, state)) recorded++;
        }

        if (recorded > 0) {
            SiteStore.INSTANCE.markDirty();
            GaldaLix.LOGGER.debug("[GaldaLix] {} damaged {} block(s) near {}",
                cause, recorded, village.center().toShortString());
        }
    }

    /** Fold the block into a nearby repair site, or start a new one. */
    private static boolean record(ServerLevel world, BlockPos pos, BlockState damaged) {
        // The first open repair site within 10 blocks (100 squared) wins, not the nearest one.
        for (BuildSite site : SiteStore.INSTANCE.sites(world)) {
            if (site.isRepair() && !site.isDone()
                && site.anchor().distSqr(pos) <= MERGE_RADIUS * MERGE_RADIUS) {
                // The addTask result is returned as is; if it refuses the block, no new site is
                // created.
                return site.addTask(pos, damaged);
            }
        }

        // Immutable copies, since the caller's position may be a mutable one that is reused.
        BuildSite fresh = new BuildSite(
            pos.immutable(),
            List.of(new BuildSite.Task(pos.immutable(), damaged)),
            true);
        SiteStore.INSTANCE.addSite(world, fresh);
        return true;
    }
}
