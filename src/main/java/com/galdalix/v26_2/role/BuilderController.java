package com.galdalix.v26_2.role;

import com.galdalix.v26_2.Config;
import com.galdalix.v26_2.ModContent;
import com.galdalix.v26_2.build.BuildSite;
import com.galdalix.v26_2.build.SiteStore;
import com.galdalix.v26_2.compat.Compat;
import com.galdalix.v26_2.village.DayPhase;
import com.galdalix.v26_2.village.Priority;
import com.galdalix.v26_2.village.Village;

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
 * Runs a builder villager: claims a build site, restocks at its workbench, places the site's
 * blocks, climbs on scaffold posts to reach high tasks and takes the posts down once the site has
 * nothing left to place.
 */
public final class BuilderController {

    /**
     * Squared, so it can be compared with distSqr without a square root. This means within 4
     * blocks.
     */
    private static final double REACH_SQ = 4.0 * 4.0;
    private static final int CLAIM_LEASE = 1200; // 60 s at 20 TPS
    /** After this many ticks on one task, the target is assumed blocked and dropped. */
    private static final int STUCK_TICKS = 300; // 15 s
    private static final double DANGER_RADIUS = 8.0;
    /**
     * Fixed order. climb keeps the first of several equally good steps, because it only replaces
     * the best on a strictly lower score.
     */
    private static final List<Direction> HORIZONTAL =
            List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);

    private BuilderController() {
    }

    /**
     * Placement only. There is no site search, walking or restocking here, and tryPlace returns at
     * once without a site, stock or an elapsed cooldown.
     */
    public static void fastTick(Villager villager, ServerLevel world, RoleState state, long time) {
        tryPlace(villager, world, state, Config.get(), time);
    }

    public static void tick(Villager villager, ServerLevel world, RoleState state, long time) {
        Config cfg = Config.get();
        Village village = RoleUtil.village(villager, world, state, time);
        DayPhase phase = DayPhase.of(world);

        // Without a village the day phase alone decides the priority.
        Priority priority = village != null
                ? village.priority()
                : fallbackPriority(phase);

        // Releasing the claim on flight leaves the site free for other builders.
        if (priority == Priority.UNDER_ATTACK || RoleUtil.dangerNearby(villager, world, DANGER_RADIUS)) {
            releaseSite(villager, state); // don't leave a site dangling while we bolt
            return;
        }
        // At night a builder only takes up repair sites, and without a repair
        // priority starts no new site at all.
        boolean repairOnly = phase.isDark();
        // A builder that already holds a site goes on, and the check below drops it if it is not a
        // repair site.
        if (repairOnly && priority != Priority.REPAIR && state.site == null) return;

        // Keep a live site; only search when we have none or if the last target is unusable.
        if (state.site != null && (state.site.isDone() || state.site.isBlocked(time)
                || !state.site.isClaimable(villager.getUUID(), time)
                || (repairOnly && !state.site.isRepair()))) {
            releaseSite(villager, state);
        }
        if (state.site == null) {
            // Site searches are throttled to one per builderSearchInterval ticks, whether or not
            // they find anything.
            if (time < state.nextSiteSearchTick) return;
            state.nextSiteSearchTick = time + cfg.builderSearchInterval;
            BuildSite found = SiteStore.INSTANCE.findSite(world, villager.blockPosition(),
                    cfg.builderSiteSearchRadius, villager.getUUID(), time, repairOnly);
            if (found == null) return; // nothing to build
            state.site = found;
        }
        // The lease is renewed on every tick that gets here, including on the tick a site is first
        // found.
        state.site.claim(villager.getUUID(), time, CLAIM_LEASE);

        // Restock from the workbench before heading out, while there is a block left to place.
        if (state.carrying <= 0 && state.site.nearestTo(villager.blockPosition()) != null
                && !resupply(villager, world, state, village, cfg)) return;

        // No task means every block is placed or discarded.
        BuildSite.Task task = state.site.nearestTo(villager.blockPosition());
        if (task == null) {
            // Nothing left to place -- but a scaffolded site is not finished until
            // every post has gone. Take it down before walking away.
            if (state.site.hasScaffold()) {
                dismantle(villager, world, state, cfg, time);
            } else {
                releaseSite(villager, state);
            }
            return;
        }

        // A task that has sat unplaced for this long is treated as blocked and
        // dropped rather than retried forever. A scaffolded site gets longer.
        if (task.pos().equals(state.currentTaskPos)) {
            long stuckFor = time - state.taskStartedTick;
            // A scaffolded site allows 1200 ticks (60 s) instead of 300 (15 s), since climbing
            // takes time.
            long limit = state.site.hasScaffold() ? STUCK_TICKS * 4 : STUCK_TICKS;
            if (stuckFor > limit) {
                // A discarded task is given up for good rather than retried.
                state.site.discard(task);
                SiteStore.INSTANCE.markDirty();
                state.currentTaskPos = null;
                if (state.site.isDone()) releaseSite(villager, state);
                return;
            }
            // Same target, not working: if it is up in the air, climb towards it.
            if (cfg.builderScaffolding && stuckFor > cfg.builderScaffoldAfterTicks
                    && needsHeight(villager, task.pos()) && climb(villager, world, state, cfg, time)) {
                // While climbing, the builder does not walk to the task or try to place this tick.
                return;
            }
        } else {
            // A new target starts a fresh stuck clock.
            state.currentTaskPos = task.pos();
            state.taskStartedTick = time;
        }

        RoleUtil.lookAt(villager, task.pos());
        // Walking is only started out of reach. tryPlace below does nothing unless the builder is
        // already within reach.
        if (villager.blockPosition().distSqr(task.pos()) > REACH_SQ) {
            RoleUtil.walkTo(villager, task.pos(), 0.6f, 2);
        }
        tryPlace(villager, world, state, cfg, time);
    }

    // --- Restocking ---

    /**
     * Walk to the builder's workbench and draw a load from the village stock.
     *
     * <p>A missing workbench blocks the site for a while and releases it.
     */
    private static boolean resupply(Villager villager, ServerLevel world, RoleState state,
                                    Village village, Config cfg) {
        // A missing workbench blocks the site for siteBlockedTicks, so it is not found again at
        // once.
        BlockPos depot = RoleUtil.jobSite(villager, ModContent.BUILDER_WORKBENCH);
        if (depot == null) {
            state.site.blockFor(world.getGameTime(), cfg.siteBlockedTicks);
            releaseSite(villager, state);
            return false;
        }
        // 9.0 is 3 blocks, squared.
        if (villager.blockPosition().distSqr(depot) > 9.0) {
            state.restocking = true;
            RoleUtil.walkToBlock(villager, depot, 0.6f);
            return false;
        }
        // Without a village no stock is taken, and the builder still loads a full carry.
        if (village != null && !village.takeStock(cfg.builderCarryCapacity)) {
            state.restocking = true;
            // Out of stock: nextThinkTick is set 200 ticks (10 s) ahead.
            state.nextThinkTick = world.getGameTime() + 200L;
            return false;
        }
        // Only reached with carrying at or below zero, so the load is set rather than added.
        state.carrying = cfg.builderCarryCapacity;
        state.restocking = false;
        // Reset the clock so the stuck-timer counts from the next block, not trip.
        state.taskStartedTick = world.getGameTime();
        world.playSound((Entity) null, villager.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.NEUTRAL, 0.6f, 1.2f);
        return true;
    }

    /** Whether the task is at least two blocks above the builder and within eight blocks horizontally. */
    private static boolean needsHeight(Villager villager, BlockPos task) {
        // For example, a task at y=70 with the builder at y=67 gives dy=3 and qualifies if it is
        // within 8 blocks across (distance squared <= 64).
        int dy = task.getY() - villager.blockPosition().getY();
        if (dy < 2) return false;
        return RoleUtil.horizontalDistanceSq(villager.blockPosition(), task) <= 8.0 * 8.0;
    }

    // --- Scaffolding ---

    /**
     * Place one scaffold block beside the builder, if standing on it brings them
     * closer to the task, and step up onto it.
     *
     * @return whether the builder is still climbing this task
     */
    private static boolean climb(Villager villager, ServerLevel world, RoleState state,
                                 Config cfg, long now) {
        BuildSite site = state.site;
        BlockPos target = state.currentTaskPos;
        BlockPos feet = villager.blockPosition();

        // The scaffold already rises above the builder: climb onto its top.
        BlockPos top = site.topScaffold();
        // The builder stands on the existing top post before a new one is added, so the scaffold
        // rises one step at a time.
        if (top != null && feet.getY() <= top.getY()) {
            RoleUtil.walkTo(villager, top.above(), 0.55f, 0);
            RoleUtil.lookAt(villager, target);
            return true;
        }

        // false hands control back to tick, which walks and places as usual.
        if (site.scaffold().size() >= cfg.builderMaxScaffold || state.carrying <= 0) return false;
        // Still on cooldown but still climbing, so true keeps tick from walking off.
        if (now < state.nextPlaceTick) return true;

        Block post = scaffoldBlock(cfg);
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        for (Direction dir : HORIZONTAL) {
            BlockPos step = feet.relative(dir);
            // The step must be free to build in and must not be a block of the target structure.
            if (!canPlaceScaffold(world, site, step)) continue;
            // Room for the builder to stand on top of the new block.
            if (!canStandOn(world, step)) continue;
            // Prefer the step that ends closest to the target.
            double score = step.above().distSqr(target);
            if (score < bestScore) {
                bestScore = score;
                best = step;
            }
        }
        if (best == null) return false;
        // Do not grow a scaffold that leaves the builder no closer than they stand.
        if (bestScore >= feet.distSqr(target)) return false;

        // nextPlaceTick is shared by placing, scaffolding and dismantling, so they never run
        // faster than builderPlaceInterval together.
        state.nextPlaceTick = now + cfg.builderPlaceInterval;
        // UPDATE_CLIENTS sends the change to clients without notifying neighbouring blocks.
        world.setBlock(best, post.defaultBlockState(), Block.UPDATE_CLIENTS);
        // Recorded on the site so dismantle can find the post and take it down.
        site.addScaffold(best);
        // Each post costs one carried block, and dismantle gives it back.
        state.carrying--;
        SiteStore.INSTANCE.markDirty();
        // Progress was made, so restart the stuck clock.
        state.taskStartedTick = now;
        SoundType group = post.defaultBlockState().getSoundType();
        world.playSound((Entity) null, best, group.getPlaceSound(), SoundSource.BLOCKS, 0.7f, 0.9f);
        RoleUtil.walkTo(villager, best.above(), 0.55f, 0);
        return true;
    }

    /**
     * Take down one post, from the top, and keep the block.
     */
    private static void dismantle(Villager villager, ServerLevel world, RoleState state,
                                  Config cfg, long now) {
        BuildSite site = state.site;
        // Posts are taken from the top down.
        BlockPos pos = site.topScaffold();
        if (pos == null) {
            releaseSite(villager, state);
            return;
        }
        // A post in an unloaded chunk is forgotten rather than loaded.
        if (!world.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
            // Only the record is dropped. The block itself stays in the world.
            site.removeScaffold(pos);
            SiteStore.INSTANCE.markDirty();
            return;
        }
        // The block is compared with the currently configured scaffold block.
        if (world.getBlockState(pos).getBlock() != scaffoldBlock(cfg)) {
            // Something else took it, or a player built there. Either way it is
            // no longer ours to take down.
            site.removeScaffold(pos);
            SiteStore.INSTANCE.markDirty();
            return;
        }
        RoleUtil.lookAt(villager, pos);
        if (villager.blockPosition().distSqr(pos) > REACH_SQ) {
            RoleUtil.walkToBlock(villager, pos, 0.6f);
            return;
        }
        // Dismantling shares the placement cooldown.
        if (now < state.nextPlaceTick) return;
        // Never dismantle a post stood directly on.
        if (villager.blockPosition().below().equals(pos)) {
            // Step off it first, towards the site anchor.
            RoleUtil.walkTo(villager, site.anchor(), 0.6f, 2);
            return;
        }
        state.nextPlaceTick = now + cfg.builderPlaceInterval;
        world.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        site.removeScaffold(pos);
        // The removed post returns to the carried stock.
        state.carrying++;
        SiteStore.INSTANCE.markDirty();
        world.sendParticles(ParticleTypes.CLOUD,
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 2, 0.2, 0.2, 0.2, 0.0);
        // The site is released only once it has no tasks and no posts left.
        if (site.isDone()) releaseSite(villager, state);
    }

    private static boolean canPlaceScaffold(ServerLevel world, BuildSite site, BlockPos pos) {
        BlockState existing = world.getBlockState(pos);
        // Air or replaceable blocks, such as grass, may be built over.
        if (!existing.isAir() && !existing.canBeReplaced()) return false;
        // The fluid check is needed because water counts as replaceable. A block entity would be
        // destroyed by placing over it.
        if (!world.getFluidState(pos).isEmpty() || world.getBlockEntity(pos) != null) return false;
        // Never build into the target structure.
        for (BuildSite.Task task : site.remaining()) if (task.pos().equals(pos)) return false;
        // No living entity may be caught inside the new block.
        return isSpaceFree(world, pos);
    }

    /** Two replaceable blocks of headroom above the step. */
    private static boolean canStandOn(ServerLevel world, BlockPos step) {
        // Two blocks, because a villager is about two blocks tall.
        return world.getBlockState(step.above()).canBeReplaced()
                && world.getBlockState(step.above(2)).canBeReplaced();
    }

    private static Block scaffoldBlock(Config cfg) {
        // The configured id is parsed on every call. tryParse gives null for a malformed id.
        Identifier id = Identifier.tryParse(cfg.builderScaffoldBlock);
        if (id == null) return Blocks.DIRT;
        Block block = Compat.blockByName(id);
        return block == Blocks.AIR ? Blocks.DIRT : block; // an unknown block id falls back to dirt
    }

    /**
     * Called from both tick and fastTick. At most one block is placed per call.
     */
    private static void tryPlace(Villager villager, ServerLevel world, RoleState state, Config cfg, long time) {
        if (state.site == null || state.carrying <= 0 || time < state.nextPlaceTick) return;
        BuildSite.Task task = state.site.nearestTo(villager.blockPosition());
        if (task == null) return;
        if (villager.blockPosition().distSqr(task.pos()) > REACH_SQ) return;
        // The cooldown is set before the checks, so a failed attempt also waits out the interval.
        state.nextPlaceTick = time + cfg.builderPlaceInterval;
        // Standing in the task's own space: step off it first, towards the site anchor.
        if (villager.getBoundingBox().intersects(new AABB(task.pos()))) {
            RoleUtil.walkTo(villager, state.site.anchor(), 0.6f, 2);
            return;
        }

        // Re-check world state every attempt so stale tasks never place.
        BlockState existing = world.getBlockState(task.pos());
        if (!existing.isAir() && !existing.canBeReplaced()) {
            state.site.discard(task); // something solid is already there -- move on
            SiteStore.INSTANCE.markDirty();
            return;
        }
        // For example, a block that needs support below or beside it. The task is kept and tried
        // again after the cooldown.
        if (!task.state().canSurvive(world, task.pos())) {
            return; // needs support that is not there yet; try again later
        }
        if (!isSpaceFree(world, task.pos())) {
            // An entity is caught in the placement volume. Leave the task -- the
            // stuck detector catches this if it goes on.
            return;
        }

        // The block is placed before the task is completed and the stock reduced.
        world.setBlock(task.pos(), task.state(), Block.UPDATE_CLIENTS);
        state.site.complete(task);
        // Clearing the target makes the next tick treat the task as new and restart its clock.
        state.currentTaskPos = null; // a placed block resets stuck tracking
        state.carrying--;
        SiteStore.INSTANCE.markDirty();

        SoundType group = task.state().getSoundType();
        // Volume is raised towards full and pitch lowered. A group volume of 0.5 gives 0.75, and
        // one of 1.0 stays 1.0.
        world.playSound((Entity) null, task.pos(), group.getPlaceSound(), SoundSource.BLOCKS,
                (group.getVolume() + 1.0f) / 2.0f, group.getPitch() * 0.8f);
        world.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                task.pos().getX() + 0.5, task.pos().getY() + 0.5, task.pos().getZ() + 0.5,
                3, 0.3, 0.3, 0.3, 0);

        if (state.site.isDone()) releaseSite(villager, state);
    }

    /**
     * Only living entities count, so dropped items do not block the space. The box is the single
     * block at pos.
     */
    private static boolean isSpaceFree(ServerLevel world, BlockPos pos) {
        AABB box = new AABB(pos);
        return world.getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive).isEmpty();
    }

    private static Priority fallbackPriority(DayPhase phase) {
        // Without a village: lighting at night, development by day.
        return phase.isDark() ? Priority.LIGHT : Priority.DEVELOP;
    }

    /**
     * Safe to call with no site. taskStartedTick is left as it is, and the next task sets it
     * again.
     */
    private static void releaseSite(Villager villager, RoleState state) {
        if (state.site != null) {
            state.site.release(villager.getUUID());
            state.site = null;
            state.currentTaskPos = null;
        }
    }
}
