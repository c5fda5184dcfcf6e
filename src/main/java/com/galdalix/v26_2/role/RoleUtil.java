package com.galdalix.v26_2.role;

import com.galdalix.v26_2.Config;
import com.galdalix.v26_2.village.Village;
import com.galdalix.v26_2.village.VillageRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.behavior.BlockPosTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;

/**
 * Shared steering and resolution helpers for the role controllers.
 * Pathfinding is left to vanilla through the WALK_TARGET brain memory.
 */
public final class RoleUtil {
    /** Walk completion range, in blocks. */
    public static final int ADJACENT = 2;

    /** Squared distance that counts as being at a block. */
    public static final double AT_BLOCK_SQ = 9.0;

    private RoleUtil() {}

    public static void walkTo(Villager villager, BlockPos pos, float speed, int completionRange) {
        // This replaces any walk target already set. Vanilla brain behaviours do the pathing.
        villager.getBrain().setMemory(MemoryModuleType.WALK_TARGET,
                new WalkTarget(pos, speed, completionRange));
    }

    public static void walkToBlock(Villager villager, BlockPos pos, float speed) {
        walkTo(villager, pos, speed, ADJACENT);
    }

    /** Makes the villager look at a block. */
    public static void lookAt(Villager villager, BlockPos pos) {
        villager.getBrain().setMemory(MemoryModuleType.LOOK_TARGET, new BlockPosTracker(pos));
    }

    /** Squared distance ignoring height. */
    public static double horizontalDistanceSq(BlockPos a, BlockPos b) {
        // Squaring in double avoids int overflow. Two points about 46,341 blocks apart would
        // already overflow an int square.
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * The village this villager currently serves, resolved through the
     * registry with caching: a found village is kept until the resolve
     * interval passes; a miss clears it and is retried after the retry
     * interval.
     */
    public static Village village(Villager villager, ServerLevel world, RoleState state, long now) {
        // The cache answers only while a village is held and its resolve interval has not run out.
        if (state.village != null && now < state.nextVillageTick) {
            return state.village;
        }
        Config cfg = Config.get();
        // With no village cached, the registry is queried only once the retry interval has passed,
        // so a miss is not re-queried every tick.
        if (state.village != null || now >= state.nextVillageTick) {
            Village found = VillageRegistry.resolve(world, villager.blockPosition());
            if (found != null) {
                state.village = found;
                // homeCenter follows every successful resolve. It is the field writeNbt saves and
                // the fallback that anchor uses.
                state.homeCenter = found.center();
                state.nextVillageTick = now + cfg.villageResolveInterval;
            } else {
                state.village = null;
                state.nextVillageTick = now + cfg.villageResolveRetryInterval;
            }
        }
        return state.village;
    }

    /**
     * The village centre this villager serves when one is resolved, else the
     * last known centre, else the job site, else where they stand.
     */
    public static BlockPos anchor(Villager villager, RoleState state) {
        if (state.village != null) return state.village.center();
        if (state.homeCenter != null) return state.homeCenter;
        // The fallback order is the resolved village, the last saved centre, the job site, then
        // the villager's own position.
        return jobSite(villager, null) != null ? jobSite(villager, null) : villager.blockPosition();
    }

    /**
     * The villager's workstation from the job-site memory. Returns null unless
     * it is in their dimension and, when {@code expected} is given, still that
     * block.
     */
    public static BlockPos jobSite(Villager villager, Block expected) {
        Brain<Villager> brain = villager.getBrain();
        GlobalPos job = brain.getMemory(MemoryModuleType.JOB_SITE).orElse(null);
        // A job site in another dimension counts as no job site.
        if (job == null || job.dimension() != villager.level().dimension()) {
            return null;
        }
        // A claimed block that has been replaced by something else counts as no job site for this
        // role.
        if (expected != null && villager.level().getBlockState(job.pos()).getBlock() != expected) {
            return null;
        }
        return job.pos();
    }

    public static BlockPos home(Villager villager) {
        GlobalPos home = villager.getBrain().getMemory(MemoryModuleType.HOME).orElse(null);
        if (home == null || home.dimension() != villager.level().dimension()) {
            return null;
        }
        return home.pos();
    }

    /** True when any living monster stands within {@code radius} of the villager. */
    public static boolean dangerNearby(Villager villager, ServerLevel world, double radius) {
        // The box grows by radius horizontally but only 3 blocks up and down.
        AABB box = villager.getBoundingBox().inflate(radius, 3.0, radius);
        return !world.getEntitiesOfClass(Monster.class, box, Monster::isAlive).isEmpty();
    }
}
