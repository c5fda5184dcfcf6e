/*
 * Drives a builder villager through one claimed build site at a time. tick decides whether to
 * keep, drop or look for a site, restocks at the workbench, and measures how long the nearest task
 * has gone unplaced so it can fall back to climbing scaffolding or discarding the task. Both tick
 * and fastTick call tryPlace, which puts down at most one block per place interval. Progress is
 * shared through the RoleState fields (site, carrying, currentTaskPos, taskStartedTick,
 * nextPlaceTick, nextSiteSearchTick) and the BuildSite itself, and SiteStore is marked dirty after
 * placements, discards and scaffold changes. Scaffolding is raised one block at a time beside the
 * villager and taken down top first once no task remains, each block going back into the carried
 * count.
 */
package com.galdalix.v1_21_11_fabric.role;

import com.galdalix.v1_21_11_fabric.Config;
import com.galdalix.v1_21_11_fabric.ModContent;
import com.galdalix.v1_21_11_fabric.build.BuildSite;
import com.galdalix.v1_21_11_fabric.build.SiteStore;
import com.galdalix.v1_21_11_fabric.compat.Compat;
import com.galdalix.v1_21_11_fabric.village.DayPhase;
import com.galdalix.v1_21_11_fabric.village.Priority;
import com.galdalix.v1_21_11_fabric.village.Village;

import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_2498;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * BUILDER — follows the village {@link Priority}. Claims a nearby {@link BuildSite}, collects stock
 * at its workbench, raises scaffolding when work is out of reach, places the pending blocks and
 * takes the scaffolding back down from the top. After dark it only works on repair sites, and when
 * the village is in danger it releases its site.
 */
public final class BuilderController {

    /**
     * Squared distance of 4 blocks, so it can be compared directly with the squared distances from
     * method_10262 without a square root.
     */
    private static final double REACH_SQ = 4.0 * 4.0;
    /**
     * Lease length renewed on every tick while the site is held; it also serves as the stuck limit
     * once the site has scaffolding.
     */
    private static final int CLAIM_LEASE = 1200;
    /**
     * Ticks a builder may spend on the same task without scaffolding before that task is
     * discarded.
     */
    private static final int STUCK_TICKS = 300;
    private static final double DANGER_RADIUS = 8.0;
    /**
     * The four neighbour directions tried, in this order, when climb picks a spot for the next
     * scaffold block.
     */
    private static final List<class_2350> HORIZONTAL = List.of(
            class_2350.field_11043, class_2350.field_11034, class_2350.field_11035, class_2350.field_11039);

    private BuilderController() {}

    /**
     * Only attempts placement, so the real placing rate is set by nextPlaceTick rather than by how
     * often this runs; it does nothing while no site is held.
     */
    public static void fastTick(class_1646 villager, class_3218 level, RoleState state, long now) {
        Config cfg = Config.get();
        tryPlace(villager, level, state, cfg, now);
    }

