package com.galdalix.v1_21_11_mojmap.damage;

import com.galdalix.v1_21_11_mojmap.Config;
import com.galdalix.v1_21_11_mojmap.GaldaLix;
import com.galdalix.v1_21_11_mojmap.build.BuildSite;
import com.galdalix.v1_21_11_mojmap.build.RepairFilter;
import com.galdalix.v1_21_11_mojmap.build.SiteStore;
import com.galdalix.v1_21_11_mojmap.village.Village;
import com.galdalix.v1_21_11_mojmap.village.VillageRegistry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Records blocks destroyed inside a village as repair tasks for the builders.
 *
 * <p>Damage close to an open repair {@link BuildSite} is added to that site;
 * otherwise a new repair site is created for it.
 */
public final class DamageTracker {

    /** Damage within this many blocks of an open repair site joins that site. */
    private static final double MERGE_RADIUS = 10;

    private DamageTracker() {}

    /** A batch of destroyed blocks. Resolves the village once from the first
     *  position, then records at most {@code maxRepairBlocksPerEvent} blocks
     *  through {@link #record}. */
    public static void recordDestroyed(ServerLevel world, List<BlockPos> positions,
            String cause) {
        Config cfg = Config.get();
        // Stops when repair is disabled, and the empty-list check also protects the
        // positions.get(0) below.
        if (!cfg.repairVillageDamage || positions.isEmpty()) return;

        BlockPos sample = positions.get(0);
        // The whole batch is assigned to the village of its first position. If lookup by radius
        // finds none, resolve is tried, and a batch near no village is dropped.
        Village village = VillageRegistry.lookup(world, sample, cfg.villageRadius);
        if (village == null) village = VillageRegistry.resolve(world, sample);
        if (village == null) return;

        // Squared distances avoid a square root; a radius of 48 gives a limit of 2304.
        double radiusSq = cfg.villageRadius * cfg.villageRadius;
        int recorded = 0;
        for (BlockPos pos : positions) {
            // Only blocks actually recorded count toward the cap, not those skipped as out of
            // range or not repairable.
            if (recorded >= cfg.maxRepairBlocksPerEvent) break;
            if (village.center().distSqr(pos) > radiusSq) continue;
            // The state is read from the world now, so this overload must run before the blocks
            // are removed or it records their replacement.
            BlockState state = world.getBlockState(pos);
            if (RepairFilter.isRepairable(state) && record(world, pos, state)) {
                recorded++;
            }
        }
        // Marks the store dirty once per batch, and only if something was recorded.
        if (recorded > 0) {
            SiteStore.INSTANCE.markDirty();
            GaldaLix.LOGGER.debug("[GaldaLix] {} damaged {} block(s) near {}",
                    cause, recorded, village.center().toShortString());
        }
    }

    /** A single destroyed block, given with the state it had. */
    public static void recordDestroyed(ServerLevel world, BlockPos pos,
            BlockState state, String cause) {
        Config cfg = Config.get();
        if (!cfg.repairVillageDamage || !RepairFilter.isRepairable(state)) return;

        Village village = VillageRegistry.lookup(world, pos, cfg.villageRadius);
        if (village == null) village = VillageRegistry.resolve(world, pos);
        if (village == null) return;

        double radiusSq = cfg.villageRadius * cfg.villageRadius;
        // Uses the same squared-radius bound as the batch overload.
        if (village.center().distSqr(pos) > radiusSq) return;

        if (record(world, pos, state)) {
            SiteStore.INSTANCE.markDirty();
            GaldaLix.LOGGER.debug("[GaldaLix] {} damaged {}", cause, pos.toShortString());
        }
    }

    private static boolean record(ServerLevel world, BlockPos pos, BlockState original) {
        double mergeSq = MERGE_RADIUS * MERGE_RADIUS;
        for (BuildSite site : SiteStore.INSTANCE.sites(world)) {
            // The first open repair site within MERGE_RADIUS, in store order, takes the block. If
            // addTask refuses it, no new site is created.
            if (site.isRepair() && !site.isDone() && site.anchor().distSqr(pos) <= mergeSq) {
                return site.addTask(pos, original);
            }
        }

        // The position is copied with immutable() because the caller's BlockPos may be mutable and
        // reused.
        BuildSite site = new BuildSite(pos.immutable(),
                List.of(new BuildSite.Task(pos.immutable(), original)), true);
        SiteStore.INSTANCE.addSite(world, site);
        return true;
    }

}
