package com.galdalix.role;

import com.galdalix.Config;
import com.galdalix.ModContent;
import com.galdalix.build.BuildSite;
import com.galdalix.build.SiteStore;
import com.galdalix.village.DayPhase;
import com.galdalix.village.Priority;
import com.galdalix.village.Village;

import java.util.List;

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
import net.minecraft.class_7923;

/**
 * The Builder loop: pick an open site nearby, claim it, fetch blocks from the workbench,
 * place blocks with particles + sound, and release the site the moment it's done so it
 * can't lock up. A cheap fast hook places blocks within reach between full ticks.
 */
public final class BuilderController {
    /**
     * Squared distance, so a task is in reach within 4 blocks.
     */
    private static final double REACH_SQ = 16.0; // 4 blocks
    private static final int CLAIM_LEASE = 1200; // 60s before a stalled claim expires
    private static final int STUCK_TICKS = 300;  // give up on a task that hasn't completed in 15s
    private static final double DANGER_RADIUS = 8.0;

    // Climbing: four horizontal footholds to pick the best scaffold step from.
    private static final List<class_2350> HORIZONTAL = List.of(
            class_2350.field_11043, class_2350.field_11034,
            class_2350.field_11035, class_2350.field_11039);

    private BuilderController() {
    }

    /** Cheap path: place the nearest task block if it is within reach. */
    public static void fastTick(class_1646 villager, class_3218 world, RoleState state, long time) {
        // No village, night or danger checks here; tryPlace's own gates are the only guard.
        Config cfg = Config.get();
        tryPlace(villager, world, state, cfg, time);
    }

    public static void tick(class_1646 villager, class_3218 world, RoleState state, long time) {
        Config cfg = Config.get();
        Village village = RoleUtil.village(villager, world, state, time);
        DayPhase phase = DayPhase.of(world);
        // Without a village, priority falls back to the day phase alone.
        Priority priority = village != null ? village.priority() : fallbackPriority(phase);
        // In the dark only repair work is taken up.
        boolean repairOnly = phase.isDark();
        if (priority == Priority.UNDER_ATTACK || RoleUtil.dangerNearby(villager, world, DANGER_RADIUS)) {
            // Drop a live claim if we're fleeing.
            releaseSite(villager, state);
            return;
        }
        // At night, with no site held and a priority other than REPAIR, the builder does nothing.
        // A held site is kept only if it is a repair, which the next check enforces.
        if (repairOnly && priority != Priority.REPAIR && state.site == null) {
            return;
        }
        // Drop a site that is finished, blocked, claimed by someone else, or not a repair at night.
        if (state.site != null && (state.site.isDone() || state.site.isBlocked(time)
                || !state.site.isClaimable(villager.method_5667(), time)
                || (repairOnly && !state.site.isRepair()))) {
            releaseSite(villager, state);
        }
        if (state.site == null) {
            if (time < state.nextSiteSearchTick) { // empty-board search throttle
                return;
            }
            // The next search is stamped before searching, so an empty board is only rescanned
            // once per interval.
            state.nextSiteSearchTick = time + cfg.builderSearchInterval;
            BuildSite found = SiteStore.INSTANCE.findSite(world, villager.method_24515(),
                    cfg.builderSiteSearchRadius, villager.method_5667(), time, repairOnly);
            if (found == null) {
                return;
            }
            state.site = found;
        }
        // Keep the claim alive on its lease.
        state.site.claim(villager.method_5667(), time, CLAIM_LEASE);

        // A site is always held here, which resupply relies on when it blocks the site. Stock is
        // only fetched while a task remains, so scaffold left after the last block still comes down.
        if (state.carrying <= 0 && state.site.nearestTo(villager.method_24515()) != null
                && !resupply(villager, world, state, village, cfg)) {
            return;
        }

        BuildSite.Task task = state.site.nearestTo(villager.method_24515());
        if (task == null) {
            // No real blocks left — if there's scaffolding up, clean it away before walking off;
            // otherwise the site is genuinely done.
            if (state.site.hasScaffold()) {
                dismantle(villager, world, state, cfg, time);
            } else {
                releaseSite(villager, state);
            }
            return;
        }
        // Stall watchdog: the same task unfinished for too long = stuck.
        if (task.pos().equals(state.currentTaskPos)) {
            long stuckFor = time - state.taskStartedTick;
            // With scaffolding up, a task gets 1200 ticks instead of 300 before it is discarded.
            long limit = state.site.hasScaffold() ? 1200L : STUCK_TICKS;
            if (stuckFor > limit) {
                state.site.discard(task);
                SiteStore.INSTANCE.markDirty();
                state.currentTaskPos = null;
                if (state.site.isDone()) {
                    releaseSite(villager, state);
                }
                return;
            }
            // Scaffold fallback (gated by config): once a task has stalled for a while and is
            // out of reach above us, climb toward it, erecting steps when needed.
            if (cfg.builderScaffolding && stuckFor > cfg.builderScaffoldAfterTicks
                    && needsHeight(villager, task.pos())) {
                // When climb returns false, the normal walk-and-place below still runs this tick.
                if (climb(villager, world, state, cfg, time)) {
                    return;
                }
            }
        } else {
            state.currentTaskPos = task.pos();
            state.taskStartedTick = time;
        }
        RoleUtil.lookAt(villager, task.pos());

        if (villager.method_24515().method_10262(task.pos()) > REACH_SQ) {
            RoleUtil.walkTo(villager, task.pos(), 0.6F, 2);
        }

        tryPlace(villager, world, state, cfg, time);
    }

