package com.galdalix.v1_21_8_mojmap.role;

import com.galdalix.v1_21_8_mojmap.Config;
import com.galdalix.v1_21_8_mojmap.village.Village;
import com.galdalix.v1_21_8_mojmap.village.VillageRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.behavior.BlockPosTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;

/**
 * Shared helpers the roles lean on. Movement, job-site lookups and shared village
 * resolution live here so each role file stays about its behaviour.
 */
public final class RoleUtil {
	
	private RoleUtil() {}

    /** Completion range used for a WalkTarget that stops next to a block. */
    public static final int ADJACENT = 2;

    /** Squared distance (~3 blocks) treated as "reached it" for small tasks. */
    public static final double AT_BLOCK_SQ = 9.0;

    /**
     * Replaces any walk target already in the brain; range is the distance at which the walk
     * counts as finished.
     */
    public static void walkTo(Villager v, BlockPos pos, float speed, int range) {
        v.getBrain().setMemory(MemoryModuleType.WALK_TARGET,
                new WalkTarget(pos, speed, range));
    }

    public static void walkToBlock(Villager v, BlockPos pos, float speed) {
        walkTo(v, pos, speed, ADJACENT);
    }

    /**
     * Have the villager look toward a block by setting the
     * {@link MemoryModuleType#LOOK_TARGET} memory to a {@link BlockPosTracker}; the
     * stock {@code LookAtTargetSink} behaviour reads it each tick and rotates the head
     * (no walk target needed). Safe to call every tick.
     */
    public static void lookAt(Villager v, BlockPos pos) {
        v.getBrain().setMemory(MemoryModuleType.LOOK_TARGET, new BlockPosTracker(pos));
    }

    /**
     * Ignores height: (0,64,0) and (3,10,4) give 9 + 16 = 25.
     */
    public static double horizontalDistanceSq(BlockPos a, BlockPos b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * The village this villager belongs to, cached on the state. It re-resolves only
     * when the cached check lapses, then schedules the next check on the normal cadence
     * if a village was found or the retry cadence if not.
     */
    public static Village village(Villager v, ServerLevel level, RoleState state, long now) {
        // On a fresh state nextVillageTick is 0, so the first call always falls through and
        // resolves.
        if (state.village != null && now < state.nextVillageTick) return state.village;
        Config cfg = Config.get();
        // A failed lookup is cached as well, so a villager outside any village retries only on the
        // retry interval.
        if (state.village == null && now < state.nextVillageTick) return null;
        Village found = VillageRegistry.resolve(level, v.blockPosition());
        if (found != null) {
            state.village = found;
            // homeCenter tracks the latest village centre and is the value writeNbt persists.
            state.homeCenter = found.center();
            state.nextVillageTick = now + cfg.villageResolveInterval;
        } else {
            state.village = null;
            state.nextVillageTick = now + cfg.villageResolveRetryInterval;
        }
        return state.village;
    }

    /**
     * The role's home anchor — the village centre, else a remembered home, else the
     * claimed job site, else where it stands.
     */
    public static BlockPos anchor(Villager v, RoleState state) {
        if (state.village != null) return state.village.center();
        if (state.homeCenter != null) return state.homeCenter;
        // Job site only counts when it is in the villager's current dimension; otherwise it falls
        // back to its own position.
        return jobSite(v, null) != null ? jobSite(v, null) : v.blockPosition();
    }

    /**
     * The villager's claimed job-site position, gated to a specific block when {@code expected}
     * is non-null: if the recorded station is not the expected block any more the claim is
     * treated as lost and {@code null} is returned. A claim in another dimension also gives
     * {@code null}. A {@code null} expected block skips the gate.
     */
    public static BlockPos jobSite(Villager v, Block expected) {
        Brain<Villager> brain = v.getBrain();
        GlobalPos job = brain.getMemory(MemoryModuleType.JOB_SITE).orElse(null);
        if (job == null || job.dimension() != v.level().dimension()) return null;
        if (expected != null && v.level().getBlockState(job.pos()).getBlock() != expected) return null;
        return job.pos();
    }

    /** The villager's claimed home position (dimension-checked), or null. */
    public static BlockPos home(Villager v) {
        GlobalPos home = v.getBrain().getMemory(MemoryModuleType.HOME).orElse(null);
        return (home == null || home.dimension() != v.level().dimension()) ? null : home.pos();
    }

    /** True if any living {@link Monster} is within {@code radius} of the villager. */
    public static boolean dangerNearby(Villager v, ServerLevel level, double radius) {
        // The box grows by radius horizontally but only 3 blocks up and down.
        AABB box = v.getBoundingBox().inflate(radius, 3.0, radius);
        return !level.getEntitiesOfClass(Monster.class, box, h -> h.isAlive()).isEmpty();
    }

}
