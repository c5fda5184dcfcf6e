package com.galdalix.v1_21_1_mojmap.role;

import com.galdalix.v1_21_1_mojmap.Config;
import com.galdalix.v1_21_1_mojmap.ModContent;
import com.galdalix.v1_21_1_mojmap.build.BuildSite;
import com.galdalix.v1_21_1_mojmap.build.SiteStore;
import com.galdalix.v1_21_1_mojmap.compat.Compat;
import com.galdalix.v1_21_1_mojmap.village.DayPhase;
import com.galdalix.v1_21_1_mojmap.village.Priority;
import com.galdalix.v1_21_1_mojmap.village.Village;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Builder behaviour: claim a build site, restock from the workbench (spending
 * village-pooled materials), then place the site's blocks one at a time. When a
 * task stays out of reach overhead the builder raises a scaffold next to itself
 * and climbs it; once the site has no tasks left the scaffold is taken back down
 * from the top.
 */
public final class BuilderController {
    /** squared distance at which a task may be placed (4 blocks). */
    private static final double REACH_SQ = 16.0;
    /**
     * Claim lease length in ticks, 1200 = 60 s at 20 ticks per second. tick renews it on every
     * pass, so the claim only lapses once this builder stops working the site.
     */
    private static final int CLAIM_LEASE = 1200;
    /** ticks without progress before a task is discarded. */
    private static final int STUCK_TICKS = 300;
    /**
     * Radius in blocks for the danger check. Any danger inside it drops the site just like a
     * village under attack.
     */
    private static final double DANGER_RADIUS = 8.0;