    /** One trip to the workbench for a load of blocks; false = no blocks yet. */
    private static boolean resupply(class_1646 villager, class_3218 world, RoleState state, Village village, Config cfg) {
        class_2338 depot = RoleUtil.jobSite(villager, ModContent.BUILDER_WORKBENCH);
        if (depot == null) {
            // Without a workbench the site is blocked for others too, and then released.
            state.site.blockFor(world.method_75260(), cfg.siteBlockedTicks);
            releaseSite(villager, state);
            return false;
        }
        if (villager.method_24515().method_10262(depot) > 9.0) {
            state.restocking = true;
            RoleUtil.walkToBlock(villager, depot, 0.6F);
            return false;
        }
        // With no village there is no stock to draw from, and a full load is granted anyway.
        if (village != null && !village.takeStock(cfg.builderCarryCapacity)) {
            state.restocking = true;
            // 200 ticks, about 10 s at 20 ticks per second.
            state.nextThinkTick = world.method_75260() + 200; // no blocks stocked yet; retry shortly
            return false;
        }
        state.carrying = cfg.builderCarryCapacity;
        state.restocking = false;
        // Fresh blocks restart the stall clock.
        state.taskStartedTick = world.method_75260();
        world.method_8396(null, villager.method_24515(),
                class_3417.field_15197, class_3419.field_15254, 0.6F, 1.2F);
        return true;
    }

    // ---- Scaffolding ----

    /** Is the task high above us while horizontally close? */
    private static boolean needsHeight(class_1646 villager, class_2338 task) {
        int dy = task.method_10264() - villager.method_24515().method_10264();
        // Needs at least 2 blocks of height and at most 8 blocks of horizontal distance (64
        // squared).
        return dy >= 2 && RoleUtil.horizontalDistanceSq(villager.method_24515(), task) <= 64.0;
    }

