/*
 * Resolves a pistol shot instantly on the server. `fire` checks line of sight, draws a particle
 * trail, plays a sound and then applies damage through `Compat.hurt`, using a damage source built
 * from the shooter. Hit particles and knockback follow only when that damage lands, so a refused
 * hit leaves the target unmoved.
 */
package com.galdalix.v1_21_1_fabric.combat;

import com.galdalix.v1_21_1_fabric.compat.Compat;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/** "Shooting" is an instant damageSources hit plus a particle trail. */
public final class Pistol {
    private Pistol() {}

    /** Applies a shot if the shooter can see the target. Returns true if damage landed. */
    public static boolean fire(class_3218 world, class_1309 shooter, class_1309 target, float damage) {
        // Without line of sight there is no trail or sound, and the caller gets false, the same as
        // for a refused hit.
        if (!shooter.method_6057(target)) return false;
        trail(world, shooter, target);
        world.method_8396(null, shooter.method_24515(), class_3417.field_14917,
                class_3419.field_15254, 0.9f, 1.6f);
        boolean hit = Compat.hurt(target, world,
                world.method_48963().method_48800(shooter, shooter), damage);
        if (hit) {
            world.method_14199(class_2398.field_11205, target.method_23317(),
                    target.method_23323(0.6), target.method_23321(), 6, 0.2, 0.2, 0.2, 0);
            // Push the target away from the shooter.
            class_243 push = target.method_19538().method_1020(shooter.method_19538()).method_1029();
            // `push` is the unit vector from shooter to target; only its x and z go to knockback,
            // negated, with strength 0.2.
            Compat.knockback(target, 0.2, -push.field_1352,
                    -push.field_1350, world.method_48963().method_48800(shooter, shooter));
        }
        return hit;
    }

    private static void trail(class_3218 world, class_1297 shooter, class_1297 target) {
        // The trail starts just below the shooter's standing eye height and ends at the target's
        // mid-height.
        class_243 from = shooter.method_19538().method_1031(0,
                shooter.method_5751() * 0.9, 0);
        class_243 to = target.method_19538().method_1031(0, target.method_17682() * 0.5, 0);
        class_243 step = to.method_1020(from);
        // This gives two samples per block with a floor of four. A 10-block gap gives 20 steps and
        // 21 particles, since the loop includes both ends. A zero-length gap still gives 4 steps,
        // so the division below never divides by zero.
        int steps = Math.max(4, (int) (step.method_1033() * 2));
        for (int i = 0; i <= steps; i++) {
            class_243 point = from.method_1019(step.method_1021(i / (double) steps));
            world.method_14199(class_2398.field_11251, point.field_1352,
                    point.field_1351, point.field_1350, 1, 0, 0, 0, 0);
        }
    }
}
