package com.galdalix.v1_21_8_fabric.role;

import com.galdalix.v1_21_8_fabric.Config;
import com.galdalix.v1_21_8_fabric.ModContent;
import com.galdalix.v1_21_8_fabric.build.BuildSite;
import com.galdalix.v1_21_8_fabric.build.SiteStore;
import com.galdalix.v1_21_8_fabric.compat.Compat;
import com.galdalix.v1_21_8_fabric.village.DayPhase;
import com.galdalix.v1_21_8_fabric.village.Priority;
import com.galdalix.v1_21_8_fabric.village.Village;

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
 * The builder role: claim a nearby build site, restock blocks at the builder
 * workbench and place the site's tasks one block at a time. Tasks too high to
 * reach are climbed to on a scaffold the builder raises itself and takes down
 * again once nothing is left to place.
 */
public final class BuilderController {

    /**
     * Compared against squared block distances, so 16 means a task within 4 blocks.
     */
    private static final double REACH_SQ = 16.0; // 4 blocks to a task
    /**
     * Also the stuck limit for sites with a scaffold. The claim is renewed on every tick that
     * keeps the site, so it lapses only after a minute without ticks.
     */
    private static final int CLAIM_LEASE = 1200; // 1 min claim lease
    /**
     * At 20 ticks per second, 300 ticks is 15 s.
     */
    private static final int STUCK_TICKS = 300; // 15 s on one task
    private static final double DANGER_RADIUS = 8.0;

    private static final List<class_2350> HORIZONTAL =
        List.of(class_2350.field_11043, class_2350.field_11034, class_2350.field_11035, class_2350.field_11039);

    private BuilderController() {
    }

    /** Placement attempt on the fast tick. */
    public static void fastTick(class_1646 villager, class_3218 world,
                                RoleState state, long time) {
        // Gives placement its own chance between the slower role ticks. The placement interval
        // check in tryPlace still limits the placement rate.
        tryPlace(villager, world, state, Config.get(), time);
    }

    public static void tick(class_1646 villager, class_3218 world, RoleState state, long time) {
        Config cfg = Config.get();
        Village village = RoleUtil.village(villager, world, state, time);
        DayPhase phase = DayPhase.of(world);
        Priority priority = village != null ? village.priority() : fallbackPriority(phase);

        // Letting the site go under threat frees it for other builders instead of holding the
        // claim.
        if (priority == Priority.UNDER_ATTACK || RoleUtil.dangerNearby(villager, world, DANGER_RADIUS)) {
            releaseSite(villager, state);
            return;
        }

        // After dark only repair sites are worked.
        boolean repairOnly = phase.isDark();
        // A builder that already holds a site carries on here. The check below then drops that
        // site if it is not a repair site.
        if (repairOnly && priority != Priority.REPAIR && state.site == null) {
            return;
        }

        // Runs before the claim is renewed, so a finished, blocked or foreign-claimed site is
        // never re-claimed.
        if (state.site != null && (state.site.isDone() || state.site.isBlocked(time)
            || !state.site.isClaimable(villager.method_5667(), time)
            || (repairOnly && !state.site.isRepair()))) {
            releaseSite(villager, state);
        }
        if (state.site == null) {
            // Throttles site searches to one per builderSearchInterval ticks while the builder has
            // no site.
            if (time < state.nextSiteSearchTick) return;
            state.nextSiteSearchTick = time + cfg.builderSearchInterval;
            state.site = SiteStore.INSTANCE.findSite(world, villager.method_24515(),
                cfg.builderSiteSearchRadius, villager.method_5667(), time, repairOnly);
            if (state.site == null) return;
        }
        state.site.claim(villager.method_5667(), time, CLAIM_LEASE);

        // Out of blocks with a task left: restock at the workbench, paid for from village stock.
        if (state.carrying <= 0 && state.site.nearestTo(villager.method_24515()) != null) {
            // resupply can release the site, leaving state.site null. Returning here keeps the
            // rest of the tick from reading it.
            if (!resupply(villager, world, state, village, cfg)) return;
        }

        BuildSite.Task task = state.site.nearestTo(villager.method_24515());
        if (task == null) {
            // Nothing left to place: take the scaffold down, or give up the site.
            if (state.site.hasScaffold()) {
                dismantle(villager, world, state, cfg, time);
            } else {
                releaseSite(villager, state);
            }
            return;
        }

        // tryPlace sets currentTaskPos to null once a block is placed. The next tick then takes
        // the else branch and restarts the timer.
        if (task.pos().equals(state.currentTaskPos)) {
            long stuckFor = time - state.taskStartedTick;
            // Sites with a scaffold get the longer lease before a task is abandoned.
            long limit = state.site.hasScaffold() ? CLAIM_LEASE : STUCK_TICKS;
            if (stuckFor > limit) {
                state.site.discard(task);
                SiteStore.INSTANCE.markDirty();
                state.currentTaskPos = null;
                if (state.site.isDone()) releaseSite(villager, state);
                return;
            }
            // Scaffolding is tried only after the builder has been on the same task for
            // builderScaffoldAfterTicks. A task at the builder's own level never triggers it.
            if (cfg.builderScaffolding
                && stuckFor > cfg.builderScaffoldAfterTicks
                && needsHeight(villager, task.pos())
                && climb(villager, world, state, cfg, time)) {
                return; // climbing toward the task
            }
        } else {
            state.currentTaskPos = task.pos();
            state.taskStartedTick = time;
        }

        // Walk within reach of the task, then try to place.
        RoleUtil.lookAt(villager, task.pos());
        if (villager.method_24515().method_10262(task.pos()) > REACH_SQ) {
            RoleUtil.walkTo(villager, task.pos(), 0.6F, 2);
        }
        tryPlace(villager, world, state, cfg, time);
    }