    /**
     * Climbs one scaffold step toward the stuck task, placing a new step next to the feet
     * when there is none above us. Returns true when climbing took the turn; false means
     * nothing usable is around, so the normal walk-to attempt should run.
     */
    private static boolean climb(class_1646 villager, class_3218 world, RoleState state, Config cfg, long time) {
        BuildSite site = state.site;
        class_2338 target = state.currentTaskPos;
        class_2338 feet = villager.method_24515();
        // Steps at or above our feet: climb onto the top one.
        class_2338 top = site.topScaffold();
        if (top != null && feet.method_10264() <= top.method_10264()) {
            RoleUtil.walkTo(villager, top.method_10084(), 0.55F, 0);
            RoleUtil.lookAt(villager, target);
            return true;
        }
        if (site.scaffold().size() >= cfg.builderMaxScaffold || state.carrying <= 0) {
            return false;
        }
        if (time < state.nextPlaceTick) {
            // Returning true keeps the normal walk-to from running between step placements.
            return true; // mid-climb; wait for placement pacing
        }
        class_2248 block = scaffoldBlock(cfg);
        // Best step: a placeable spot next to our feet with room to stand on it, closest to the task.
        class_2338 best = null;
        double bestScore = Double.MAX_VALUE;
        for (class_2350 dir : HORIZONTAL) {
            class_2338 step = feet.method_10093(dir);
            if (!canPlaceScaffold(world, site, step) || !canStandOn(world, step)) {
                continue;
            }
            // Scored by the standing spot on top of the step, not the step itself.
            double score = step.method_10084().method_10262(target);
            if (score < bestScore) {
                bestScore = score;
                best = step;
            }
        }
        if (best == null) {
            return false; // cornered; fall back to the straight walk-to
        }
        // A step is only built if standing on it is strictly closer to the task than standing
        // here.
        if (bestScore >= feet.method_10262(target)) {
            return false; // steps all lead away from the task — normal pathing
        }
        state.nextPlaceTick = time + cfg.builderPlaceInterval;
        world.method_8652(best, block.method_9564(), 2);
        site.addScaffold(best);
        state.carrying--;
        SiteStore.INSTANCE.markDirty();
        // Resets the stall clock, so the watchdog does not discard a task while the climb is
        // progressing.
        state.taskStartedTick = time; // the climb is progress
        class_2498 group = block.method_9564().method_26231();
        world.method_8396(null, best, group.method_10598(), class_3419.field_15245,
                0.7F, 0.9F);
        RoleUtil.walkTo(villager, best.method_10084(), 0.55F, 0);
        return true;
    }

    /** All real blocks are placed: remove the top scaffold step, one per place interval. */
    private static void dismantle(class_1646 villager, class_3218 world, RoleState state, Config cfg, long time) {
        BuildSite site = state.site;
        class_2338 pos = site.topScaffold();
        if (pos == null) {
            releaseSite(villager, state); // nothing erected/remembered
            return;
        }
        if (!world.method_8393(pos.method_10263() >> 4, pos.method_10260() >> 4)) {
            site.removeScaffold(pos); // unloaded chunk — just forget the step
            SiteStore.INSTANCE.markDirty();
            return;
        }
        if (world.method_8320(pos).method_26204() != scaffoldBlock(cfg)) {
            site.removeScaffold(pos); // no longer our scaffold block
            SiteStore.INSTANCE.markDirty();
            return;
        }
        RoleUtil.lookAt(villager, pos);
        if (villager.method_24515().method_10262(pos) > REACH_SQ) {
            RoleUtil.walkToBlock(villager, pos, 0.6F);
            return;
        }
        if (time < state.nextPlaceTick) {
            return;
        }
        // Removing the block underfoot would drop the villager, so it walks to the anchor first.
        if (villager.method_24515().method_10074().equals(pos)) {
            // Standing on the very block we're removing: step off first.
            RoleUtil.walkTo(villager, site.anchor(), 0.6F, 2);
            return;
        }
        state.nextPlaceTick = time + cfg.builderPlaceInterval;
        world.method_8652(pos, class_2246.field_10124.method_9564(), 2);
        site.removeScaffold(pos);
        // Dismantling refunds the block that climb spent.
        state.carrying++; // the block goes back into the carried stock
        SiteStore.INSTANCE.markDirty();
        world.method_65096(class_2398.field_11204,
                pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5, 2, 0.2, 0.2, 0.2, 0.0);
        if (site.isDone()) {
            releaseSite(villager, state);
        }
    }

    /** Scaffolding may only occupy free space (air or replaceable blocks, no fluid or block entity). */
    private static boolean canPlaceScaffold(class_3218 world, BuildSite site, class_2338 pos) {
        class_2680 existing = world.method_8320(pos);
        if (!(existing.method_26215() || existing.method_45474())) {
            return false;
        }
        if (!world.method_8316(pos).method_15769() || world.method_8321(pos) != null) {
            return false;
        }
        // Never place over a planned cell, and never entomb a living creature.
        for (BuildSite.Task task : site.remaining()) {
            if (task.pos().equals(pos)) {
                return false;
            }
        }
        return isSpaceFree(world, pos);
    }

