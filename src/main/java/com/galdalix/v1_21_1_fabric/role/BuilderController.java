package com.galdalix.v1_21_1_fabric.role;

import com.galdalix.v1_21_1_fabric.Config;
import com.galdalix.v1_21_1_fabric.ModContent;
import com.galdalix.v1_21_1_fabric.build.BuildSite;
import com.galdalix.v1_21_1_fabric.build.SiteStore;
import com.galdalix.v1_21_1_fabric.compat.Compat;
import com.galdalix.v1_21_1_fabric.village.DayPhase;
import com.galdalix.v1_21_1_fabric.village.Priority;
import com.galdalix.v1_21_1_fabric.village.Village;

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

public final class BuilderController {

    /**
     * REACH_SQ is compared against squared block distances, so 16.0 means 4 blocks. fastTick and
     * tick both check against it, so changing it moves both the walk target and the placement
     * range.
     */
    private static final double REACH_SQ = 16.0;     // block placement range (4 blocks)
    /**
     * At 20 ticks a second, 1200 ticks is one minute. Line 80 renews the lease on every think
     * while a site is held.
     */
    private static final int CLAIM_LEASE = 1200;     // re-asserted while there is work
    /**
     * This is 300 ticks on solid ground. Line 102 raises it fourfold on scaffold, to 1200 ticks
     * (one minute).
     */
    private static final int STUCK_TICKS = 20 * 15;  // 15s on one task: climb, or give up
    private static final double DANGER_RADIUS = 8.0;

    private static final List<class_2350> HORIZONTAL = List.of(
            class_2350.field_11043, class_2350.field_11034, class_2350.field_11035, class_2350.field_11039);

    private BuilderController() {}

    /** Per-tick: place the block they're carrying the instant they reach its spot. */
    public static void fastTick(class_1646 villager, class_3218 world, RoleState state, long time) {
        // This runs every tick, but tryPlace returns early until nextPlaceTick, so the placement
        // rate is still builderPlaceInterval.
        tryPlace(villager, world, state, Config.get(), time);
    }