    /** Refill at the builder workbench. False = not resupplied this tick. */
    private static boolean resupply(class_1646 villager, class_3218 world, RoleState state,
                                    Village village, Config cfg) {
        class_2338 depot = RoleUtil.jobSite(villager, ModContent.BUILDER_WORKBENCH);
        if (depot == null) {
            // No workbench: block the site for a while and hand it back.
            state.site.blockFor(world.method_8510(), cfg.siteBlockedTicks);
            releaseSite(villager, state);
            return false;
        }
        // 9.0 squared means within 3 blocks of the workbench.
        if (villager.method_24515().method_10262(depot) > 9.0) {
            state.restocking = true;
            RoleUtil.walkToBlock(villager, depot, 0.6F);
            return false;
        }
        // With no village the refill is free. With a village that cannot pay, the builder waits
        // about 10 s (200 ticks).
        if (village != null && !village.takeStock(cfg.builderCarryCapacity)) {
            state.restocking = true;
            state.nextThinkTick = world.method_8510() + 200L; // ~10 s
            return false;
        }
        state.carrying = cfg.builderCarryCapacity;
        state.restocking = false;
        // Time spent restocking does not count toward the stuck limit.
        state.taskStartedTick = world.method_8510();
        world.method_8396((class_1297) null, villager.method_24515(), class_3417.field_15197,
            class_3419.field_15254, 0.6F, 1.2F);
        return true;
    }

    /** True when a task is at least two blocks above the builder and within 8 blocks horizontally. */
    private static boolean needsHeight(class_1646 villager, class_2338 task) {
        int dy = task.method_10264() - villager.method_24515().method_10264();
        // dy >= 2 and 64 squared, i.e. within 8 blocks horizontally. A task at dy = 1 is left to
        // normal reach.
        return dy >= 2 && RoleUtil.horizontalDistanceSq(villager.method_24515(), task) <= 64.0;
    }

