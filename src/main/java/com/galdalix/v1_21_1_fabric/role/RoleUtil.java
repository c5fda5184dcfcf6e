package com.galdalix.v1_21_1_fabric.role;

import com.galdalix.v1_21_1_fabric.Config;
import com.galdalix.v1_21_1_fabric.village.Village;
import com.galdalix.v1_21_1_fabric.village.VillageRegistry;

import net.minecraft.class_1297;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import net.minecraft.class_4095;
import net.minecraft.class_4099;
import net.minecraft.class_4140;
import net.minecraft.class_4142;
import net.minecraft.class_4208;

/** Helpers shared by the role brains. */
public final class RoleUtil {

    /** Stand within this range of a block/target to count as "there". */
    public static final int ADJACENT = 2;
    /** Squared distance that counts as "at a block or target" — a few blocks. */
    public static final double AT_BLOCK_SQ = 9.0;

    private RoleUtil() {}

    /** Steer the villager to a block through its walk target memory. */
    public static void walkTo(class_1646 villager, class_2338 pos, float speed, int reach) {
        // Replaces any existing walk target. Reach is how close counts as arrived.
        villager.method_18868().method_18878(class_4140.field_18445,
                new class_4142(pos, speed, reach));
    }

    public static void walkToBlock(class_1646 villager, class_2338 pos, float speed) {
        walkTo(villager, pos, speed, ADJACENT);
    }

    public static void lookAt(class_1646 villager, class_2338 pos) {
        villager.method_18868().method_18878(class_4140.field_18446,
                new class_4099(pos));
    }

    public static double horizontalDistanceSq(class_2338 a, class_2338 b) {
        double dx = a.method_10263() - b.method_10263();
        double dz = a.method_10260() - b.method_10260();
        // Ignores height: (0,64,0) and (3,10,4) give 9 + 16 = 25.
        return dx * dx + dz * dz;
    }

    /**
     * The villager's village. The pick is cached and revalidated periodically;
     * a failed lookup is retried only after a delay. Null when none is found.
     */
    public static Village village(class_1646 villager, class_3218 world, RoleState s, long now) {
        // Three cases: a cached hit that is still fresh, a recent miss that is still waiting, or
        // an expired entry that is re-resolved.
        if (s.village != null && now < s.nextVillageTick) {
            return s.village;
        }
        Config cfg = Config.get();
        // Without this, a villager with no village would rescan the registry on every call.
        if (s.village == null && now < s.nextVillageTick) {
            return null; // recent negative result: wait before rescanning
        }
        Village resolved = VillageRegistry.resolve(world, villager.method_24515());
        if (resolved != null) {
            s.village = resolved;
            // homeCenter is refreshed on every hit and is saved to NBT, so anchor() still has a
            // centre after later lookups fail.
            s.homeCenter = resolved.center();
            s.nextVillageTick = now + cfg.villageResolveInterval;
        } else {
            s.village = null;
            // A miss clears the village but keeps homeCenter. The retry uses its own, separate
            // interval.
            s.nextVillageTick = now + cfg.villageResolveRetryInterval;
        }
        return s.village;
    }

    /** Reference point: the village centre, else the remembered home centre, else the job site, else the villager's own position. */
    public static class_2338 anchor(class_1646 villager, RoleState s) {
        if (s.village != null) return s.village.center();
        if (s.homeCenter != null) return s.homeCenter;
        class_2338 job = jobSite(villager, null);
        return job != null ? job : villager.method_24515();
    }

    /** The workstation pos from the villager's job site memory, or null (also when it is not the expected block). */
    public static class_2338 jobSite(class_1646 villager, class_2248 expected) {
        class_4095<class_1646> brain = villager.method_18868();
        class_4208 global = brain.method_18904(class_4140.field_18439).orElse(null);
        // A job site remembered in another dimension is treated as none.
        if (global == null || global.comp_2207() != villager.method_37908().method_27983()) {
            return null;
        }
        // A null expected block skips the block check and accepts any job site.
        if (expected != null && villager.method_37908().method_8320(global.comp_2208()).method_26204() != expected) {
            return null;
        }
        return global.comp_2208();
    }

    /** The villager's home bed position from memory, or null. */
    public static class_2338 home(class_1646 villager) {
        class_4208 global = villager.method_18868()
                .method_18904(class_4140.field_18438).orElse(null);
        if (global == null || global.comp_2207() != villager.method_37908().method_27983()) {
            return null;
        }
        return global.comp_2208();
    }

    /** True when a living hostile mob is close. */
    public static boolean dangerNearby(class_1646 villager, class_3218 world, double r) {
        // The box grows by r horizontally but only 3 blocks vertically.
        class_238 box = villager.method_5829().method_1009(r, 3.0, r);
        // Only living hostiles count. Dead ones still in the world are ignored.
        return !world.method_8390(class_1588.class, box, class_1297::method_5805).isEmpty();
    }
}
