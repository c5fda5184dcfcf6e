package com.galdalix.v1_21_1_mojmap.damage;

import com.galdalix.v1_21_1_mojmap.Config;
import com.galdalix.v1_21_1_mojmap.GaldaLix;
import com.galdalix.v1_21_1_mojmap.build.BuildSite;
import com.galdalix.v1_21_1_mojmap.build.RepairFilter;
import com.galdalix.v1_21_1_mojmap.build.SiteStore;
import com.galdalix.v1_21_1_mojmap.village.Village;
import com.galdalix.v1_21_1_mojmap.village.VillageRegistry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Records blocks destroyed inside a known village as repair work ({@link BuildSite}s tagged
 * {@code repair}). Only blocks within the village radius are recorded, and breaks close to an
 * existing active repair site are added to that site instead of opening a new one.
 */
public final class DamageTracker {

    /** Distance within which a break joins an existing repair site. */
    private static final double MERGE_RADIUS = 10.0;

    private DamageTracker() {}

    /** Record every repairable block among the given positions (village- and opt-in gated). */
    public static void recordDestroyed(ServerLevel world, List<BlockPos> positions, String cause) {
        Config cfg = Config.get();
        // The empty check must come first because the lookup below reads positions.get(0).
        if (!cfg.repairVillageDamage || positions.isEmpty()) return;
        // The whole batch is assigned to the village found at the first position; a cheap radius
        // lookup runs before resolve.
        Village village = VillageRegistry.lookup(world, positions.get(0), cfg.villageRadius);
        if (village == null) village = VillageRegistry.resolve(world, positions.get(0));
        if (village == null) return;
        // Compares squared distances, so a radius of 48 means 2304.
        double radiusSq = cfg.villageRadius * cfg.villageRadius;
        int count = 0;
        for (BlockPos pos : positions) {
            // The cap counts recorded blocks only, not positions scanned or skipped.
            if (count >= cfg.maxRepairBlocksPerEvent) break;
            if (village.center().distSqr(pos) > radiusSq) continue;
            BlockState state = world.getBlockState(pos);
            if (!RepairFilter.isRepairable(state)) continue;
            // Counts a block only when record reports a task added.
            if (record(world, pos, state)) count++;
        }
        if (count > 0) {
            // Marks the store dirty once per batch instead of once per block.
            SiteStore.INSTANCE.markDirty();
            GaldaLix.LOGGER.debug("[GaldaLix] {} damaged {} block(s) near {}",
                    cause, count, village.center().toShortString());
        }
    }

    /** Record one destroyed block whose state was captured by the caller. */
    public static void recordDestroyed(ServerLevel world, BlockPos pos, BlockState state, String cause) {
        Config cfg = Config.get();
        // The state check runs before any village lookup so that unrepairable blocks cost nothing.
        if (!cfg.repairVillageDamage || !RepairFilter.isRepairable(state)) return;
        Village village = VillageRegistry.lookup(world, pos, cfg.villageRadius);
        if (village == null) village = VillageRegistry.resolve(world, pos);
        if (village == null) return;
        if (village.center().distSqr(pos) > cfg.villageRadius * cfg.villageRadius) return;
        if (record(world, pos, state)) {
            SiteStore.INSTANCE.markDirty();
            GaldaLix.LOGGER.debug("[GaldaLix] {} damaged {}", cause, pos.toShortString());
        }
    }

    /**
     * Append a broken block to the first nearby active repair site, or open a new one.
     */
    private static boolean record(ServerLevel world, BlockPos pos, BlockState state) {
        for (BuildSite site : SiteStore.INSTANCE.sites(world)) {
            if (!site.isRepair() || site.isDone()) continue;
            // The first matching site in store order wins, even if a later one is closer.
            if (site.anchor().distSqr(pos) <= MERGE_RADIUS * MERGE_RADIUS) {
                return site.addTask(pos, state);
            }
        }
        // Immutable copies are needed because callers may pass mutable positions that are reused.
        BuildSite site = new BuildSite(pos.immutable(),
                List.of(new BuildSite.Task(pos.immutable(), state)), true);
        SiteStore.INSTANCE.addSite(world, site);
        return true;
    }
}
