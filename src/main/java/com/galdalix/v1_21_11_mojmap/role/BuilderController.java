package com.galdalix.v1_21_11_mojmap.role;

import com.galdalix.v1_21_11_mojmap.Config;
import com.galdalix.v1_21_11_mojmap.ModContent;
import com.galdalix.v1_21_11_mojmap.build.BuildSite;
import com.galdalix.v1_21_11_mojmap.build.SiteStore;
import com.galdalix.v1_21_11_mojmap.compat.Compat;
import com.galdalix.v1_21_11_mojmap.village.DayPhase;
import com.galdalix.v1_21_11_mojmap.village.Priority;
import com.galdalix.v1_21_11_mojmap.village.Village;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Builders do not sweep a region at random. When idle they ask the
 * {@link SiteStore} for a {@link BuildSite}, claim it, fetch materials
 * from their workbench's stock and then lay the block of the site that is
 * <em>nearest</em> to where they stand.
 */
public final class BuilderController {

    /**
     * Squared distance, so a block counts as in reach within 4 blocks of the worker's block
     * position.
     */
    private static final double REACH_SQ = 16.0;

    /** How long a worker holds a site against the others working it. */
    private static final int CLAIM_LEASE = 20 * 60;

    /** Ticks on one block before we give up and skip it. */
    private static final int STUCK_TICKS = 300;

    /** Danger inside this many blocks makes the builder let go of its site. */
    private static final double DANGER_RADIUS = 8.0;

