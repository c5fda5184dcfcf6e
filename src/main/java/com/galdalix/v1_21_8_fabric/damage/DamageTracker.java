package com.galdalix.v1_21_8_fabric.damage;

import com.galdalix.v1_21_8_fabric.Config;
import com.galdalix.v1_21_8_fabric.GaldaLix;
import com.galdalix.v1_21_8_fabric.build.BuildSite;
import com.galdalix.v1_21_8_fabric.build.RepairFilter;
import com.galdalix.v1_21_8_fabric.build.SiteStore;
import com.galdalix.v1_21_8_fabric.village.Village;
import com.galdalix.v1_21_8_fabric.village.VillageRegistry;

import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;

/**
 * Records destroyed village blocks into auto-repair sites. Only blocks that
 * {@link RepairFilter} accepts and that lie within the village radius of a known
 * or resolvable village are recorded.
 *
 * <p>Gated by {@link com.galdalix.v1_21_8_fabric.Config#repairVillageDamage} and
 * {@link com.galdalix.v1_21_8_fabric.Config#maxRepairBlocksPerEvent}. All work
 * is bounded per event (position cap + distance squared vs radius, no full scan).
 */
public final class DamageTracker {
    /** Damaged blocks this close to an unfinished repair site's anchor join that site. */
    private static final double MERGE_RADIUS = 10.0D;

    private DamageTracker() {
    }

    /**
     * Record a batch of blocks the damage is about to destroy—an explosion, usually. The caller
     * runs before they are removed, so the world still holds their states.
     */
    public static void recordDestroyed(final class_3218 level, final List<class_2338> positions, final String cause) {
        final Config cfg = Config.get();
        // The empty check must come first, because positions.get(0) below would throw on an empty
        // list.
        if (!cfg.repairVillageDamage || positions.isEmpty()) {
            return;
        }

        /*
          Resolve the village once from the first damaged block; the distance
          filter below then confines the record to that one village.
         */
        final class_2338 anchor = positions.get(0);
        Village village = VillageRegistry.lookup(level, anchor, cfg.villageRadius);
        if (village == null) {
            // Resolving is tried only when no known village lies within the radius of the anchor.
            final Village fresh = VillageRegistry.resolve(level, anchor);
            if (fresh != null) {
                village = fresh;
            }
        }

        if (village == null) {
            return;
        }

        // Squared distances avoid square roots; a radius of 32 gives 1024, so a block at 33 blocks
        // straight out (1089) is skipped.
        final double radiusSq = cfg.villageRadius * cfg.villageRadius;
        int recorded = 0;

        for (final class_2338 pos : positions) {
            // Only accepted blocks use up the cap, so skipped positions never count against it; a
            // cap of 0 records nothing.
            if (recorded >= cfg.maxRepairBlocksPerEvent) {
                break;
            }

            // -- skip blocks outside the village radius
            if (village.center().method_10262(pos) > radiusSq) {
                continue;
            }

            final class_2680 state = level.method_8320(pos);
            if (!RepairFilter.isRepairable(state)) {
                continue;
            }
            if (record(level, pos, state)) {
                recorded++;
            }
        }

        // The store is marked dirty once per batch, and only when at least one block was recorded.
        if (recorded > 0) {
            SiteStore.INSTANCE.markDirty();
            GaldaLix.LOGGER.debug(
                "[GaldaLix] {} damaged {} block(s) near {}", cause, recorded, village.center().method_23854()
            );
        }
    }

    /**
     * Record a single block the damage already destroyed.
     */
    public static void recordDestroyed(final class_3218 level, final class_2338 pos, final class_2680 state, final String cause) {
        final Config cfg = Config.get();
        if (!cfg.repairVillageDamage) {
            return;
        }
        // The repairability check runs before the village lookup, so rejected blocks never trigger
        // a lookup or resolve.
        if (!RepairFilter.isRepairable(state)) {
            return;
        }

        Village village = VillageRegistry.lookup(level, pos, cfg.villageRadius);
        if (village == null) {
            final Village fresh = VillageRegistry.resolve(level, pos);
            if (fresh != null) {
                village = fresh;
            }
        }

        if (village == null || village.center().method_10262(pos) > cfg.villageRadius * cfg.villageRadius) {
            return;
        }
        if (record(level, pos, state)) {
            SiteStore.INSTANCE.markDirty();
            GaldaLix.LOGGER.debug("[GaldaLix] {} damaged {}", cause, pos.method_23854());
        }
    }

    /** Folds one damaged block into the first unfinished repair site anchored within {@link #MERGE_RADIUS}, or opens a new site of its own when there is none. */
    private static boolean record(final class_3218 level, final class_2338 pos, final class_2680 state) {
        // The first matching site in store order wins, not the nearest one.
        for (final BuildSite site : SiteStore.INSTANCE.sites(level)) {
            if (site.isRepair() &&
                !site.isDone() &&
                site.anchor().method_10262(pos) <= MERGE_RADIUS * MERGE_RADIUS
            ) {
                // addTask's result is returned as is; a rejected task does not fall through to
                // opening a new site.
                return site.addTask(pos, state);
            }
        }

        // The new site uses this block as both its anchor and its only task, so later damage
        // within MERGE_RADIUS of it joins this site.
        final BuildSite site = new BuildSite(
            pos.method_10062(),
            java.util.List.of(new BuildSite.Task(pos.method_10062(), state)),
            true
        );
        SiteStore.INSTANCE.addSite(level, site);

        return true;
    }
}