    public static void tick(class_1646 villager, class_3218 level, RoleState state, long now) {
        Config cfg = Config.get();
        Village village = RoleUtil.village(villager, level, state, now);
        DayPhase phase = DayPhase.of(level);
        // With no village, dark phases give LIGHT and others DEVELOP; neither is REPAIR, so a
        // villageless builder with no site never starts a site at night.
        Priority priority = village != null ? village.priority() : fallbackPriority(phase);

        if (priority == Priority.UNDER_ATTACK || RoleUtil.dangerNearby(villager, level, DANGER_RADIUS)) {
            releaseSite(villager, state);
            return;
        }
        boolean nightWork = phase.isDark();
        // A builder already holding a site gets past this check at night, but the release below
        // drops that site unless it is a repair site.
        if (nightWork && priority != Priority.REPAIR && state.site == null) return;

        BuildSite site = state.site;
        // Drops the site when it is finished, temporarily blocked, claimed by someone else, or not
        // a repair site during night work.
        if (site != null && (site.isDone() || site.isBlocked(now)
                || !site.isClaimable(villager.method_5667(), now) || (nightWork && !site.isRepair()))) {
            releaseSite(villager, state);
        }
        if (state.site == null) {
            if (now < state.nextSiteSearchTick) return;
            // The next search is scheduled even if this one finds nothing, e.g. an interval of 100
            // at tick 1000 means no further search before tick 1100.
            state.nextSiteSearchTick = now + cfg.builderSearchInterval;
            BuildSite found = SiteStore.INSTANCE.findSite(level, villager.method_24515(),
                    cfg.builderSiteSearchRadius, villager.method_5667(), now, nightWork);
            if (found == null) return;
            state.site = found;
        }
        site = state.site;
        // Renewed on every tick so the claim does not lapse while the builder walks or restocks.
        site.claim(villager.method_5667(), now, CLAIM_LEASE);

        // Restocking happens only when empty-handed and tasks remain; with no tasks left an empty
        // builder goes straight on to dismantling, which refills its count.
        if (state.carrying <= 0 && site.nearestTo(villager.method_24515()) != null
                && !resupply(villager, level, state, village, cfg)) return;

        BuildSite.Task task = site.nearestTo(villager.method_24515());
        if (task == null) {
            if (site.hasScaffold()) dismantle(villager, level, state, cfg, now);
            else releaseSite(villager, state);
            return;
        }
        // Same task as last time, so the stuck clock keeps running; resupply and scaffold
        // placement reset taskStartedTick, which restarts this clock.
        if (task.pos().equals(state.currentTaskPos)) {
            long stuckFor = now - state.taskStartedTick;
            // For example, without scaffolding a task started at tick 500 is discarded after tick
            // 800; with scaffolding it gets until tick 1700.
            long limit = site.hasScaffold() ? CLAIM_LEASE : STUCK_TICKS;
            if (stuckFor > limit) {
                site.discard(task);
                SiteStore.INSTANCE.markDirty();
                state.currentTaskPos = null;
                if (site.isDone()) releaseSite(villager, state);
                return;
            }
            // Climbing is tried only once the task has been stuck for builderScaffoldAfterTicks
            // and sits at least 2 blocks up within 8 blocks horizontally.
            if (cfg.builderScaffolding && stuckFor > cfg.builderScaffoldAfterTicks
                    && needsHeight(villager, task.pos())) {
                if (climb(villager, level, state, cfg, now)) return;
            }
        } else {
            state.currentTaskPos = task.pos();
            state.taskStartedTick = now;
        }
        RoleUtil.lookAt(villager, task.pos());
        // Walks only beyond 4 blocks; tryPlace below checks reach again itself, so being out of
        // reach just means nothing is placed this tick.
        if (villager.method_24515().method_10262(task.pos()) > REACH_SQ) {
            RoleUtil.walkTo(villager, task.pos(), 0.6F, 2);
        }
        tryPlace(villager, level, state, cfg, now);
    }

    // region supply and scaffolding

    private static boolean resupply(class_1646 villager, class_3218 level, RoleState state, Village village,
                                    Config cfg) {
        // Returns true only when the builder was stocked during this call; every false return
        // leaves the tick for later.
        class_2338 depot = RoleUtil.jobSite(villager, ModContent.BUILDER_WORKBENCH);
        if (depot == null) {
            // Without a workbench the site is blocked for siteBlockedTicks, so the isBlocked check
            // in tick keeps it from being held until that time passes.
            state.site.blockFor(level.method_75260(), cfg.siteBlockedTicks);
            releaseSite(villager, state);
            return false;
        }
        // The builder has to be within 3 blocks of the workbench (9 squared) to take stock.
        if (villager.method_24515().method_10262(depot) > 9.0) {
            state.restocking = true;
            RoleUtil.walkToBlock(villager, depot, 0.6F);
            return false;
        }
        // When there is no village, no stock is taken and the builder is filled for free.
        if (village != null && !village.takeStock(cfg.builderCarryCapacity)) {
            state.restocking = true;
            state.nextThinkTick = level.method_75260() + 200;
            return false;
        }
        state.carrying = cfg.builderCarryCapacity;
        state.restocking = false;
        // Restarts the stuck clock so time spent fetching stock is not counted against the current
        // task.
        state.taskStartedTick = level.method_75260();
        level.method_8396((class_1297) null, villager.method_24515(), class_3417.field_15197, class_3419.field_15254,
                0.6F, 1.2F);
        return true;
    }

    private static boolean needsHeight(class_1646 villager, class_2338 task) {
        int dy = task.method_10264() - villager.method_24515().method_10264();
        // For example, a task at y 70 with feet at y 67 gives dy 3 and qualifies if it lies within
        // 8 blocks horizontally (64 squared).
        return dy >= 2 && RoleUtil.horizontalDistanceSq(villager.method_24515(), task) <= 64.0;
    }

