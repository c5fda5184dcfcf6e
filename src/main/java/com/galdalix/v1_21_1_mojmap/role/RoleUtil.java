package com.galdalix.v1_21_1_mojmap.role;

import com.galdalix.v1_21_1_mojmap.Config;
import com.galdalix.v1_21_1_mojmap.village.Village;
import com.galdalix.v1_21_1_mojmap.village.VillageRegistry;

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

/** World/brain utilities shared by every role controller. */
public final class RoleUtil {
    /** Stand within this many blocks of a target to "use" it. */
    public static final int ADJACENT = 2;
    /**
     * This is squared, so 9.0 means within 3 blocks.
     */
    public static final double AT_BLOCK_SQ = 9.0;

    private RoleUtil() {}

    /** Sets the brain's walk target directly. */
    public static void walkTo(Villager v, BlockPos pos, float speed, int stopDist) {
        // This replaces whatever walk target the villager's own brain had set.
        v.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(pos, speed, stopDist));
    }

    /** Walk to within {@link #ADJACENT} blocks to actually use / reach a block. */
    public static void walkToBlock(Villager v, BlockPos pos, float speed) {
        walkTo(v, pos, speed, ADJACENT);
    }

    public static void lookAt(Villager v, BlockPos pos) {
        v.getBrain().setMemory(MemoryModuleType.LOOK_TARGET, new BlockPosTracker(pos));
    }

    /** Horizontal distance squared, ignoring height. */
    public static double horizontalDistanceSq(BlockPos a, BlockPos b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        // There is no square root, so compare against a squared radius. For example, a 3 by 4
        // offset gives 25.
        return dx * dx + dz * dz;
    }

    /**
     * The village this villager belongs to, re-resolved on a throttled cadence.
     * A miss is retried after the configured retry interval.
     */
    public static Village village(Villager v, ServerLevel level, RoleState s, long now) {
        // A cached village is returned until nextVillageTick, with no registry lookup.
        if (s.village != null && now < s.nextVillageTick) return s.village;
        Config cfg = Config.get();
        // A recent miss is cached too: until the retry tick this returns null without searching.
        if (s.village == null && now < s.nextVillageTick) return null;

        Village resolved = VillageRegistry.resolve(level, v.blockPosition());
        if (resolved != null) {
            s.village = resolved;
            // homeCenter changes only on a hit, so after a later miss anchor() still has the last
            // known center.
            s.homeCenter = resolved.center();
            s.nextVillageTick = now + cfg.villageResolveInterval;
        } else {
            s.village = null;
            s.nextVillageTick = now + cfg.villageResolveRetryInterval;
        }
        return s.village;
    }

    /**
     * The point a villager orbits when it has nothing to do: the village center if
     * it resolves, else the last known village center, then the workstation, then
     * wherever it stands.
     */
    public static BlockPos anchor(Villager v, RoleState s) {
        if (s.village != null) return s.village.center();
        if (s.homeCenter != null) return s.homeCenter;
        // With a null expected block the stale-block check is skipped, so any job site in this
        // dimension counts.
        return jobSite(v, null) != null ? jobSite(v, null) : v.blockPosition();
    }

    /** The claimed job-site position, validated against the current block (stale-check). */
    public static BlockPos jobSite(Villager v, Block expected) {
        Brain<Villager> brain = v.getBrain();
        GlobalPos gp = brain.getMemory(MemoryModuleType.JOB_SITE).orElse(null);
        // A job site remembered in another dimension is treated as absent.
        if (gp == null || gp.dimension() != v.level().dimension()) return null;
        if (expected != null && v.level().getBlockState(gp.pos()).getBlock() != expected) return null;
        return gp.pos();
    }

    /** The villager's claimed bed, if any. */
    public static BlockPos home(Villager v) {
        GlobalPos gp = v.getBrain().getMemory(MemoryModuleType.HOME).orElse(null);
        if (gp == null || gp.dimension() != v.level().dimension()) return null;
        return gp.pos();
    }

    /** Any living Monster near this villager. */
    public static boolean dangerNearby(Villager v, ServerLevel level, double radius) {
        // The vertical reach is fixed at 3 blocks up and down, whatever the radius.
        AABB box = v.getBoundingBox().inflate(radius, 3.0, radius);
        return !level.getEntitiesOfClass(Monster.class, box, h -> h.isAlive()).isEmpty();
    }
}
