/*
 * Resolves a shot instantly: when the shooter can see the target, it draws a particle line between
 * them, plays a sound at the shooter and applies damage from a source built with the shooter,
 * adding hit particles and knockback when the damage lands.
 */
package com.galdalix.combat;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

public final class Pistol {

    private Pistol() {
    }

    /**
     * Returns false with no effects when line of sight fails; otherwise trail and sound play even
     * if the damage is rejected.
     */
    public static boolean fire(class_3218 world, class_1309 shooter, class_1309 target, float damage) {
        if (!shooter.method_6057(target)) return false;
        trail(world, shooter, target);
        world.method_8396(null, shooter.method_24515(), class_3417.field_14917, class_3419.field_15254, 0.9f, 1.6f);
        boolean hit = target.method_64397(world, world.method_48963().method_48800(shooter, shooter), damage);
        if (hit) {
            // A visible strike marker and knockback give combat feedback without spawning a projectile entity.
            world.method_65096(class_2398.field_11205, target.method_23317(), target.method_23323(0.6),
                    target.method_23321(), 6, 0.2, 0.2, 0.2, 0.0);
            // Unit vector from shooter to target; method_6005 receives it negated, pushing the
            // target away from the shooter.
            class_243 push = target.method_73189().method_1020(shooter.method_73189()).method_1029();
            target.method_6005(0.2, -push.field_1352, -push.field_1350);
        }
        return hit;
    }

    private static void trail(class_3218 world, class_1297 shooter, class_1297 target) {
        class_243 from = shooter.method_73189().method_1031(0, shooter.method_5751() * 0.9, 0);
        class_243 to = target.method_73189().method_1031(0, target.method_17682() * 0.5, 0);
        class_243 step = to.method_1020(from);
        // About two particles per block of distance, at least four segments; 7.5 blocks gives 15
        // steps and 16 particles, both ends included.
        int steps = Math.max(4, (int) (step.method_1033() * 2));
        for (int i = 0; i <= steps; i++) {
            class_243 point = from.method_1019(step.method_1021((double) i / steps));
            world.method_65096(class_2398.field_11251, point.field_1352, point.field_1351, point.field_1350, 1, 0, 0, 0, 0);
        }
    }
}