    /** Think: claim a site, restock at the workbench and work through its tasks.
     *  Stands down under attack or with danger nearby; after dark only repair work. */
    public static void tick(class_1646 villager, class_3218 world, RoleState state, long time) {
        Config cfg = Config.get();
        Village village = RoleUtil.village(villager, world, state, time);
        DayPhase phase = DayPhase.of(world);
        // Without a village, the priority is never UNDER_ATTACK or REPAIR. Only nearby danger
        // stops such a builder, and it takes no new work after dark.
        Priority priority = village != null ? village.priority() : fallbackPriority(phase);

        // No building while the village is under attack or a threat is close.
        if (priority == Priority.UNDER_ATTACK || RoleUtil.dangerNearby(villager, world, DANGER_RADIUS)) {
            // The claim is dropped, not kept, so the site can be found again once the builder
            // resumes.
            releaseSite(villager, state);
            return;
        }
        boolean repairOnly = phase.isDark();
        // After dark, new work is only taken up when the village asks for repairs.
        if (repairOnly && priority != Priority.REPAIR && state.site == null) return;

        // Job is over (or became impossible) - release and take a new one.
        if (state.site != null && (state.site.isDone()
                || state.site.isBlocked(time)
                || !state.site.isClaimable(villager.method_5667(), time)
                || (repairOnly && !state.site.isRepair()))) {
            releaseSite(villager, state);
        }

        if (state.site == null) {
            if (time < state.nextSiteSearchTick) return;
            // The next search is scheduled before searching, so a failed search also waits a full
            // interval.
            state.nextSiteSearchTick = time + cfg.builderSearchInterval;
            BuildSite found = SiteStore.INSTANCE.findSite(world, villager.method_24515(),
                    cfg.builderSiteSearchRadius, villager.method_5667(), time, repairOnly);
            if (found == null) return;
            state.site = found;
        }
        state.site.claim(villager.method_5667(), time, CLAIM_LEASE);

        // Empty-handed with tasks left: walk back to the workbench and restock.
        if (state.carrying <= 0 && state.site.nearestTo(villager.method_24515()) != null
                && !resupply(villager, world, state, village, cfg)) return;

        // The task is chosen afresh each think. Moving so a different task becomes nearest resets
        // the stuck timer at line 116.
        BuildSite.Task task = state.site.nearestTo(villager.method_24515());
        if (task == null) {
            // Nothing left to place: tear down our own scaffolding before leaving.
            if (state.site.hasScaffold()) {
                dismantle(villager, world, state, cfg, time);
            } else {
                releaseSite(villager, state);
            }
            return;
        }

        // Stuck on this task beyond patience: a block we can't reach is not ours.
        // Shorter patience on solid ground (climbing is next), long patience on
        // our own scaffold - it was made for reaching, so a task it can't reach
        // is a genuinely unreachable one.
        if (task.pos().equals(state.currentTaskPos)) {
            long stuckFor = time - state.taskStartedTick;
            long limit = state.site.hasScaffold() ? STUCK_TICKS * 4 : STUCK_TICKS;
            // Dropping a task also clears currentTaskPos, so the next task starts with a fresh
            // timer.
            if (stuckFor > limit) {
                state.site.discard(task);
                SiteStore.INSTANCE.markDirty();
                state.currentTaskPos = null;
                // Giving up on the last task also means releasing the site.
                if (state.site.isDone()) releaseSite(villager, state);
                return;
            }
            // Out of reach above us: try building scaffolding up to it.
            if (cfg.builderScaffolding && stuckFor > cfg.builderScaffoldAfterTicks
                    && needsHeight(villager, task.pos())
                    && climb(villager, world, state, cfg, time)) return;
        } else {
            state.currentTaskPos = task.pos();
            state.taskStartedTick = time;
        }

        RoleUtil.lookAt(villager, task.pos());
        // Walking is only needed outside reach. tryPlace checks the same range itself.
        if (villager.method_24515().method_10262(task.pos()) > REACH_SQ) {
            RoleUtil.walkTo(villager, task.pos(), 0.6f, 2);
        }
        tryPlace(villager, world, state, cfg, time);
    }

    // --- Supply -------------------------------------------------------------

    /** Walk to the workbench and restock from the village stash. Returns true when carrying. */
    private static boolean resupply(class_1646 villager, class_3218 world, RoleState state,
                                    Village village, Config cfg) {
        class_2338 depot = RoleUtil.jobSite(villager, ModContent.BUILDER_WORKBENCH);
        if (depot == null) {
            // No builder's workbench: block this site for a while and let it go.
            state.site.blockFor(world.method_8510(), cfg.siteBlockedTicks);
            releaseSite(villager, state);
            return false;
        }
        double dist = villager.method_24515().method_10262(depot);
        // 9.0 is squared, so the builder must stand within 3 blocks of the workbench, closer than
        // REACH_SQ.
        if (dist > 9.0) {
            state.restocking = true;
            RoleUtil.walkToBlock(villager, depot, 0.6f);
            return false;
        }
        // Arrived: take the batch, or fail to if the stash is dry.
        if (village != null && !village.takeStock(cfg.builderCarryCapacity)) {
            // The stash is dry: try again in ten seconds.
            state.restocking = true;
            // 200 ticks is ten seconds at 20 ticks a second.
            state.nextThinkTick = world.method_8510() + 200;
            return false;
        }
        state.carrying = cfg.builderCarryCapacity;
        state.restocking = false;
        // The walk to the workbench should not count toward the stuck limit of the task that
        // follows.
        state.taskStartedTick = world.method_8510();
        world.method_8396(null, villager.method_24515(), class_3417.field_15197,
                class_3419.field_15254, 0.6f, 1.2f);
        return true;
    }

    // --- Scaffolding --------------------------------------------------------

    /** True when the task is two or more blocks above the builder and horizontally close. */
    private static boolean needsHeight(class_1646 villager, class_2338 task) {
        int dy = task.method_10264() - villager.method_24515().method_10264();
        // 64.0 is squared, so a task up to 8 blocks away horizontally qualifies. For example, 3 up
        // and 5 across gives dy 3 and a squared distance of 25.
        return dy >= 2 && RoleUtil.horizontalDistanceSq(villager.method_24515(), task) <= 64.0;
    }