    /**
     * The order breaks ties in climb(): a later direction must be strictly nearer to win, so north
     * is kept on a tie.
     */
    private static final List<Direction> HORIZONTAL =
        List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);

    private BuilderController() {
    }

    /** Places a block if one is within reach; called on the fast tick. */
    public static void fastTick(Villager villager, ServerLevel world,
                                RoleState state, long time) {
        // Only places. Site choice, walking and resupply happen in tick(), and tryPlace returns at
        // once while no site is held.
        tryPlace(villager, world, state, Config.get(), time);
    }

    /**
     * The steps run in this order: drop the site on danger, apply the dark-hours rule, drop a site
     * that is no longer valid, search (throttled), renew the claim, restock, then work the nearest
     * block.
     */
    public static void tick(Villager villager, ServerLevel world,
                            RoleState state, long time) {
        Config cfg = Config.get();
        Village village = RoleUtil.village(villager, world, state, time);
        DayPhase phase = DayPhase.of(world);
        // With no village, the fallback at night is LIGHT, never REPAIR. A villageless builder
        // without a site therefore takes on no new site in the dark.
        Priority priority = village != null ? village.priority() : fallbackPriority(phase);

        if (priority == Priority.UNDER_ATTACK
            || RoleUtil.dangerNearby(villager, world, DANGER_RADIUS)) {
            // Under attack or with danger nearby: stop building.
            releaseSite(villager, state);
            return;
        }

        // In the dark only repair work is taken on.
        boolean repairOnly = phase.isDark();
        // A builder that already holds a site gets past this check. The check below drops that
        // site if it is not a repair site.
        if (repairOnly && priority != Priority.REPAIR && state.site == null) return;

        if (state.site != null && (state.site.isDone() || state.site.isBlocked(time)
            || !state.site.isClaimable(villager.getUUID(), time)
            || repairOnly && !state.site.isRepair())) {
            releaseSite(villager, state);
        }

        if (state.site == null) {
            // The next search time is set before searching, so a search that finds nothing also
            // waits the full interval.
            if (time < state.nextSiteSearchTick) return;
            state.nextSiteSearchTick = time + cfg.builderSearchInterval;
            BuildSite found = SiteStore.INSTANCE.findSite(world, villager.blockPosition(),
                cfg.builderSiteSearchRadius, villager.getUUID(), time, repairOnly);
            if (found == null) return;
            state.site = found;
        }

        // The claim is renewed on every tick the site is held, so another worker can take it only
        // after the holder stops ticking for CLAIM_LEASE (1200 ticks).
        state.site.claim(villager.getUUID(), time, CLAIM_LEASE);

        if (state.carrying <= 0 && state.site.nearestTo(villager.blockPosition()) != null) {
            if (!resupply(villager, world, state, village, cfg)) return;
        }

        // The nearest task changes as the worker moves. currentTaskPos records which block the
        // stuck timer belongs to, and a new nearest block restarts the timer.
        BuildSite.Task task = state.site.nearestTo(villager.blockPosition());
        if (task == null) {
            // Nothing left to build. If scaffolding is still standing, take
            // it down; otherwise leave the job.
            if (state.site.hasScaffold()) {
                dismantle(villager, world, state, cfg, time);
            } else {
                releaseSite(villager, state);
            }
            return;
        }

        if (task.pos().equals(state.currentTaskPos)) {
            long stuck = time - state.taskStartedTick;
            // Work on a site with scaffolding is allowed a lot longer.
            long limit = state.site.hasScaffold() ? 1200L : STUCK_TICKS;
            if (stuck > limit) {
                // Skip this block rather than waiting on it.
                state.site.discard(task);
                SiteStore.INSTANCE.markDirty();
                state.currentTaskPos = null;
                if (state.site.isDone()) releaseSite(villager, state);
                return;
            }
            // If climb() declines, the tick falls through to the normal walk and place.
            if (cfg.builderScaffolding && stuck > cfg.builderScaffoldAfterTicks
                && needsHeight(villager, task.pos())) {
                if (climb(villager, world, state, cfg, time)) return;
            }
        } else {
            state.currentTaskPos = task.pos();
            state.taskStartedTick = time;
        }

        RoleUtil.lookAt(villager, task.pos());
        // tryPlace runs even while walking, so a block comes down as soon as it is in reach.
        if (villager.blockPosition().distSqr(task.pos()) > REACH_SQ) {
            RoleUtil.walkTo(villager, task.pos(), 0.6f, 2);
        }
        tryPlace(villager, world, state, cfg, time);
    }

    /** Fetch a load from the village stock at the workbench. */
    private static boolean resupply(Villager villager, ServerLevel world,
                                    RoleState state, Village village, Config cfg) {
        // Without a workbench the site is marked blocked for siteBlockedTicks before being
        // released.
        BlockPos bench = RoleUtil.jobSite(villager, ModContent.BUILDER_WORKBENCH);
        if (bench == null) {
            state.site.blockFor(world.getGameTime(), cfg.siteBlockedTicks);
            releaseSite(villager, state);
            return false;
        }
        // Within 3 blocks (squared 9) of the workbench counts as arrived.
        if (villager.blockPosition().distSqr(bench) > 9.0) {
            state.restocking = true;
            RoleUtil.walkToBlock(villager, bench, 0.6f);
            return false;
        }
        // With no village there is no stock to draw from, and a full load is taken anyway.
        if (village != null && !village.takeStock(cfg.builderCarryCapacity)) {
            // Not enough stock; wait a while before thinking again.
            state.restocking = true;
            state.nextThinkTick = world.getGameTime() + 200;
            return false;
        }
        state.carrying = cfg.builderCarryCapacity;
        state.restocking = false;
        // Time spent fetching materials must not count toward the stuck limit.
        state.taskStartedTick = world.getGameTime();
        world.playSound((Entity) null, villager.blockPosition(), SoundEvents.ITEM_PICKUP,
            SoundSource.NEUTRAL, 0.6f, 1.2f);
        return true;
    }

    /**
     * True when the target is at least 2 blocks up and within 8 blocks horizontally (squared 64).
     * Example: 3 up and 5 across gives 25 ≤ 64, so it is true.
     */
    private static boolean needsHeight(Villager villager, BlockPos task) {
        int dy = task.getY() - villager.blockPosition().getY();
        return dy >= 2 && RoleUtil.horizontalDistanceSq(villager.blockPosition(), task)
            <= REACH_SQ * 4.0;
    }

    /**
     * Stand on a tower it has built, reaching in to lay a block above what
     * the ground gives it.
     */
    private static boolean climb(Villager villager, ServerLevel world,
                                 RoleState state, Config cfg, long time) {
        BuildSite site = state.site;
        BlockPos target = state.currentTaskPos;
        BlockPos feet = villager.blockPosition();
        BlockPos top = site.topScaffold();

        // There is a tower and we are not standing on it yet: go up it.
        if (top != null && feet.getY() <= top.getY()) {
            RoleUtil.walkTo(villager, top.above(), 0.55f, 0);
            RoleUtil.lookAt(villager, target);
            return true;
        }
        // Grow the tower, but only where there is room to stand on it.
        if (site.scaffold().size() < cfg.builderMaxScaffold && state.carrying > 0) {
            // Returns true while cooling down, so the caller does not treat the tower as
            // impossible.
            if (time < state.nextPlaceTick) return true;
            Block pillar = scaffoldBlock(cfg);
            BlockPos best = null;
            double bestDist = Double.MAX_VALUE;
            for (Direction d : HORIZONTAL) {
                BlockPos cand = feet.relative(d);
                if (!canPlaceScaffold(world, site, cand)) continue;
                if (!canStandOn(world, cand)) continue;
                // Compares the spot the worker would stand on, one above the candidate, against
                // the target.
                double dist = cand.above().distSqr(target);
                if (dist < bestDist) {
                    bestDist = dist;
                    best = cand;
                }
            }
            // Nowhere to put a scaffold block.
            if (best == null) return false;
            // Only grow the tower if it brings us nearer the target.
            if (bestDist >= feet.distSqr(target)) return false;
            state.nextPlaceTick = time + cfg.builderPlaceInterval;
            world.setBlock(best, pillar.defaultBlockState(), Block.UPDATE_CLIENTS);
            site.addScaffold(best);
            state.carrying--;
            SiteStore.INSTANCE.markDirty();
            // Each new tower block restarts the stuck timer.
            state.taskStartedTick = time;
            SoundType sound =
                pillar.defaultBlockState().getSoundType();
            world.playSound((Entity) null, best, sound.getPlaceSound(),
                SoundSource.BLOCKS, 0.7f, 0.9f);
            RoleUtil.walkTo(villager, best.above(), 0.55f, 0);
            return true;
        }
        return false;
    }

    /** Take the top scaffold block down. */
    private static void dismantle(Villager villager, ServerLevel world,
                                  RoleState state, Config cfg, long time) {
        BuildSite site = state.site;
        BlockPos top = site.topScaffold();
        if (top == null) {
            releaseSite(villager, state);
            return;
        }
        // In an unloaded chunk: forget the block rather than walk to it.
        if (!world.hasChunk(top.getX() >> 4, top.getZ() >> 4)) {
            site.removeScaffold(top);
            SiteStore.INSTANCE.markDirty();
            return;
        }
        // Compared against the block the config names now. Any other block is dropped from the
        // record and left in place.
        if (world.getBlockState(top).getBlock() != scaffoldBlock(cfg)) {
            site.removeScaffold(top);             // already gone
            SiteStore.INSTANCE.markDirty();
            return;
        }
        RoleUtil.lookAt(villager, top);
        if (villager.blockPosition().distSqr(top) > REACH_SQ) {
            RoleUtil.walkToBlock(villager, top, 0.6f);
            return;
        }
        // The cooldown is checked after the approach, so walking is not held up by it.
        if (time < state.nextPlaceTick) return;

        // Don't remove the block we are standing on. Step off first.
        if (villager.blockPosition().below().equals(top)) {
            RoleUtil.walkTo(villager, site.anchor(), 0.6f, 2);
            return;
        }
        state.nextPlaceTick = time + cfg.builderPlaceInterval;
        world.setBlock(top, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        site.removeScaffold(top);
        // The removed block goes back into the load.
        state.carrying++;                       // keep what we took down
        SiteStore.INSTANCE.markDirty();
        world.sendParticles(ParticleTypes.CLOUD,
            top.getX() + 0.5, top.getY() + 0.5, top.getZ() + 0.5, 2, 0.2, 0.2, 0.2, 0.0);
        if (site.isDone()) releaseSite(villager, state);
    }

    /**
     * Whether a scaffold block may go at pos: replaceable, no fluid, no block
     * entity, not a block the site still has to build, and nothing alive there.
     */
    private static boolean canPlaceScaffold(ServerLevel world, BuildSite site, BlockPos pos) {
        BlockState state = world.getBlockState(pos);
        if (!state.isAir() && !state.canBeReplaced()) return false;
        if (!world.getFluidState(pos).isEmpty()) return false;
        if (world.getBlockEntity(pos) != null) return false;
        for (BuildSite.Task task : site.remaining()) {
            if (task.pos().equals(pos)) return false;
        }
        return isSpaceFree(world, pos);
    }

    /** Room above the support for a worker to stand in. */
    private static boolean canStandOn(ServerLevel world, BlockPos support) {
        // Both blocks above must be free, since the worker needs two blocks of headroom.
        return world.getBlockState(support.above()).canBeReplaced()
            && world.getBlockState(support.above(2)).canBeReplaced();
    }

    /**
     * Resolved on every call. An unparseable or unknown id falls back to dirt.
     */
    private static Block scaffoldBlock(Config cfg) {
        Identifier id = Identifier.tryParse(cfg.builderScaffoldBlock);
        if (id == null) return Blocks.DIRT;
        Block block = Compat.blockByName(id);
        return block == Blocks.AIR ? Blocks.DIRT : block;
    }

    private static void tryPlace(Villager villager, ServerLevel world, RoleState state,
                                 Config cfg, long time) {
        if (state.site == null || state.carrying <= 0 || time < state.nextPlaceTick) return;

        // Place the block nearest to where the worker stands now.
        BuildSite.Task task = state.site.nearestTo(villager.blockPosition());
        if (task == null || villager.blockPosition().distSqr(task.pos()) > REACH_SQ) return;
        // Standing in the task's own space: step off it first.
        if (villager.getBoundingBox().intersects(new AABB(task.pos()))) {
            state.nextPlaceTick = time + cfg.builderPlaceInterval;
            RoleUtil.walkTo(villager, state.site.anchor(), 0.6f, 2);
            return;
        }

        // The cooldown is spent even if the checks below place nothing. The task stays current
        // until it is placed, so a failed attempt keeps the stuck timer running.
        state.nextPlaceTick = time + cfg.builderPlaceInterval;

        BlockState existing = world.getBlockState(task.pos());
        // A solid block already there is never overwritten. The task is dropped instead.
        if (!existing.isAir() && !existing.canBeReplaced()) {
            state.site.discard(task);
            SiteStore.INSTANCE.markDirty();
            return;
        }
        // Wait until the block can survive where it goes.
        if (!task.state().canSurvive(world, task.pos())) return;

        // Don't place a block into a living creature.
        if (!isSpaceFree(world, task.pos())) return;

        // UPDATE_CLIENTS sends the change to clients without neighbour block updates.
        world.setBlock(task.pos(), task.state(), Block.UPDATE_CLIENTS);
        state.site.complete(task);
        // Clearing currentTaskPos restarts the stuck timer when tick() next runs.
        state.currentTaskPos = null;
        // One block used.
        state.carrying--;
        SiteStore.INSTANCE.markDirty();
        SoundType sound = task.state().getSoundType();
        // Example: volume 0.5 plays at 0.75 and pitch 1.0 at 0.8.
        world.playSound((Entity) null, task.pos(), sound.getPlaceSound(), SoundSource.BLOCKS,
            (sound.getVolume() + 1.0f) / 2.0f, sound.getPitch() * 0.8f);
        world.sendParticles(ParticleTypes.HAPPY_VILLAGER,
            task.pos().getX() + 0.5, task.pos().getY() + 0.5, task.pos().getZ() + 0.5, 3,
            0.3, 0.3, 0.3, 0.0);

        if (state.site.isDone()) releaseSite(villager, state);
    }

    private static boolean isSpaceFree(ServerLevel world, BlockPos pos) {
        // The one-block cube at pos.
        AABB box = new AABB(pos);
        return world.getEntitiesOfClass(LivingEntity.class, box,
            e -> e.isAlive()).isEmpty();
    }

    /** Priority used when the builder belongs to no village. */
    private static Priority fallbackPriority(DayPhase phase) {
        return phase.isDark() ? Priority.LIGHT : Priority.DEVELOP;
    }

    /**
     * Does nothing when no site is held.
     */
    private static void releaseSite(Villager villager, RoleState state) {
        if (state.site != null) {
            state.site.release(villager.getUUID());
            state.site = null;
            state.currentTaskPos = null;
        }
    }
}