    /**
     * Climb toward the current task: walk onto the top of the existing
     * scaffold, or raise the scaffold one block next to the builder. Returns
     * false when no scaffold step can be placed or none gets closer to the
     * task.
     */
    private static boolean climb(class_1646 villager, class_3218 world, RoleState state,
                                 Config cfg, long time) {
        BuildSite site = state.site;
        class_2338 target = state.currentTaskPos; // the task we're climbing for
        class_2338 feet = villager.method_24515();
        class_2338 top = site.topScaffold();

        // Returns true without placing, so tick skips walking toward the task while the builder
        // climbs.
        if (top != null && feet.method_10264() <= top.method_10264()) {
            // The scaffold reaches our feet or higher: walk onto its top.
            RoleUtil.walkTo(villager, top.method_10084(), 0.55F, 0);
            RoleUtil.lookAt(villager, target);
            return true;
        }

        // Scaffold blocks come out of the carried supply, and the scaffold never grows past
        // builderMaxScaffold.
        if (site.scaffold().size() >= cfg.builderMaxScaffold || state.carrying <= 0) return false;
        // Returning true while waiting still counts as climbing, so tick does not fall through to
        // walk and place.
        if (time < state.nextPlaceTick) return true; // wait for the placement interval

        class_2248 block = scaffoldBlock(cfg);
        class_2338 best = null;
        double bestScore = Double.MAX_VALUE;
        for (class_2350 dir : HORIZONTAL) {
            class_2338 step = feet.method_10093(dir);
            if (!canPlaceScaffold(world, site, step)) continue;
            if (!canStandOn(world, step)) continue;
            // Prefer the step whose top ends closest to the task.
            double score = step.method_10084().method_10262(target);
            if (score < bestScore) {
                bestScore = score;
                best = step;
            }
        }
        if (best == null) return false;

        // The step must end strictly closer than the builder is now. Example: task 3 above the
        // feet gives 9 for the feet, while a side step's top is 1 over and 2 under, giving 5, so
        // it is placed.
        if (bestScore >= feet.method_10262(target)) return false; // no progress
        state.nextPlaceTick = time + cfg.builderPlaceInterval;
        world.method_8652(best, block.method_9564(), 2);
        site.addScaffold(best);
        state.carrying--;
        SiteStore.INSTANCE.markDirty();
        // Resets the stuck timer so the climb is not cut short by the time already spent.
        state.taskStartedTick = time; // give the climb a fresh lease
        class_2498 sounds = block.method_9564().method_26231();
        world.method_8396((class_1297) null, best, sounds.method_10598(), class_3419.field_15245,
            0.7F, 0.9F);
        RoleUtil.walkTo(villager, best.method_10084(), 0.55F, 0);
        return true;
    }

    /** Take our scaffold back down, top-down, one block per placement interval. */
    private static void dismantle(class_1646 villager, class_3218 world, RoleState state,
                                  Config cfg, long time) {
        BuildSite site = state.site;
        class_2338 pos = site.topScaffold();
        if (pos == null) {
            releaseSite(villager, state);
            return;
        }
        // The >> 4 turns block coordinates into chunk coordinates, flooring negatives, so x = -1
        // gives chunk -1. For an unloaded chunk only the record is dropped, and the world is not
        // touched.
        if (!world.method_8393(pos.method_10263() >> 4, pos.method_10260() >> 4)) {
            site.removeScaffold(pos);
            SiteStore.INSTANCE.markDirty();
            return;
        }
        // Compares with the scaffold block the current config names.
        if (world.method_8320(pos).method_26204() != scaffoldBlock(cfg)) { // already gone or replaced
            site.removeScaffold(pos);
            SiteStore.INSTANCE.markDirty();
            return;
        }
        RoleUtil.lookAt(villager, pos);
        if (villager.method_24515().method_10262(pos) > REACH_SQ) {
            RoleUtil.walkToBlock(villager, pos, 0.6F);
            return;
        }
        if (time < state.nextPlaceTick) return;
        if (villager.method_24515().method_10074().equals(pos)) {
            // Standing on the block to remove: step off first.
            RoleUtil.walkTo(villager, site.anchor(), 0.6F, 2);
            return;
        }
        state.nextPlaceTick = time + cfg.builderPlaceInterval;
        // The same block is treated as "nothing there" by scaffoldBlock's fallback.
        world.method_8652(pos, class_2246.field_10124.method_9564(), 2);
        site.removeScaffold(pos);
        // A removed scaffold block goes back into the carried supply.
        state.carrying++;
        SiteStore.INSTANCE.markDirty();
        world.method_65096(class_2398.field_11204,
            pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5, 2, 0.2, 0.2, 0.2, 0.0);
        if (site.isDone()) releaseSite(villager, state);
    }