    /** Climb toward the task: stand on our own marker if one is there, else step
     *  onto a fresh one in the direction of the block. Returns true while climbing. */
    private static boolean climb(class_1646 villager, class_3218 world, RoleState state,
                                 Config cfg, long time) {
        BuildSite site = state.site;
        class_2338 target = state.currentTaskPos; // the task we are stuck on

        // Below or level with the top marker? Climb onto it.
        class_2338 here = villager.method_24515();
        class_2338 top = site.topScaffold();
        // An existing marker is reused before a new one is placed, so each climb costs at most one
        // block per level.
        if (top != null && here.method_10264() <= top.method_10264()) {
            RoleUtil.walkTo(villager, top.method_10084(), 0.55f, 0);
            RoleUtil.lookAt(villager, target);
            return true;
        }
        // Each marker uses one carried block, and markers are capped per site by
        // builderMaxScaffold.
        if (site.scaffold().size() >= cfg.builderMaxScaffold || state.carrying <= 0) return false;
        // Returning true while waiting makes tick return too, so the builder neither walks away
        // nor places elsewhere.
        if (time < state.nextPlaceTick) return true;

        // Place the next marker on the free neighbour closest to the task.
        class_2248 block = scaffoldBlock(cfg);
        class_2338 best = null;
        double bestScore = Double.MAX_VALUE;
        for (class_2350 dir : HORIZONTAL) {
            class_2338 step = here.method_10093(dir);
            if (!canPlaceScaffold(world, site, step) || !canStandOn(world, step)) continue;
            // The score is the squared distance from the spot the builder would stand on (above
            // the marker) to the task.
            double score = step.method_10084().method_10262(target);
            if (score < bestScore) { bestScore = score; best = step; }
        }
        if (best == null) return false; // cornered
        // Never expand somewhere worse than where he stands.
        if (bestScore >= here.method_10262(target)) return false;

        state.nextPlaceTick = time + cfg.builderPlaceInterval;
        world.method_8652(best, block.method_9564(), 2);
        site.addScaffold(best);
        state.carrying--;
        SiteStore.INSTANCE.markDirty();
        // Climbing takes as long as it takes - don't let the stuck detector drop it.
        state.taskStartedTick = time;
        class_2498 group = block.method_9564().method_26231();
        world.method_8396(null, best, group.method_10598(), class_3419.field_15245, 0.7f, 0.9f);
        RoleUtil.walkTo(villager, best.method_10084(), 0.55f, 0);
        return true;
    }

    /** Strike the scaffolding down top-first, taking the block back into the carried supply. */
    private static void dismantle(class_1646 villager, class_3218 world, RoleState state,
                                  Config cfg, long time) {
        BuildSite site = state.site;
        class_2338 pos = site.topScaffold();
        if (pos == null) { // nothing left to tear down
            releaseSite(villager, state);
            return;
        }
        // Unloaded chunk: forget the marker instead of loading the chunk to check it.
        if (!world.method_8393(pos.method_10263() >> 4, pos.method_10260() >> 4)) {
            site.removeScaffold(pos);
            SiteStore.INSTANCE.markDirty();
            return;
        }
        // A marker whose block no longer matches the configured scaffold block is forgotten
        // without being broken.
        if (world.method_8320(pos).method_26204() != scaffoldBlock(cfg)) {
            site.removeScaffold(pos); // not ours anymore
            SiteStore.INSTANCE.markDirty();
            return;
        }
        RoleUtil.lookAt(villager, pos);
        if (villager.method_24515().method_10262(pos) > REACH_SQ) {
            RoleUtil.walkToBlock(villager, pos, 0.6f);
            return;
        }
        if (time < state.nextPlaceTick) return;
        // Never strike the block he is standing on: walk off it first.
        if (villager.method_24515().method_10074().equals(pos)) {
            RoleUtil.walkTo(villager, site.anchor(), 0.6f, 2);
            return;
        }
        state.nextPlaceTick = time + cfg.builderPlaceInterval;
        world.method_8652(pos, class_2246.field_10124.method_9564(), 2);
        site.removeScaffold(pos);
        // Each removed marker returns the one block it cost when placed.
        state.carrying++; // the block goes back into the carried supply
        SiteStore.INSTANCE.markDirty();
        world.method_14199(class_2398.field_11204,
                pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5,
                2, 0.2, 0.2, 0.2, 0.0);
        if (site.isDone()) releaseSite(villager, state);
    }

