package com.galdalix.v1_21_11_mojmap.role;

import com.galdalix.v1_21_11_mojmap.Config;
import com.galdalix.v1_21_11_mojmap.village.Village;
import com.galdalix.v1_21_11_mojmap.village.VillageRegistry;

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
 * Shared helpers that drive villagers through their own navigation by setting brain memories
 * such as {@code WALK_TARGET} and {@code LOOK_TARGET}.
 */
public final class RoleUtil {

    /** Walk to within this many blocks of the target (close enough to interact with a block). */
    public static final int ADJACENT = 2;

    /** Within this horizontal distance (squared, blocks) of a block centre counts as arrived (3 blocks out). */
    public static final double AT_BLOCK_SQ = 9.0;

    private RoleUtil() {}

    /**
     * This replaces any walk target the brain already holds. The completion range is in blocks.
     */
    public static void walkTo(Villager villager, BlockPos pos, float speed, int completionRange) {
        villager.getBrain().setMemory(MemoryModuleType.WALK_TARGET,
                new WalkTarget(pos, speed, completionRange));
    }

    public static void walkToBlock(Villager villager, BlockPos pos, float speed) {
        walkTo(villager, pos, speed, ADJACENT);
    }

    /** Turn the villager's head toward a block. */
    public static void lookAt(Villager villager, BlockPos pos) {
        villager.getBrain().setMemory(MemoryModuleType.LOOK_TARGET, new BlockPosTracker(pos));
    }

    /** Squared horizontal distance between two block positions. */
    public static double horizontalDistanceSq(BlockPos a, BlockPos b) {
        // Y is ignored. For example, (0,64,0) and (3,10,4) give 9 + 16 = 25.
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }

    /** Resolve (and cache) the villager's village, re-resolving on the configured interval.
     * Null when they belong to nothing. */
    public static Village village(Villager villager, ServerLevel world, RoleState state, long now) {
        // A fresh hit returns the cache without reading the config or the registry.
        if (state.village != null && now < state.nextVillageTick) return state.village;
        Config cfg = Config.get();
        // a miss stands until the retry interval, so a village-less villager only asks once in a while
        if (state.village == null && now < state.nextVillageTick) return null;
        Village found = VillageRegistry.resolve(world, villager.blockPosition());
        if (found != null) {
            state.village = found;
            // The centre is refreshed on every hit, so anchor() and the saved data keep a centre
            // after the village is lost.
            state.homeCenter = found.center();
            state.nextVillageTick = now + cfg.villageResolveInterval;
        } else {
            // A miss drops the old village at once, so describe() and the controllers see no
            // village until the retry interval passes.
            state.village = null;
            state.nextVillageTick = now + cfg.villageResolveRetryInterval;
        }
        return state.village;
    }

    /** The anchor work is concentrated around: village centre, else last known home centre, else job site, else own position. */
    public static BlockPos anchor(Villager villager, RoleState state) {
        if (state.village != null) return state.village.center();
        if (state.homeCenter != null) return state.homeCenter;
        return jobSite(villager, null) != null ? jobSite(villager, null) : villager.blockPosition();
    }

    /** The villager's claimed job-site block, or null if unclaimed or not the expected block. */
    public static BlockPos jobSite(Villager villager, Block expected) {
        Brain<Villager> brain = villager.getBrain();
        GlobalPos job = brain.getMemory(MemoryModuleType.JOB_SITE).orElse(null);
        // A job site in another dimension counts as unclaimed.
        if (job == null || job.dimension() != villager.level().dimension()) return null;
        // The block is read live, so a broken or replaced station returns null even though the
        // memory still holds it.
        if (expected != null && villager.level().getBlockState(job.pos()).getBlock() != expected) return null;
        return job.pos();
    }

    /** The villager's claimed home bed, or null. */
    public static BlockPos home(Villager villager) {
        GlobalPos home = villager.getBrain().getMemory(MemoryModuleType.HOME).orElse(null);
        if (home == null || home.dimension() != villager.level().dimension()) return null;
        return home.pos();
    }

    /** Whether any hostile mob is within {@code radius} of the villager. */
    public static boolean dangerNearby(Villager villager, ServerLevel world, double radius) {
        // The box reaches radius blocks sideways but only 3 blocks above and below the villager's
        // bounding box.
        AABB box = villager.getBoundingBox().inflate(radius, 3.0, radius);
        return !world.getEntitiesOfClass(Monster.class, box, m -> m.isAlive()).isEmpty();
    }
}
