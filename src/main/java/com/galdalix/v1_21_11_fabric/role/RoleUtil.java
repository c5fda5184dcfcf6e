package com.galdalix.v1_21_11_fabric.role;

import com.galdalix.v1_21_11_fabric.Config;
import com.galdalix.v1_21_11_fabric.village.Village;
import com.galdalix.v1_21_11_fabric.village.VillageRegistry;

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
 * Pathing and targeting helpers shared by every role controller. Movement
 * goes through the vanilla walk-target memory, like any other job site worker.
 */
public final class RoleUtil {
    /** Walk-to completion range, in blocks. */
    public static final int ADJACENT = 2;
    /** Squared radius under which "at the block itself" counts as arrived. */
    public static final double AT_BLOCK_SQ = 3.0 * 3.0;

    private RoleUtil() {}

    /** Walk toward a block centre, stopping {@code range} blocks short. */
    public static void walkTo(class_1646 v, class_2338 target, float speed, int range) {
        // This overwrites any walk target already in the brain's memory. The last call in a tick
        // wins.
        v.method_18868().method_18878(class_4140.field_18445,
                new class_4142(target, speed, range));
    }

    public static void walkToBlock(class_1646 v, class_2338 target, float speed) {
        walkTo(v, target, speed, ADJACENT);
    }

    /** Head-track a block. */
    public static void lookAt(class_1646 v, class_2338 target) {
        v.method_18868().method_18878(class_4140.field_18446,
                new class_4099(target));
    }

    /**
     * The Y axis is ignored. For example, (0,64,0) to (3,10,4) gives 9 + 16 = 25.
     */
    public static double horizontalDistanceSq(class_2338 a, class_2338 b) {
        double dx = a.method_10263() - b.method_10263();
        double dz = a.method_10260() - b.method_10260();
        return dx * dx + dz * dz;
    }

    /**
     * This villager's village. The lookup is only performed on a fixed
     * cadence, with a separate retry interval while no village is found.
     */
    public static Village village(class_1646 v, class_3218 world, RoleState s, long now) {
        // nextVillageTick starts at 0, so the first call always resolves.
        if (s.village != null && now < s.nextVillageTick) return s.village;
        Config cfg = Config.get();
        // While no village is found, calls return null until the retry interval has passed. There
        // is no registry lookup on every tick.
        if (s.village == null && now < s.nextVillageTick) return null;
        Village found = VillageRegistry.resolve(world, v.method_24515());
        if (found != null) {
            s.village = found;
            // homeCenter is saved to NBT, so anchor() still has a centre after a reload, before
            // the village resolves again.
            s.homeCenter = found.center();
            s.nextVillageTick = now + cfg.villageResolveInterval;
        } else {
            // A failed lookup drops the village but keeps homeCenter as the fallback for anchor().
            s.village = null;
            s.nextVillageTick = now + cfg.villageResolveRetryInterval;
        }
        return s.village;
    }

    /** Best known centre for range decisions when the village is unresolved. */
    public static class_2338 anchor(class_1646 v, RoleState s) {
        if (s.village != null) return s.village.center();
        if (s.homeCenter != null) return s.homeCenter;
        // Fallback order: cached village centre, then saved home centre, then claimed workstation,
        // then the villager's own position.
        return jobSite(v, null) != null ? jobSite(v, null) : v.method_24515();
    }

    /** The work station this villager has claimed in its current dimension, if any.
     *  When {@code expected} is given, the block at the claimed position must be it. */
    public static class_2338 jobSite(class_1646 v, class_2248 expected) {
        class_4095<class_1646> brain = v.method_18868();
        class_4208 gp = brain.method_18904(class_4140.field_18439).orElse(null);
        // A claim in another dimension is treated as no claim, so callers never walk toward a
        // position in the wrong world.
        if (gp == null || gp.comp_2207() != v.method_73183().method_27983()) return null;
        if (expected != null && v.method_73183().method_8320(gp.comp_2208()).method_26204() != expected) {
            return null;
        }
        return gp.comp_2208();
    }

    /** The claimed bed, if any. */
    public static class_2338 home(class_1646 v) {
        class_4208 gp = v.method_18868().method_18904(class_4140.field_18438).orElse(null);
        return (gp == null || gp.comp_2207() != v.method_73183().method_27983()) ? null : gp.comp_2208();
    }

    /** Whether any living hostile mob is within range right now. */
    public static boolean dangerNearby(class_1646 v, class_3218 world, double range) {
        // The box is widened by range horizontally but only 3 blocks vertically, so mobs well
        // above or below are ignored.
        class_238 box = v.method_5829().method_1009(range, 3.0, range);
        // The alive check keeps dying or removed mobs from counting as danger.
        return !world.method_8390(class_1588.class, box,
                h -> h.method_5805()).isEmpty();
    }
}