    private static boolean canPlaceScaffold(class_3218 world, BuildSite site, class_2338 pos) {
        class_2680 existing = world.method_8320(pos);
        if (!existing.method_26215() && !existing.method_45474()) return false;
        // Spots holding a fluid, or where the third lookup returns non-null, are never used for
        // markers.
        if (!world.method_8316(pos).method_15769() || world.method_8321(pos) != null) return false;
        // A marker on top of remaining work would block its own task.
        for (BuildSite.Task task : site.remaining()) if (task.pos().equals(pos)) return false;
        return isSpaceFree(world, pos);
    }

    /** Room to stand on a marker placed here: the two blocks above it must be free. */
    private static boolean canStandOn(class_3218 world, class_2338 pos) {
        return world.method_8320(pos.method_10084()).method_45474()
                && world.method_8320(pos.method_10086(2)).method_45474();
    }

    private static class_2248 scaffoldBlock(Config cfg) {
        class_2960 id = class_2960.method_12829(cfg.builderScaffoldBlock);
        // An unparsable id and a lookup that yields field_10124 both fall back to field_10566, so
        // this never returns field_10124. The id is parsed on every call.
        if (id == null) return class_2246.field_10566;
        class_2248 block = Compat.blockByName(id);
        return block == class_2246.field_10124 ? class_2246.field_10566 : block;
    }

    /** Place the carried block if we are in range and the slot wants it. */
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
            RoleUtil.walkTo(villager, state.site.anchor(), 0.6f, 2);
            return;
        }
        // The interval is spent even when nothing is placed below, which paces the retries.
        state.nextPlaceTick = time + cfg.builderPlaceInterval;

        // Slot already occupied by something solid: drop the task.
        class_2680 existing = world.method_8320(task.pos());
        if (!existing.method_26215() && !existing.method_45474()) {
            state.site.discard(task);
            SiteStore.INSTANCE.markDirty();
            return;
        }
        // Must be supported; otherwise wait until it is.
        if (!task.state().method_26184(world, task.pos())) return;
        if (!isSpaceFree(world, task.pos())) return; // a live mob is in the way: try later

        world.method_8652(task.pos(), task.state(), 2);
        state.site.complete(task);
        state.currentTaskPos = null; // placed: the next task starts a fresh stuck timer
        state.carrying--;
        SiteStore.INSTANCE.markDirty();

        class_2498 group = task.state().method_26231();
        world.method_8396(null, task.pos(), group.method_10598(), class_3419.field_15245,
                (group.method_10597() + 1.0f) / 2.0f, group.method_10599() * 0.8f);
        world.method_14199(class_2398.field_11211,
                task.pos().method_10263() + 0.5, task.pos().method_10264() + 0.5, task.pos().method_10260() + 0.5,
                3, 0.3, 0.3, 0.3, 0.0);

        if (state.site.isDone()) releaseSite(villager, state);
    }

    private static boolean isSpaceFree(class_3218 world, class_2338 pos) {
        class_238 box = new class_238(pos);
        // Only living entities that pass method_5805 count. Anything else in the block space does
        // not block placement.
        return world.method_8390(class_1309.class, box,
                class_1309::method_5805).isEmpty();
    }

    private static Priority fallbackPriority(DayPhase phase) {
        return phase.isDark() ? Priority.LIGHT : Priority.DEVELOP;
    }

    private static void releaseSite(class_1646 villager, RoleState state) {
        if (state.site != null) {
            state.site.release(villager.method_5667());
            state.site = null;
            // carrying is left as is, so carried blocks go with the builder to the next site.
            state.currentTaskPos = null;
        }
    }
}
