/*
 * Fires an instant shot that needs a clear line from shooter to target. When the line is clear it
 * draws a particle trail from the shooter's upper body to the target's middle, plays a sound and
 * applies damage through Compat. Only a shot that actually hurts adds impact particles and a small
 * push. The trail is drawn before damage, so a shot that fails to hurt still leaves its trail.
 */
package com.galdalix.v1_21_11_fabric.combat;

import com.galdalix.v1_21_11_fabric.compat.Compat;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/** Shooting with a ranged line-of-fire; every shot leaves a visible trail. */
public final class Pistol {
    private Pistol() {}

    /** Fires a shot from {@code shooter} at {@code target}. Returns whether it hit. */
    public static boolean fire(class_3218 world, class_1309 shooter, class_1309 target, float damage) {
        // A blocked view ends the shot before any trail, sound or damage, so the caller gets false
        // and nothing visible happens.
        if (!shooter.method_6057(target)) return false;

        trail(world, shooter, target);
        world.method_8396((class_1297) null, shooter.method_24515(), class_3417.field_14917,
                class_3419.field_15254, 0.9F, 1.6F);

        boolean hit = Compat.hurt(target, world,
                world.method_48963().method_48800(shooter, shooter), damage);
        if (hit) {
            world.method_65096(class_2398.field_11205,
                    target.method_23317(), target.method_23323(0.6D), target.method_23321(),
                    6, 0.2D, 0.2D, 0.2D, 0.0D);
            // Unit vector from the shooter to the target; knockback gets only its x and z parts,
            // negated, at strength 0.2.
            class_243 push = target.method_73189().method_1020(shooter.method_73189()).method_1029();
            Compat.knockback(target, 0.2D, -push.field_1352, -push.field_1350,
                    world.method_48963().method_48800(shooter, shooter));
        }
        return hit;
    }

    private static void trail(class_3218 world, class_1297 shooter, class_1297 target) {
        class_243 from = shooter.method_73189().method_1031(0.0D, shooter.method_5751() * 0.9D, 0.0D);
        class_243 to = target.method_73189().method_1031(0.0D, target.method_17682() * 0.5D, 0.0D);
        class_243 path = to.method_1020(from);
        // Two steps per block of distance, never fewer than four; a 10-block path gives 20 steps
        // and 21 points, since the loop includes both ends.
        int steps = Math.max(4, (int) (path.method_1033() * 2.0D));
        for (int i = 0; i <= steps; i++) {
            class_243 point = from.method_1019(path.method_1021((double) i / steps));
            world.method_65096(class_2398.field_11251, point.field_1352, point.field_1351, point.field_1350,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

}