    /** Two replaceable blocks above the step, so the villager fits on it. */
    private static boolean canStandOn(class_3218 world, class_2338 step) {
        return world.method_8320(step.method_10084()).method_45474()
                && world.method_8320(step.method_10086(2)).method_45474();
    }

    /** The configured scaffold block, falling back to dirt for a missing/broken id. */
    private static class_2248 scaffoldBlock(Config cfg) {
        class_2960 id = class_2960.method_12829(cfg.builderScaffoldBlock);
        if (id == null) {
            return class_2246.field_10566;
        }
        class_2248 block = class_7923.field_41175.method_10223(id)
                .map(holder -> (class_2248) holder.comp_349()).orElse(class_2246.field_10124);
        return block == class_2246.field_10124 ? class_2246.field_10566 : block;
    }

    /**
     * Places the nearest planned block if it is within reach and the place interval has
     * passed, with the block's placement sound and particles.
     */
    private static void tryPlace(class_1646 villager, class_3218 world, RoleState state, Config cfg, long time) {
        if (state.site == null || state.carrying <= 0 || time < state.nextPlaceTick) {
            return;
        }
        BuildSite.Task task = state.site.nearestTo(villager.method_24515());
        if (task == null || villager.method_24515().method_10262(task.pos()) > REACH_SQ) {
            return;
        }
        // Standing in the task's own space: step off it first.
        if (villager.method_5829().method_994(new class_238(task.pos()))) {
            state.nextPlaceTick = time + cfg.builderPlaceInterval;
            RoleUtil.walkTo(villager, state.site.anchor(), 0.6F, 2);
            return;
        }
        // The interval is used up even when the checks below skip the placement.
        state.nextPlaceTick = time + cfg.builderPlaceInterval;

        class_2680 existing = world.method_8320(task.pos());
        if (!(existing.method_26215() || existing.method_45474())) {
            state.site.discard(task); // something solid is already there
            SiteStore.INSTANCE.markDirty();
            return;
        }
        // The task is kept, so it is retried and the stall watchdog ends up discarding it if it
        // never fits.
        if (!task.state().method_26184(world, task.pos())) {
            return; // cannot be placed here yet
        }
        if (!isSpaceFree(world, task.pos())) {
            return; // never bury a creature in construction
        }

        world.method_8652(task.pos(), task.state(), 2);
        state.site.complete(task);
        // Clearing this restarts the stall timer on the next full tick.
        state.currentTaskPos = null; // a place breaks the stall streak
        state.carrying--;
        SiteStore.INSTANCE.markDirty();

        class_2498 group = task.state().method_26231();
        world.method_8396(null, task.pos(), group.method_10598(), class_3419.field_15245,
                (group.method_10597() + 1.0F) / 2.0F, group.method_10599() * 0.8F);
        world.method_65096(class_2398.field_11211,
                task.pos().method_10263() + 0.5, task.pos().method_10264() + 0.5, task.pos().method_10260() + 0.5,
                3, 0.3, 0.3, 0.3, 0.0);

        if (state.site.isDone()) {
            releaseSite(villager, state);
        }
    }

    private static boolean isSpaceFree(class_3218 world, class_2338 pos) {
        class_238 box = new class_238(pos);
        // Any living entity inside the one-block box blocks placement there.
        return world.method_8390(class_1309.class, box, e -> e.method_5805()).isEmpty();
    }

    private static Priority fallbackPriority(DayPhase phase) {
        return phase.isDark() ? Priority.LIGHT : Priority.DEVELOP;
    }

    /**
     * Safe to call with no site; it also clears the stall target so the next site starts fresh.
     */
    private static void releaseSite(class_1646 villager, RoleState state) {
        if (state.site != null) {
            state.site.release(villager.method_5667());
            state.site = null;
            state.currentTaskPos = null;
        }
    }
}
