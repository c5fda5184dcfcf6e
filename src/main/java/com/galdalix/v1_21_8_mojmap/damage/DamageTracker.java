/*
 * Both recordDestroyed entry points return early when the repairVillageDamage setting is off. They
 * find a village by lookup, falling back to resolve, and skip positions farther than villageRadius
 * from its center. Each repairable block is passed to record, which appends it to the first
 * unfinished repair site within MERGE_RADIUS of that site's anchor, or else starts a new site. The
 * site store is marked dirty and a debug line logged only when at least one block was recorded.
 */
package com.galdalix.v1_21_8_mojmap.damage;

import com.galdalix.v1_21_8_mojmap.Config;
import com.galdalix.v1_21_8_mojmap.GaldaLix;
import com.galdalix.v1_21_8_mojmap.build.BuildSite;
import com.galdalix.v1_21_8_mojmap.build.RepairFilter;
import com.galdalix.v1_21_8_mojmap.build.SiteStore;
import com.galdalix.v1_21_8_mojmap.village.Village;
import com.galdalix.v1_21_8_mojmap.village.VillageRegistry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Records destroyed repairable village blocks as repair work.
 *
 * <p>Each destroyed block is added to an unfinished repair site nearby, or starts a new repair site of
 * its own.
 */
public final class DamageTracker {
    /** Damage within this many blocks of an existing repair site is added to it. */
    private static final double MERGE_RADIUS = 10.0;

    private DamageTracker() {
    }

    /**
     * The village is chosen from the first position only, so later positions are kept only if they
     * fall inside that same village's radius.
     */
    public static void recordDestroyed(ServerLevel world, List<BlockPos> positions, String cause) {
        Config cfg = Config.get();
        if (!cfg.repairVillageDamage || positions.isEmpty()) {
            return;
        }
        // lookup is tried first and resolve is the fallback; no village from either means nothing
        // is recorded.
        Village village = VillageRegistry.lookup(world, positions.get(0), cfg.villageRadius);
        if (village == null) {
            village = VillageRegistry.resolve(world, positions.get(0));
        }
        if (village == null) {
            return;
        }
        // Squared distances avoid square roots; a radius of 48 compares against 2304.
        double radiusSq = cfg.villageRadius * cfg.villageRadius;
        int recorded = 0;
        for (BlockPos pos : positions) {
            // The per-event cap counts only blocks actually recorded, so skipped or rejected
            // positions do not use it up.
            if (recorded >= cfg.maxRepairBlocksPerEvent) {
                break;
            }
            if (village.center().distSqr(pos) > radiusSq) {
                continue;
            }
            // The state is read from the level at call time, so whatever stands at pos now is what
            // gets recorded.
            BlockState state = world.getBlockState(pos);
            // && short-circuits, so record runs only for repairable states, and the count rises
            // only when record reports success.
            if (RepairFilter.isRepairable(state) && record(world, pos, state)) {
                recorded++;
            }
        }
        if (recorded > 0) {
            SiteStore.INSTANCE.markDirty();
            GaldaLix.LOGGER.debug("[GaldaLix] {} damaged {} block(s) near {}",
                    cause, recorded, village.center().toShortString());
        }
    }

    /**
     * Uses the caller's state rather than reading the level, and applies the repairable check
     * before any village lookup.
     */
    public static void recordDestroyed(ServerLevel world, BlockPos pos, BlockState state, String cause) {
        Config cfg = Config.get();
        if (!cfg.repairVillageDamage || !RepairFilter.isRepairable(state)) {
            return;
        }
        Village village = VillageRegistry.lookup(world, pos, cfg.villageRadius);
        if (village == null) {
            village = VillageRegistry.resolve(world, pos);
        }
        if (village == null || village.center().distSqr(pos) > cfg.villageRadius * cfg.villageRadius) {
            return;
        }
        if (record(world, pos, state)) {
            SiteStore.INSTANCE.markDirty();
            GaldaLix.LOGGER.debug("[GaldaLix] {} damaged {}", cause, pos.toShortString());
        }
    }

    private static boolean record(ServerLevel world, BlockPos pos, BlockState state) {
        // The first qualifying site in store order wins, even if a later site is closer.
        for (BuildSite site : SiteStore.INSTANCE.sites(world)) {
            if (site.isRepair() && !site.isDone() && site.anchor().distSqr(pos) <= MERGE_RADIUS * MERGE_RADIUS) {
                // addTask's result decides whether the block counts as recorded.
                return site.addTask(pos, state);
            }
        }
        // Immutable copies keep the site's positions from changing if the caller reuses a mutable
        // BlockPos.
        BuildSite site = new BuildSite(pos.immutable(), List.of(new BuildSite.Task(pos.immutable(), state)), true);
        SiteStore.INSTANCE.addSite(world, site);
        // A newly created site always counts as one recorded block.
        return true;
    }
}