    /**
     * The order matters in climb: a candidate only replaces the best on a strictly lower score, so
     * ties go to the direction checked first.
     */
    private static final List<Direction> HORIZONTAL =
            List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);

    private BuilderController() {}

    /** Fast-tick action: place one block if in reach. */
    public static void fastTick(Villager villager, ServerLevel world, RoleState state, long time) {
        // Calling tryPlace from both ticks cannot place twice within one interval, because
        // nextPlaceTick gates every placement.
        tryPlace(villager, world, state, Config.get(), time);
    }

    public static void tick(Villager villager, ServerLevel world, RoleState state, long time) {
        Config cfg = Config.get();
        Village village = RoleUtil.village(villager, world, state, time);
        DayPhase phase = DayPhase.of(world);
        // Without a village the priority is LIGHT at night and DEVELOP by day. Neither is REPAIR,
        // so at night such a builder only keeps a site it already holds.
        Priority priority = village != null ? village.priority() : fallbackPriority(phase);

        // Defence overrides everything: drop the work.
        if (priority == Priority.UNDER_ATTACK || RoleUtil.dangerNearby(villager, world, DANGER_RADIUS)) {
            releaseSite(villager, state);
            return;
        }
        // After dark only repair sites are worked, and a new site is only looked
        // for when the village asks for repairs.
        boolean repairOnly = phase.isDark();
        // This only stops a builder that has no site. A held site carries on into the night and is
        // filtered by the repair check below.
        if (repairOnly && priority != Priority.REPAIR && state.site == null) return;

        // Drop a useless site (finished, blocked, claimable no more, or not a repair at night).
        if (state.site != null
                && (state.site.isDone()
                    || state.site.isBlocked(time)
                    || !state.site.isClaimable(villager.getUUID(), time)
                    || (repairOnly && !state.site.isRepair()))) {
            releaseSite(villager, state);
        }
        if (state.site == null) {
            // The next search tick is set before searching, so a search that finds nothing also
            // waits a full builderSearchInterval.
            if (time < state.nextSiteSearchTick) return;
            state.nextSiteSearchTick = time + cfg.builderSearchInterval;
            BuildSite found = SiteStore.INSTANCE.findSite(
                    world, villager.blockPosition(), cfg.builderSiteSearchRadius,
                    villager.getUUID(), time, repairOnly);
            if (found == null) return;
            state.site = found;
        }
        // Renewed every tick while a site is held, so the lease never runs out during active work.
        state.site.claim(villager.getUUID(), time, CLAIM_LEASE);

        // A load is fetched only once the last one is used up. Any false from resupply (walking,
        // waiting, or no workbench) ends this tick.
        if (state.carrying <= 0 && state.site.nearestTo(villager.blockPosition()) != null
                && !resupply(villager, world, state, village, cfg)) return;

        BuildSite.Task task = state.site.nearestTo(villager.blockPosition());
        if (task == null) {
            // No task left: take the scaffold back down first; sites without
            // a scaffold are simply out of work.
            if (state.site.hasScaffold()) {
                dismantle(villager, world, state, cfg, time);
            } else {
                releaseSite(villager, state);
            }
            return;
        }

        // Stuck on one task far longer than a block takes to lay: discard it
        // once the limit runs out; before that, climb a scaffold when the task
        // is overhead.
        if (task.pos().equals(state.currentTaskPos)) {
            long stuckFor = time - state.taskStartedTick;
            // A site with a scaffold gets a longer budget, since climbing takes time.
            long limit = state.site.hasScaffold() ? 1200L : STUCK_TICKS;
            if (stuckFor > limit) {
                state.site.discard(task);
                SiteStore.INSTANCE.markDirty();
                state.currentTaskPos = null;
                // The discarded task may have been the last one.
                if (state.site.isDone()) releaseSite(villager, state);
                return;
            }
            // If climb cannot act, this falls through to walking and trying to place as usual.
            if (cfg.builderScaffolding && stuckFor > cfg.builderScaffoldAfterTicks
                    && needsHeight(villager, task.pos())
                    && climb(villager, world, state, cfg, time)) {
                return;
            }
        } else {
            state.currentTaskPos = task.pos();
            state.taskStartedTick = time;
        }

        RoleUtil.lookAt(villager, task.pos());
        // Beyond 4 blocks the builder walks, but tryPlace still runs so a task that comes into
        // reach this tick is placed.
        if (villager.blockPosition().distSqr(task.pos()) > REACH_SQ) {
            RoleUtil.walkTo(villager, task.pos(), 0.6F, 2);
        }
        tryPlace(villager, world, state, cfg, time);
    }

    /** Fetch a fresh load from the workbench; spends the village's pooled materials. */
    private static boolean resupply(Villager villager, ServerLevel world, RoleState state,
                                    Village village, Config cfg) {
        BlockPos depot = RoleUtil.jobSite(villager, ModContent.BUILDER_WORKBENCH);
        if (depot == null) {
            // No workbench to fetch from: give the site up rather than hoard it.
            state.site.blockFor(world.getGameTime(), cfg.siteBlockedTicks);
            releaseSite(villager, state);
            return false;
        }
        // 9.0 is 3 blocks squared.
        if (villager.blockPosition().distSqr(depot) > 9.0) {
            state.restocking = true;
            RoleUtil.walkToBlock(villager, depot, 0.6F);
            return false;
        }
        // With no village nothing is taken from any stock, and the full load is granted.
        if (village != null && !village.takeStock(cfg.builderCarryCapacity)) {
            state.restocking = true; // wait until the village stock refills
            // 200 ticks is 10 s.
            state.nextThinkTick = world.getGameTime() + 200L; // re-check in 10 s
            return false;
        }
        state.carrying = cfg.builderCarryCapacity;
        state.restocking = false;
        // Resets the stall timer so the trip to the workbench is not counted against the task.
        state.taskStartedTick = world.getGameTime();
        world.playSound(null, villager.blockPosition(), SoundEvents.ITEM_PICKUP,
                SoundSource.NEUTRAL, 0.6F, 1.2F);
        return true;
    }

    /** True when the task is at least two blocks above the builder and within eight blocks horizontally. */
    private static boolean needsHeight(Villager villager, BlockPos task) {
        int dy = task.getY() - villager.blockPosition().getY();
        return dy >= 2 && RoleUtil.horizontalDistanceSq(villager.blockPosition(), task) <= 64.0;
    }

    /**
     * One climbing step toward an out-of-reach task: walk up the existing scaffold,
     * or add the next scaffold block. Returns true when it acted (or is waiting on
     * the place cooldown), false when no climbing step is possible.
     */
    private static boolean climb(Villager villager, ServerLevel world, RoleState state,
                                 Config cfg, long time) {
        BuildSite site = state.site;
        BlockPos target = state.currentTaskPos;
        BlockPos feet = villager.blockPosition();

        // Scaffold top at or above our feet: stand on it, then look again next tick.
        BlockPos top = site.topScaffold();
        // A fresh block sits level with the feet, so the builder steps onto it. Once the feet are
        // above the scaffold top, this falls through to add the next block.
        if (top != null && feet.getY() <= top.getY()) {
            RoleUtil.walkTo(villager, top.above(), 0.55F, 0);
            RoleUtil.lookAt(villager, target);
            return true;
        }

        // Every scaffold block costs one carried unit, and the scaffold's size is capped by
        // builderMaxScaffold.
        if (site.scaffold().size() >= cfg.builderMaxScaffold || state.carrying <= 0) return false;
        // Returning true keeps tick from walking or placing this tick.
        if (time < state.nextPlaceTick) return true; // waiting on the place cooldown

        // Choose the free block next to our feet that brings us closest to the task.
        Block block = scaffoldBlock(cfg);
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        for (Direction dir : HORIZONTAL) {
            BlockPos step = feet.relative(dir);
            // The new block goes at feet level beside the builder. The builder then stands on top
            // of it, one block higher: feet at y=64 put the block at y=64 and the builder at y=65.
            // That is why the score uses step.above().
            if (canPlaceScaffold(world, site, step) && canStandOn(world, step)) {
                double score = step.above().distSqr(target);
                if (score < bestScore) { bestScore = score; best = step; }
            }
        }
        if (best == null) return false;
        // Only step up if it brings us closer to the task.
        if (bestScore >= feet.distSqr(target)) return false;

        state.nextPlaceTick = time + cfg.builderPlaceInterval;
        // Flag 2 sends the change to clients without updating neighbouring blocks.
        world.setBlock(best, block.defaultBlockState(), 2);
        site.addScaffold(best);
        state.carrying--;
        SiteStore.INSTANCE.markDirty();
        state.taskStartedTick = time; // the climb itself is progress
        SoundType group = block.defaultBlockState().getSoundType();
        world.playSound(null, best, group.getPlaceSound(), SoundSource.BLOCKS,
                0.7F, 0.9F);
        RoleUtil.walkTo(villager, best.above(), 0.55F, 0);
        return true;
    }

    /**
     * Take one scaffold block back down, working from the top, and return it to
     * the builder's load. The builder never removes the block it stands on — it
     * steps off first.
     */
    private static void dismantle(Villager villager, ServerLevel world, RoleState state,
                                  Config cfg, long time) {
        BuildSite site = state.site;
        BlockPos pos = site.topScaffold();
        if (pos == null) { releaseSite(villager, state); return; }
        // >> 4 turns a block coordinate into a chunk coordinate: x=37 gives chunk 2, and x=-1
        // gives chunk -1 because the shift is arithmetic.
        if (!world.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
            // Chunk not loaded: forget the block rather than spin on it.
            site.removeScaffold(pos); SiteStore.INSTANCE.markDirty(); return;
        }
        // Someone already removed or replaced it: forget it, leave the world be.
        if (world.getBlockState(pos).getBlock() != scaffoldBlock(cfg)) {
            site.removeScaffold(pos); SiteStore.INSTANCE.markDirty(); return;
        }
        RoleUtil.lookAt(villager, pos);
        if (villager.blockPosition().distSqr(pos) > REACH_SQ) {
            // Out of reach: walk over first.
            RoleUtil.walkToBlock(villager, pos, 0.6F);
            return;
        }
        // Removal is paced by the same cooldown as placement.
        if (time < state.nextPlaceTick) return;
        if (villager.blockPosition().below().equals(pos)) {
            // Standing on it: step off before taking it away.
            RoleUtil.walkTo(villager, site.anchor(), 0.6F, 2);
            return;
        }
        state.nextPlaceTick = time + cfg.builderPlaceInterval;
        world.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
        site.removeScaffold(pos);
        // A removed block goes back into the load, matching the unit spent in climb.
        state.carrying++;
        SiteStore.INSTANCE.markDirty();
        world.sendParticles(ParticleTypes.CLOUD, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                2, 0.2, 0.2, 0.2, 0.0);
        if (site.isDone()) releaseSite(villager, state);
    }

    /** Replaceable, dry, no block entity, not part of the plan and free of living entities. */
    private static boolean canPlaceScaffold(ServerLevel world, BuildSite site, BlockPos pos) {
        BlockState existing = world.getBlockState(pos);
        if (!existing.isAir() && !existing.canBeReplaced()) return false;
        if (!world.getFluidState(pos).isEmpty() || world.getBlockEntity(pos) != null) return false;
        // Never scaffold over the plan itself.
        for (BuildSite.Task task : site.remaining()) if (task.pos().equals(pos)) return false;
        return isSpaceFree(world, pos);
    }

    /** Two replaceable blocks above = room to stand on the cell. */
    private static boolean canStandOn(ServerLevel world, BlockPos step) {
        return world.getBlockState(step.above()).canBeReplaced()
                && world.getBlockState(step.above(2)).canBeReplaced();
    }

    private static Block scaffoldBlock(Config cfg) {
        ResourceLocation id =
                ResourceLocation.tryParse(cfg.builderScaffoldBlock);
        // A malformed id, or a name that resolves to air, falls back to dirt, so the scaffold is
        // never air.
        if (id == null) return Blocks.DIRT;
        Block block = Compat.blockByName(id);
        return block == Blocks.AIR ? Blocks.DIRT : block;
    }

    /** Place the nearest reachable remaining block if the build cooldown is up. */
    private static void tryPlace(Villager villager, ServerLevel world, RoleState state,
                                 Config cfg, long time) {
        // nextPlaceTick is shared with climb and dismantle, so all three follow one pace.
        if (state.site == null || state.carrying <= 0 || time < state.nextPlaceTick) return;
        BuildSite.Task task = state.site.nearestTo(villager.blockPosition());
        if (task == null || villager.blockPosition().distSqr(task.pos()) > REACH_SQ) return;
        // The cooldown is set before the checks, so a discarded, unsupported or occupied task also
        // costs a full interval.
        state.nextPlaceTick = time + cfg.builderPlaceInterval;
        // Standing in the task's own space: step off it first.
        if (villager.getBoundingBox().intersects(new AABB(task.pos()))) {
            RoleUtil.walkTo(villager, state.site.anchor(), 0.6F, 2);
            return;
        }

        BlockState existing = world.getBlockState(task.pos());
        if (!existing.isAir() && !existing.canBeReplaced()) {
            // The cell filled with a solid block since planning: drop the task.
            state.site.discard(task);
            SiteStore.INSTANCE.markDirty();
            return;
        }
        if (!task.state().canSurvive(world, task.pos())) {
            // The task stays queued and no carried unit is spent.
            return; // support not in place yet; materials stay carried
        }
        if (!isSpaceFree(world, task.pos())) return;

        world.setBlock(task.pos(), task.state(), 2);
        state.site.complete(task);
        state.currentTaskPos = null; // placed: reset the stall tracking
        state.carrying--;
        SiteStore.INSTANCE.markDirty();

        SoundType group = task.state().getSoundType();
        // Volume is pulled halfway to 1.0 (0.5 becomes 0.75) and pitch is lowered by a fifth.
        world.playSound(null, task.pos(), group.getPlaceSound(), SoundSource.BLOCKS,
                (group.getVolume() + 1.0F) / 2.0F, group.getPitch() * 0.8F);
        world.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                task.pos().getX() + 0.5, task.pos().getY() + 0.5, task.pos().getZ() + 0.5,
                3, 0.3, 0.3, 0.3, 0.0);

        if (state.site.isDone()) releaseSite(villager, state);
    }

    /** Placing a solid block inside an entity would trap it; skip right now. */
    private static boolean isSpaceFree(ServerLevel world, BlockPos pos) {
        // The box covers exactly the one-block cell.
        AABB box = new AABB(pos);
        return world.getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive).isEmpty();
    }

    private static Priority fallbackPriority(DayPhase phase) {
        return phase.isDark() ? Priority.LIGHT : Priority.DEVELOP;
    }

    /**
     * Null-safe. The carried load is kept for the next site.
     */
    private static void releaseSite(Villager villager, RoleState state) {
        if (state.site != null) {
            state.site.release(villager.getUUID());
            state.site = null;
            state.currentTaskPos = null;
        }
    }
}
