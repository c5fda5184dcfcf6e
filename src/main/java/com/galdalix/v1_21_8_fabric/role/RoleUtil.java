package com.galdalix.v1_21_8_fabric.role;

import com.galdalix.v1_21_8_fabric.Config;
import com.galdalix.v1_21_8_fabric.village.Village;
import com.galdalix.v1_21_8_fabric.village.VillageRegistry;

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

/**
 * Shared machinery for role behaviours: pathing, looking, where the village is, and a couple of
 * perception helpers.
 */
public final class RoleUtil {

    /** Stop-distance after which a walk is considered complete ("at the block"). */
    public static final int ADJACENT = 2;
    /** Squared radius within which a villager counts as "at" a work block. */
    public static final double AT_BLOCK_SQ = 9.0;

    private RoleUtil() {
    }

    /** Walk to a block with the given speed, stopping {@code completion} blocks away. */
    public static void walkTo(class_1646 v, class_2338 pos, float speed, int completion) {
        v.method_18868().method_18878(class_4140.field_18445,
                new class_4142(pos, speed, completion));
    }

    public static void walkToBlock(class_1646 v, class_2338 pos, float speed) {
        walkTo(v, pos, speed, ADJACENT);
    }

    /** Face a block. */
    public static void lookAt(class_1646 v, class_2338 pos) {
        v.method_18868().method_18878(class_4140.field_18446,
                new class_4099(pos));
    }

    /**
     * Y is ignored and the result is squared, so compare it with a squared radius. For example, dx
     * 3 and dz 4 give 25, which is 5 blocks.
     */
    public static double horizontalDistanceSq(class_2338 a, class_2338 b) {
        double dx = a.method_10263() - b.method_10263();
        double dz = a.method_10260() - b.method_10260();
        return dx * dx + dz * dz;
    }

    /**
     * The village this villager serves, resolved lazily and re-checked on the configured cadence.
     * Returns {@code null} if no village is found. On a miss the resolver runs again after
     * {@code villageResolveRetryInterval} rather than the full cadence.
     */
    public static Village village(class_1646 v, class_3218 sl, RoleState s, long now) {
        // A resolved village is reused until its slot expires, without checking that it still
        // holds.
        if (s.village != null && now < s.nextVillageTick) return s.village;
        var cfg = Config.get();
        // After a miss, the lookup is skipped and null returned until the retry slot. Because
        // nextVillageTick starts at 0, the first call always resolves.
        if (s.village == null && now < s.nextVillageTick) return null; // failed recently, wait for the retry slot
        Village found = VillageRegistry.resolve(sl, v.method_24515());
        if (found != null) {
            s.village = found;
            // Remember the centre for when the village cannot be resolved later.
            s.homeCenter = found.center();
            s.nextVillageTick = now + cfg.villageResolveInterval;
        } else {
            // Clears a stale village on a miss. homeCenter is kept so anchor() still has somewhere
            // to send the villager.
            s.village = null;
            s.nextVillageTick = now + cfg.villageResolveRetryInterval;
        }
        return s.village;
    }

    /** Where a village-bound villager belongs, even when it has no live village
     *  right now. Prefers the live village centre, then the cached centre, then
     *  its claimed workstation, then its own position. Never null. */
    public static class_2338 anchor(class_1646 v, RoleState s) {
        if (s.village != null) return s.village.center();
        if (s.homeCenter != null) return s.homeCenter;
        return jobSite(v, null) != null ? jobSite(v, null) : v.method_24515();
    }

    /** The villager's claimed workstation position, if it has one in the
     *  current dimension whose block matches {@code expected} (pass
     *  {@code null} to accept any claimed job site). */
    public static class_2338 jobSite(class_1646 v, class_2248 expected) {
        class_4095<class_1646> brain = v.method_18868();
        class_4208 job = (class_4208) brain.method_18904(class_4140.field_18439).orElse(null);
        // A job site remembered in another dimension counts as none, so its position is never used
        // against this world.
        if (job == null || job.comp_2207() != v.method_37908().method_27983()) return null;
        // Reads the block now standing there. If it was replaced, this returns null even though
        // the memory remains.
        if (expected != null && v.method_37908().method_8320(job.comp_2208()).method_26204() != expected)
            return null;
        return job.comp_2208();
    }

    public static class_2338 home(class_1646 v) {
        class_4208 home = (class_4208) v.method_18868().method_18904(class_4140.field_18438).orElse(null);
        // Same dimension rule as jobSite.
        if (home == null || home.comp_2207() != v.method_37908().method_27983()) return null;
        return home.comp_2208();
    }

    /** Is a living hostile mob within the given horizontal radius? */
    public static boolean dangerNearby(class_1646 v, class_3218 sl, double radius) {
        // The box reaches radius sideways and 3 up and down. It is a box, not a circle, so its
        // corners lie about radius × 1.41 away.
        class_238 box = v.method_5829().method_1009(radius, 3.0, radius);
        return !sl.method_8390(class_1588.class, box, h -> h.method_5805()).isEmpty();
    }

}