    private static boolean climb(class_1646 villager, class_3218 level, RoleState state, Config cfg, long now) {
        BuildSite site = state.site;
        class_2338 target = state.currentTaskPos;
        class_2338 feet = villager.method_24515();
        class_2338 top = site.topScaffold();

        // Existing scaffolding at or above the feet is climbed first. True means this tick is used
        // up.
        if (top != null && feet.method_10264() <= top.method_10264()) {
            // Walks onto the space above the topmost scaffold block, aiming to stand on the stack
            // already built.
            RoleUtil.walkTo(villager, top.method_10084(), 0.55F, 0);
            RoleUtil.lookAt(villager, target);
            return true;
        }
        // Returning false lets tick carry on walking and placing normally when the scaffold cap is
        // reached or nothing is carried.
        if (site.scaffold().size() >= cfg.builderMaxScaffold || state.carrying <= 0) return false;
        // Returns true while waiting for the place interval so tick does not walk the builder off
        // the scaffold.
        if (now < state.nextPlaceTick) return true;

        class_2248 block = scaffoldBlock(cfg);
        class_2338 best = null;
        double bestScore = Double.MAX_VALUE;
        for (class_2350 dir : HORIZONTAL) {
            class_2338 step = feet.method_10093(dir);
            if (!canPlaceScaffold(level, site, step) || !canStandOn(level, step)) continue;
            // Scores each candidate by the squared distance from the space above it, where the
            // builder would stand, to the task.
            double score = step.method_10084().method_10262(target);
            if (score < bestScore) {
                bestScore = score;
                best = step;
            }
        }
        if (best == null) return false;
        // only worth building if standing on it brings the villager closer to the task
        if (bestScore >= feet.method_10262(target)) return false;
        state.nextPlaceTick = now + cfg.builderPlaceInterval;
        level.method_8652(best, block.method_9564(), 2);
        site.addScaffold(best);
        // Each scaffold block costs one carried unit, and dismantle returns it.
        state.carrying--;
        SiteStore.INSTANCE.markDirty();
        state.taskStartedTick = now;
        class_2498 st = block.method_9564().method_26231();
        level.method_8396((class_1297) null, best, st.method_10598(), class_3419.field_15245, 0.7F, 0.9F);
        RoleUtil.walkTo(villager, best.method_10084(), 0.55F, 0);
        return true;
    }

    private static void dismantle(class_1646 villager, class_3218 level, RoleState state, Config cfg, long now) {
        BuildSite site = state.site;
        class_2338 pos = site.topScaffold();
        if (pos == null) {
            releaseSite(villager, state);
            return;
        }
        // When the chunk check fails, the position is only removed from the site's records and the
        // world is left untouched.
        if (!level.method_8393(pos.method_10263() >> 4, pos.method_10260() >> 4)) {
            site.removeScaffold(pos);
            SiteStore.INSTANCE.markDirty();
            return;
        }
        // If something else now occupies the spot, the entry is forgotten instead of removing a
        // block the builder did not place.
        if (level.method_8320(pos).method_26204() != scaffoldBlock(cfg)) {
            site.removeScaffold(pos);
            SiteStore.INSTANCE.markDirty();
            return;
        }
        RoleUtil.lookAt(villager, pos);
        if (villager.method_24515().method_10262(pos) > REACH_SQ) {
            RoleUtil.walkToBlock(villager, pos, 0.6F);
            return;
        }
        if (now < state.nextPlaceTick) return;
        // step off the block before removing it
        if (villager.method_24515().method_10074().equals(pos)) {
            // Moves toward the site anchor; the block is removed on a later tick once the builder
            // has stepped off.
            RoleUtil.walkTo(villager, site.anchor(), 0.6F, 2);
            return;
        }
        state.nextPlaceTick = now + cfg.builderPlaceInterval;
        level.method_8652(pos, class_2246.field_10124.method_9564(), 2);
        site.removeScaffold(pos);
        // Refunds the unit spent when this block was placed.
        state.carrying++;
        SiteStore.INSTANCE.markDirty();
        level.method_65096(class_2398.field_11204, pos.method_10263() + 0.5, pos.method_10264() + 0.5,
                pos.method_10260() + 0.5, 2, 0.2, 0.2, 0.2, 0.0);
        if (site.isDone()) releaseSite(villager, state);
    }

