/*
 * Shared helpers that role controllers use to steer a villager through its brain memories and to
 * find its village, workstation and bed. The movement helpers overwrite the walk-target and
 * look-target memories for the brain to act on. village() caches the resolved village in RoleState
 * and spaces out lookups through nextVillageTick. jobSite and home read claimed positions from
 * memory and reject any in another dimension, and anchor chains these lookups into a fallback
 * position.
 */
package com.galdalix.role;

import com.galdalix.Config;
import com.galdalix.village.Village;
import com.galdalix.village.VillageRegistry;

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

public final class RoleUtil {
    private RoleUtil() {}

    /** Sets the villager's walk target memory. */
    public static void walkTo(final class_1646 villager, final class_2338 target,
            final float speed, final int completionRange) {
        // Replaces any earlier walk target, and completionRange is the distance at which the walk
        // counts as finished.
        villager.method_18868().method_18878(class_4140.field_18445,
                new class_4142(target, speed, completionRange));
    }

    /** Completion range used when walking up to a block. */
    public static final int ADJACENT = 2;
    /** Squared distance that counts as being at a block. */
    public static final double AT_BLOCK_SQ = 9.0;

    public static void walkToBlock(final class_1646 villager, final class_2338 target, final float speed) {
        walkTo(villager, target, speed, ADJACENT);
    }

    public static void lookAt(final class_1646 villager, final class_2338 pos) {
        villager.method_18868().method_18878(class_4140.field_18446, new class_4099(pos));
    }

    /**
     * Ignores height: (0,64,0) and (3,10,4) give 9 + 16 = 25.
     */
    public static double horizontalDistanceSq(final class_2338 a, final class_2338 b) {
        final double dx = a.method_10263() - b.method_10263();
        final double dz = a.method_10260() - b.method_10260();
        return dx * dx + dz * dz;
    }

    /**
     * The village this villager serves. Resolution runs only every config.villageResolveInterval
     * ticks, or every config.villageResolveRetryInterval ticks while no village was found.
     */
    public static Village village(final class_1646 villager, final class_3218 world,
            final RoleState state, final long now) {
        // A cached village is reused until nextVillageTick passes, so VillageRegistry.resolve runs
        // at most once per interval.
        if (state.village != null && now < state.nextVillageTick) return state.village;
        final Config cfg = Config.get();
        // After a failed lookup, calls return null without resolving until the retry tick. With
        // nextVillageTick still 0, the first call at any non-negative tick resolves at once.
        if (state.village == null && now < state.nextVillageTick) return null;
        final Village found = VillageRegistry.resolve(world, villager.method_24515());
        if (found != null) {
            state.village = found;
            // homeCenter outlives the village reference, so anchor can fall back to it.
            // RoleState.writeNbt also saves it.
            state.homeCenter = found.center();
            state.nextVillageTick = now + cfg.villageResolveInterval;
        } else {
            // A failed resolve drops the cached village but leaves homeCenter untouched.
            state.village = null;
            state.nextVillageTick = now + cfg.villageResolveRetryInterval;
        }
        return state.village;
    }

    /** The centre to patrol/guard, falling back to the last-known village centre. */
    public static class_2338 anchor(final class_1646 villager, final RoleState state) {
        if (state.village != null) return state.village.center();
        if (state.homeCenter != null) return state.homeCenter;
        // Fallback order: live village centre, then saved home centre, then the claimed
        // workstation, then the villager's own position.
        return jobSite(villager, null) != null ? jobSite(villager, null) : villager.method_24515();
    }

    /** The villager's claimed workstation, if any. */
    public static class_2338 jobSite(final class_1646 villager, final class_2248 expected) {
        final class_4095<class_1646> brain = villager.method_18868();
        final class_4208 claimed = brain.method_18904(class_4140.field_18439).orElse(null);
        // A claim recorded in a different dimension from the villager's current world counts as no
        // claim.
        if (claimed == null || claimed.comp_2207() != villager.method_73183().method_27983()) return null;
        // A null expected skips the block comparison; RoleStatus relies on this to tell "nothing
        // claimed" apart from "wrong block".
        if (expected != null
                && villager.method_73183().method_8320(claimed.comp_2208()).method_26204() != expected) {
            return null;
        }
        return claimed.comp_2208();
    }

    /** The villager's claimed bed, if any. */
    public static class_2338 home(final class_1646 villager) {
        final class_4208 bed = villager.method_18868().method_18904(class_4140.field_18438).orElse(null);
        // Uses the same dimension rule as jobSite for the claimed bed.
        return bed != null && bed.comp_2207() == villager.method_73183().method_27983() ? bed.comp_2208() : null;
    }

    public static boolean dangerNearby(final class_1646 villager, final class_3218 world, final double radius) {
        // The box grows by radius on both horizontal axes but only 3 blocks vertically. Only
        // living class_1588 entities inside it count.
        final class_238 box = villager.method_5829().method_1009(radius, 3.0, radius);
        return !world.method_8390(class_1588.class, box, h -> h.method_5805()).isEmpty();
    }
}
