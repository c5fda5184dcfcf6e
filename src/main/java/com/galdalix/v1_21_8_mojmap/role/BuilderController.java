package com.galdalix.v1_21_8_mojmap.role;

import com.galdalix.v1_21_8_mojmap.Config;
import com.galdalix.v1_21_8_mojmap.ModContent;
import com.galdalix.v1_21_8_mojmap.build.BuildSite;
import com.galdalix.v1_21_8_mojmap.build.SiteStore;
import com.galdalix.v1_21_8_mojmap.compat.Compat;
import com.galdalix.v1_21_8_mojmap.village.DayPhase;
import com.galdalix.v1_21_8_mojmap.village.Priority;
import com.galdalix.v1_21_8_mojmap.village.Village;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Drives the builder. Builders never build during a raid or with danger
 * nearby, and at night they only keep working on repairs. Each builder claims
 * a site and removes tasks from it as they succeed. The important part is
 * that a failed task is discarded instead of retried forever.
 *
 * Builders also bring their own scaffolding. If a task sits too long and sits
 * well above head height, the builder places scaffold blocks beside themselves
 * and climbs onto them. When the site is finished the scaffold is dismantled
 * from the top, the builder stepping off a block before it is removed.
 */
public final class BuilderController {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private BuilderController() {}

    /**
     * This is a squared distance, so reach is four blocks. A task at (3,2,0) from the feet gives
     * 13 and is in reach; one at (4,1,0) gives 17 and is not.
     */
    private static final double REACH_SQ = 16.0;
    /** A claim lasts this long if not renewed. */
    private static final int CLAIM_LEASE = 1200;
    /** If a task has been pending this many ticks, it is discarded. */
    private static final int STUCK_TICKS = 300;
    private static final double DANGER_RADIUS = 8.0;
    /**
     * Only the four horizontal neighbours are scaffold candidates, so each rung sits beside the
     * builder's feet and never above or below them.
     */
    private static final List<Direction> HORIZONTAL =
            List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);

    /**
     * This runs between full ticks and only places blocks. It never claims, searches or walks, and
     * it does nothing until tick has given the builder a site and a load.
     */
    public static void fastTick(Villager villager, ServerLevel world, RoleState state, long time) {
        tryPlace(villager, world, state, Config.get(), time);
    }

    public static void tick(Villager villager, ServerLevel world, RoleState state, long time) {
        Config cfg = Config.get();

        Village village = RoleUtil.village(villager, world, state, time);
        DayPhase phase = DayPhase.of(world);
        // Without a village the priority comes from the time of day alone, so it is never
        // UNDER_ATTACK or REPAIR. At night such a builder only keeps a repair site it already
        // holds.
        Priority priority = village != null ? village.priority() : fallbackPriority(phase);

        // Danger drops the claim at once, so the site is free again instead of held by a builder
        // that has stopped working.
        if (priority == Priority.UNDER_ATTACK || RoleUtil.dangerNearby(villager, world, DANGER_RADIUS)) {
            releaseSite(villager, state);
            return;
        }

        // At night only repairs may continue.
        boolean repairOnly = phase.isDark();
        // A builder already holding a site goes on to the check below, which keeps the site at
        // night only if it is a repair.
        if (repairOnly && priority != Priority.REPAIR && state.site == null) return;

        // Drop a site that is taken, done, or no longer matches the phase.
        if (state.site != null) {
            if (state.site.isDone()
                    || state.site.isBlocked(time)
                    || !state.site.isClaimable(villager.getUUID(), time)
                    || (repairOnly && !state.site.isRepair())) {
                releaseSite(villager, state);
            }
        }

        if (state.site == null) {
            // Searches are rate limited per builder. The next search time is set before searching,
            // so an empty search also waits a full interval.
            if (time < state.nextSiteSearchTick) return;
            state.nextSiteSearchTick = time + cfg.builderSearchInterval;

            BuildSite found = SiteStore.INSTANCE.findSite(world, villager.blockPosition(),
                    cfg.builderSiteSearchRadius, villager.getUUID(), time, repairOnly);
            if (found == null) return;
            state.site = found;
        }
        // The claim is renewed on every tick that reaches this line, so the lease only runs out
        // once the builder stops getting here.
        state.site.claim(villager.getUUID(), time, CLAIM_LEASE);

        // Bring materials. A builder without blocks travels to the workbench,
        // takes a load from the village stock, and only then starts placing.
        if (state.carrying <= 0 && state.site.nearestTo(villager.blockPosition()) != null) {
            // Returns false while walking to the bench, waiting on stock or lacking a bench, and
            // the rest of the tick waits for a loaded builder.
            if (!resupply(villager, world, state, village, cfg)) return;
        }

        BuildSite.Task task = state.site.nearestTo(villager.blockPosition());
        if (task == null) {
            // Every placement task is done. If scaffold is still up, take it
            // down from the top before leaving. dismantle() moves the builder
            // off a block before it goes.
            if (state.site.hasScaffold()) {
                dismantle(villager, world, state, cfg, time);
            } else {
                releaseSite(villager, state);
            }
            return;
        }

        // Task stuck too long, or sitting well above head height. If the site
        // has scaffold the watchdog is relaxed — going up here is the point.
        if (task.pos().equals(state.currentTaskPos)) {
            long stuckFor = time - state.taskStartedTick;
            // With scaffold up, a task may take the full lease of 1200 ticks instead of 300.
            long limit = state.site.hasScaffold() ? CLAIM_LEASE : STUCK_TICKS;
            if (stuckFor > limit) {
                // A discarded task is gone for good and is never retried.
                state.site.discard(task);
                SiteStore.INSTANCE.markDirty();
                state.currentTaskPos = null;
                if (state.site.isDone()) releaseSite(villager, state);
                return;
            }
            // Climbing can only start between the scaffold delay and the watchdog limit. Returning
            // here skips walking toward the task this tick.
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
        if (villager.blockPosition().distSqr(task.pos()) > REACH_SQ) {
            RoleUtil.walkTo(villager, task.pos(), 0.6F, 2);
        }

        // Builders place mostly via fastTick. This is only a fallback.
        tryPlace(villager, world, state, cfg, time);
    }

    /**
     * Walk to the workbench and load up. The load comes off the village
     * stock: a village without stock gets nothing, and the builder waits at
     * the bench before trying again.
     */
    private static boolean resupply(Villager villager, ServerLevel world, RoleState state,
                                    Village village, Config cfg) {
        BlockPos depot = RoleUtil.jobSite(villager, ModContent.BUILDER_WORKBENCH);
        if (depot == null) {
            // No workbench: block the site for a while and let it go.
            state.site.blockFor(world.getGameTime(), cfg.siteBlockedTicks);
            releaseSite(villager, state);
            return false;
        }
        // A squared distance of 9 means within three blocks of the bench.
        if (villager.blockPosition().distSqr(depot) > 9.0) {
            state.restocking = true;
            RoleUtil.walkToBlock(villager, depot, 0.6F);
            return false;
        }
        // A builder outside any village skips the stock check and still loads a full carry.
        if (village != null && !village.takeStock(cfg.builderCarryCapacity)) {
            // Empty stock: wait at the bench before trying again.
            state.restocking = true;
            // 200 ticks is ten seconds at 20 ticks per second.
            state.nextThinkTick = world.getGameTime() + 200;
            return false;
        }
        state.carrying = cfg.builderCarryCapacity;
        state.restocking = false;
        // Loading restarts the task clock, so time spent at the bench does not count toward the
        // stuck limit.
        state.taskStartedTick = world.getGameTime();
        world.playSound((Entity) null, villager.blockPosition(), SoundEvents.ITEM_PICKUP,
                SoundSource.NEUTRAL, 0.6F, 1.2F);
        return true;
    }

    /** Is the target well above the builder's head and close by horizontally? */
    private static boolean needsHeight(Villager villager, BlockPos task) {
        // With feet at y=64, a task at y=66 qualifies and one at y=65 does not. The horizontal
        // limit of 64 is eight blocks.
        int dy = task.getY() - villager.blockPosition().getY();
        return dy >= 2 && RoleUtil.horizontalDistanceSq(villager.blockPosition(), task) <= 64.0;
    }

    /**
     * One step of the scaffolding climb: place the next scaffold block next to
     * the builder, or walk up the current top block. Returns true while it
     * still wants to be called, false once nothing more can be done this way.
     */
    private static boolean climb(Villager villager, ServerLevel world, RoleState state,
                                 Config cfg, long time) {
        BuildSite site = state.site;
        BlockPos target = state.currentTaskPos;
        BlockPos feet = villager.blockPosition();

        // First climb anything already placed.
        BlockPos top = site.topScaffold();
        // While the builder stands below or level with the top rung it walks up onto it, and no
        // new rung is placed.
        if (top != null && feet.getY() <= top.getY()) {
            RoleUtil.walkTo(villager, top.above(), 0.55F, 0);
            RoleUtil.lookAt(villager, target);
            return true;
        }

        // No scaffold (or it is not tall enough): extend it toward the target.
        if (site.scaffold().size() >= cfg.builderMaxScaffold) return false;
        if (state.carrying <= 0) return false;
        // Returns true during the cooldown, so the caller keeps climbing instead of walking to the
        // task.
        if (time < state.nextPlaceTick) return true;

        Block block = scaffoldBlock(cfg);
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        for (Direction dir : HORIZONTAL) {
            BlockPos step = feet.relative(dir);
            if (!canPlaceScaffold(world, site, step)) continue;
            // Room to stand on it, or the builder bumps their head.
            if (!canStandOn(world, step)) continue;
            // Prefer the rung that ends nearest the task.
            double score = step.above().distSqr(target);
            if (score < bestScore) {
                bestScore = score;
                best = step;
            }
        }
        if (best == null) return false;
        // The rung must actually put the builder closer to the task.
        if (bestScore >= feet.distSqr(target)) return false;

        state.nextPlaceTick = time + cfg.builderPlaceInterval;
        // UPDATE_CLIENTS sends the change to clients without updating neighbouring blocks.
        world.setBlock(best, block.defaultBlockState(), Block.UPDATE_CLIENTS);
        site.addScaffold(best);
        state.carrying--;
        SiteStore.INSTANCE.markDirty();
        // The builder is working, not stuck: the task clock restarts.
        state.taskStartedTick = time;

        SoundType group = block.defaultBlockState().getSoundType();
        world.playSound((Entity) null, best, group.getPlaceSound(), SoundSource.BLOCKS,
                0.7F, 0.9F);
        RoleUtil.walkTo(villager, best.above(), 0.55F, 0);
        return true;
    }

    /**
     * Take the finished scaffold down one block at a time, top first,
     * stepping off a block before it disappears. The builder recovers the
     * material.
     */
    private static void dismantle(Villager villager, ServerLevel world, RoleState state,
                                  Config cfg, long time) {
        BuildSite site = state.site;
        BlockPos pos = site.topScaffold();
        // An empty scaffold list lets the site go.
        if (pos == null) { releaseSite(villager, state); return; }

        // Shifting by 4 turns block coordinates into chunk coordinates: x=37 is chunk 2 and x=-1
        // is chunk -1.
        if (!world.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
            // The block is not in a loaded chunk. Forget it.
            site.removeScaffold(pos);
            SiteStore.INSTANCE.markDirty();
            return;
        }
        // The check compares against the currently configured block, so after a config change
        // older rungs are forgotten rather than removed.
        if (world.getBlockState(pos).getBlock() != scaffoldBlock(cfg)) {
            // Not ours any more (player block, rebuilt wall...): never touch.
            site.removeScaffold(pos);
            SiteStore.INSTANCE.markDirty();
            return;
        }

        RoleUtil.lookAt(villager, pos);
        if (villager.blockPosition().distSqr(pos) > REACH_SQ) {
            RoleUtil.walkToBlock(villager, pos, 0.6F);
            return;
        }
        // This shares nextPlaceTick with placing, so removal runs at the same pace.
        if (time < state.nextPlaceTick) return;

        // Never remove the block underfoot: step down first, or we drop.
        if (villager.blockPosition().below().equals(pos)) {
            RoleUtil.walkTo(villager, site.anchor(), 0.6F, 2);
            return;
        }

        state.nextPlaceTick = time + cfg.builderPlaceInterval;
        world.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        site.removeScaffold(pos);
        // Each removed rung returns the one block that climb spent on it.
        state.carrying++; // recovered material goes back into our load
        SiteStore.INSTANCE.markDirty();
        world.sendParticles(ParticleTypes.CLOUD,
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                2, 0.2, 0.2, 0.2, 0.0);

        if (site.isDone()) releaseSite(villager, state);
    }

    private static boolean canPlaceScaffold(ServerLevel world, BuildSite site, BlockPos pos) {
        BlockState existing = world.getBlockState(pos);
        // Air or a replaceable block such as grass may be overwritten.
        if (!existing.isAir() && !existing.canBeReplaced()) return false;
        if (!world.getFluidState(pos).isEmpty()) return false;
        // Never replace a block entity: that is someone's chest or sign.
        if (world.getBlockEntity(pos) != null) return false;
        // A rung may never occupy a pending task position, or that task could not be placed.
        for (BuildSite.Task task : site.remaining()) {
            if (task.pos().equals(pos)) return false;
        }
        return isSpaceFree(world, pos);
    }

    /** Two replaceable blocks above the rung, or the builder can not stand on it. */
    private static boolean canStandOn(ServerLevel world, BlockPos step) {
        return world.getBlockState(step.above()).canBeReplaced()
                && world.getBlockState(step.above(2)).canBeReplaced();
    }

    /**
     * An unparsable id, or a name that resolves to air, falls back to dirt. The config is read on
     * every call.
     */
    private static Block scaffoldBlock(Config cfg) {
        ResourceLocation id = ResourceLocation.tryParse(cfg.builderScaffoldBlock);
        if (id == null) return Blocks.DIRT;
        Block block = Compat.blockByName(id);
        return block == Blocks.AIR ? Blocks.DIRT : block;
    }

    /**
     * Places the nearest task's block if it is within reach and the cooldown
     * has expired. The current task position is cleared once a block is placed,
     * so the stuck clock starts fresh for whatever task comes next.
     */
    private static void tryPlace(Villager villager, ServerLevel world, RoleState state,
                                 Config cfg, long time) {
        if (state.site == null || state.carrying <= 0) return;
        if (time < state.nextPlaceTick) return;

        BuildSite.Task task = state.site.nearestTo(villager.blockPosition());
        if (task == null) return;

        if (villager.blockPosition().distSqr(task.pos()) > REACH_SQ) return;

        // The task stays current until it is placed, so a failed attempt keeps the stuck clock
        // running.
        state.nextPlaceTick = time + cfg.builderPlaceInterval;
        // Standing in the task's own space: step off it first.
        if (villager.getBoundingBox().intersects(new AABB(task.pos()))) {
            RoleUtil.walkTo(villager, state.site.anchor(), 0.6F, 2);
            return;
        }

        // Something else got there first. Drop the task.
        BlockState existing = world.getBlockState(task.pos());
        if (!existing.isAir() && !existing.canBeReplaced()) {
            state.site.discard(task);
            SiteStore.INSTANCE.markDirty();
            return;
        }
        // Unsupported. Without this a torch floats in the air.
        if (!task.state().canSurvive(world, task.pos())) return;
        // Never entomb a living entity.
        if (!isSpaceFree(world, task.pos())) return;

        world.setBlock(task.pos(), task.state(), Block.UPDATE_CLIENTS);
        state.site.complete(task);
        state.currentTaskPos = null;
        state.carrying--;
        SiteStore.INSTANCE.markDirty();

        SoundType group = task.state().getSoundType();
        world.playSound((Entity) null, task.pos(), group.getPlaceSound(), SoundSource.BLOCKS,
                (group.getVolume() + 1.0F) / 2.0F, group.getPitch() * 0.8F);
        world.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                task.pos().getX() + 0.5, task.pos().getY() + 0.5, task.pos().getZ() + 0.5,
                3, 0.3, 0.3, 0.3, 0.0);

        if (state.site.isDone()) releaseSite(villager, state);
    }

    /** True if placing here would not trap a living entity. */
    private static boolean isSpaceFree(ServerLevel world, BlockPos pos) {
        // The box covers exactly the one block at pos.
        AABB box = new AABB(pos);
        return world.getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive).isEmpty();
    }

    private static Priority fallbackPriority(DayPhase phase) {
        return phase.isDark() ? Priority.LIGHT : Priority.DEVELOP;
    }

    private static void releaseSite(Villager villager, RoleState state) {
        // Does nothing without a site, so callers need not check first.
        if (state.site != null) {
            state.site.release(villager.getUUID());
            state.site = null;
            state.currentTaskPos = null;
        }
    }
}
