/*
 * Fires an instant shot from shooter to target on the server and reports whether it landed. The
 * shot first needs shooter.method_6057(target), then draws a particle line, plays a sound and
 * applies damage through Compat.hurt. Hit particles and Compat.knockback follow only when that
 * damage lands.
 */
package com.galdalix.v1_21_8_fabric.combat;

import com.galdalix.v1_21_8_fabric.compat.Compat;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/** Instant hitscan hit with a particle tracer. */
public final class Pistol {
    private Pistol() {}

    public static boolean fire(class_3218 level, class_1309 shooter, class_1309 target, float damage) {
        // Returns before any effect, so a refused shot shows no tracer and makes no sound.
        if (!shooter.method_6057(target)) return false;
        trail(level, shooter, target);
        level.method_8396((class_1297) null, shooter.method_24515(), class_3417.field_14917, class_3419.field_15254, 0.9f, 1.6f);
        boolean hit = Compat.hurt(target, level, level.method_48963().method_48800(shooter, shooter), damage);
        if (hit) {
            level.method_65096(class_2398.field_11205, target.method_23317(), target.method_23323(0.6), target.method_23321(), 6, 0.2, 0.2, 0.2, 0.0);
            // A small shove away from the shooter.
            class_243 knock = target.method_19538().method_1020(shooter.method_19538()).method_1029();
            // The x and z of knock are passed negated, with strength 0.2; its y component is not
            // passed.
            Compat.knockback(target, 0.2, -knock.field_1352, -knock.field_1350, level.method_48963().method_48800(shooter, shooter));
        }
        return hit;
    }

    /** A line of particles from shooter to target so the hit reads. */
    private static void trail(class_3218 level, class_1297 shooter, class_1297 target) {
        class_243 from = shooter.method_19538().method_1031(0, shooter.method_5751() * 0.9, 0);
        class_243 to = target.method_19538().method_1031(0, target.method_17682() * 0.5, 0);
        class_243 dir = to.method_1020(from);
        // Two points per unit of distance, never fewer than 4. A 10-block gap gives 20 steps, and
        // a 1.5-block gap gives 4. Because i runs to steps inclusive, both ends get a particle, so
        // 20 steps draw 21 particles.
        int steps = Math.max(4, (int) (dir.method_1033() * 2));
        for (int i = 0; i <= steps; i++) {
            class_243 p = from.method_1019(dir.method_1021(i / (double) steps));
            level.method_65096(class_2398.field_11251, p.field_1352, p.field_1351, p.field_1350, 1, 0, 0, 0, 0);
        }
    }
}