    private static boolean canPlaceScaffold(class_3218 level, BuildSite site, class_2338 pos) {
        class_2680 existing = level.method_8320(pos);
        // Rejects spots whose current state fails both state checks, fails the fluid or
        // block-entity checks, or is still a pending task, so scaffolding never takes a task's
        // position.
        if (!existing.method_26215() && !existing.method_45474()) return false;
        if (!level.method_8316(pos).method_15769() || level.method_8321(pos) != null) return false;
        for (BuildSite.Task task : site.remaining()) {
            if (task.pos().equals(pos)) return false;
        }
        return isSpaceFree(level, pos);
    }

    private static boolean canStandOn(class_3218 level, class_2338 step) {
        // Both blocks above the step must pass the check so the villager has room to stand on it.
        return level.method_8320(step.method_10084()).method_45474()
                && level.method_8320(step.method_10086(2)).method_45474();
    }

    private static class_2248 scaffoldBlock(Config cfg) {
        // Parsed from the config on every call; an id that cannot be parsed, or one whose lookup
        // returns field_10124, falls back to a fixed block.
        class_2960 id = class_2960.method_12829(cfg.builderScaffoldBlock);
        if (id == null) return class_2246.field_10566;
        class_2248 block = Compat.blockByName(id);
        return block == class_2246.field_10124 ? class_2246.field_10566 : block;
    }

    // endregion
    // region placement

    private static void tryPlace(class_1646 villager, class_3218 level, RoleState state, Config cfg, long now) {
        // Nothing happens without a site, without carried blocks, or before the next allowed place
        // tick.
        if (state.site == null || state.carrying <= 0 || now < state.nextPlaceTick) return;
        BuildSite.Task task = state.site.nearestTo(villager.method_24515());
        if (task == null || villager.method_24515().method_10262(task.pos()) > REACH_SQ) return;

        // Set before the checks below, so even an attempt that places nothing waits a full
        // interval before the next one.
        state.nextPlaceTick = now + cfg.builderPlaceInterval;
        // Standing in the task's own space: step off it first.
        if (villager.method_5829().method_994(new class_238(task.pos()))) {
            RoleUtil.walkTo(villager, state.site.anchor(), 0.6F, 2);
            return;
        }

        class_2680 existing = level.method_8320(task.pos());
        // An occupied position is discarded rather than completed, and no carried unit is spent on
        // it.
        if (!existing.method_45474() && !existing.method_26215()) {
            state.site.discard(task);
            SiteStore.INSTANCE.markDirty();
            return;
        }
        // If the state cannot stay at this position, or a living entity is in the way, the task is
        // left in place; the stuck clock in tick will eventually discard it.
        if (!task.state().method_26184(level, task.pos())) return;
        if (!isSpaceFree(level, task.pos())) return;

        // Clearing it lets tick treat the next task as new and start a fresh stuck clock.
        state.currentTaskPos = null;
        level.method_8652(task.pos(), task.state(), 2);
        state.site.complete(task);
        state.carrying--;
        SiteStore.INSTANCE.markDirty();

        class_2498 sound = task.state().method_26231();
        level.method_8396((class_1297) null, task.pos(), sound.method_10598(), class_3419.field_15245,
                (sound.method_10597() + 1.0F) / 2.0F, sound.method_10599() * 0.8F);
        level.method_65096(class_2398.field_11211, task.pos().method_10263() + 0.5,
                task.pos().method_10264() + 0.5, task.pos().method_10260() + 0.5, 3, 0.3, 0.3, 0.3, 0.0);

        if (state.site.isDone()) releaseSite(villager, state);
    }

    private static boolean isSpaceFree(class_3218 level, class_2338 pos) {
        class_238 box = new class_238(pos);
        // Counts any entity of the class passed to method_8390 whose box meets the block's unit
        // cell and which passes method_5805.
        return level.method_8390(class_1309.class, box, class_1309::method_5805).isEmpty();
    }

    // endregion
    // region helpers

    private static Priority fallbackPriority(DayPhase phase) {
        return phase.isDark() ? Priority.LIGHT : Priority.DEVELOP;
    }

    /**
     * Does nothing when no site is held and leaves the carried count as it is.
     */
    private static void releaseSite(class_1646 villager, RoleState state) {
        if (state.site != null) {
            state.site.release(villager.method_5667());
            state.site = null;
            state.currentTaskPos = null;
        }
    }

    // endregion
}