    private static boolean canPlaceScaffold(class_3218 world, BuildSite site, class_2338 pos) {
        class_2680 existing = world.method_8320(pos);
        // Only empty or replaceable spots with no fluid and no block entity may take a scaffold
        // block.
        if (!(existing.method_26215() || existing.method_45474())) return false;
        if (!world.method_8316(pos).method_15769() || world.method_8321(pos) != null) return false;
        // Never put scaffold on a spot a build task still needs.
        for (BuildSite.Task task : site.remaining()) {
            if (task.pos().equals(pos)) return false;
        }
        return isSpaceFree(world, pos);
    }

    /** Two blocks of free headroom above the step. */
    private static boolean canStandOn(class_3218 world, class_2338 step) {
        return world.method_8320(step.method_10084()).method_45474()
            && world.method_8320(step.method_10086(2)).method_45474();
    }

    private static class_2248 scaffoldBlock(Config cfg) {
        class_2960 id = class_2960.method_12829(cfg.builderScaffoldBlock);
        // An unparseable id, or one that resolves to the empty block used to clear spots, falls
        // back to a fixed default block.
        if (id == null) return class_2246.field_10566;
        class_2248 block = Compat.blockByName(id);
        return block == class_2246.field_10124 ? class_2246.field_10566 : block;
    }

    /**
     * Place one block of the nearest task when it is within reach and the
     * placement interval has passed.
     */
    private static void tryPlace(class_1646 villager, class_3218 world, RoleState state,
                                 Config cfg, long time) {
        if (state.site == null || state.carrying <= 0) return;
        if (time < state.nextPlaceTick) return;
        BuildSite.Task task = state.site.nearestTo(villager.method_24515());
        if (task == null) return;
        if (villager.method_24515().method_10262(task.pos()) > REACH_SQ) return;
        // Standing in the task's own space: step off it first.
        if (villager.method_5829().method_994(new class_238(task.pos()))) {
            state.nextPlaceTick = time + cfg.builderPlaceInterval;
            RoleUtil.walkTo(villager, state.site.anchor(), 0.6F, 2);
            return;
        }

        // A deferred placement below is not progress: the task stays current and its stuck timer
        // keeps running.
        state.nextPlaceTick = time + cfg.builderPlaceInterval;

        class_2680 existing = world.method_8320(task.pos());
        if (!(existing.method_26215() || existing.method_45474())) {
            // Something already occupies the spot; drop the task rather than replace it.
            state.site.discard(task);
            SiteStore.INSTANCE.markDirty();
            return;
        }
        // Also checked before placing is whether the task's block state can survive at that spot.
        if (!task.state().method_26184(world, task.pos())) return; // not placeable yet; retry later
        if (!isSpaceFree(world, task.pos())) return; // an entity is in the way; retry later

        world.method_8652(task.pos(), task.state(), 2);
        state.site.complete(task);
        state.currentTaskPos = null; // progress: reset the stuck lease
        state.carrying--;
        SiteStore.INSTANCE.markDirty();

        class_2498 sounds = task.state().method_26231();
        // Volume (v + 1) / 2 softens the sound: 1.0 stays 1.0 and 0.5 becomes 0.75. Pitch is
        // lowered by 20%.
        world.method_8396((class_1297) null, task.pos(), sounds.method_10598(), class_3419.field_15245,
            (sounds.method_10597() + 1.0F) / 2.0F, sounds.method_10599() * 0.8F);
        world.method_65096(class_2398.field_11211,
            task.pos().method_10263() + 0.5, task.pos().method_10264() + 0.5, task.pos().method_10260() + 0.5,
            3, 0.3, 0.3, 0.3, 0.0);

        if (state.site.isDone()) releaseSite(villager, state);
    }

    /** True if no living entity occupies the placement spot. */
    private static boolean isSpaceFree(class_3218 world, class_2338 pos) {
        class_238 box = new class_238(pos);
        // Only living entities block placement. Items and other non-living entities do not.
        return world.method_8390(class_1309.class, box, class_1309::method_5805).isEmpty();
    }

    private static Priority fallbackPriority(DayPhase phase) {
        // Used only when the villager belongs to no village.
        return phase.isDark() ? Priority.LIGHT : Priority.DEVELOP;
    }

    /**
     * Also clears currentTaskPos so a later site starts with a fresh stuck timer.
     */
    private static void releaseSite(class_1646 villager, RoleState state) {
        if (state.site != null) {
            state.site.release(villager.method_5667());
            state.site = null;
            state.currentTaskPos = null;
        }
    }
}
