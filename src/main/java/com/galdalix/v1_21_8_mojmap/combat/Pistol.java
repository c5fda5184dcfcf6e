/*
 * Fires an instant pistol shot from one living entity at another on the server. fire checks line
 * of sight, draws a smoke line with trail, plays the bang, then sends damage and knockback through
 * Compat. Nothing is shown or played when sight is blocked, and the crit particles and knockback
 * follow only a hit that Compat reports as landed.
 */
package com.galdalix.v1_21_8_mojmap.combat;

import com.galdalix.v1_21_8_mojmap.compat.Compat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Pistol shot: a line-of-sight hit with a smoke trail, a bang, and a light knockback.
 */
public final class Pistol {
    private Pistol() {}

    /**
     * Returns false with no effects at all when the shooter cannot see the target. Otherwise it
     * returns what Compat.hurt reports, so a blocked hit still leaves the trail and the sound.
     */
    public static boolean fire(ServerLevel world, LivingEntity shooter, LivingEntity target, float damage) {
        if (!shooter.hasLineOfSight(target)) return false;

        trail(world, shooter, target);
        world.playSound(null, shooter.blockPosition(), SoundEvents.FIREWORK_ROCKET_BLAST,
                SoundSource.NEUTRAL, 0.9F, 1.6F);

        // Damage goes through Compat.
        boolean hit = Compat.hurt(target, world,
                world.damageSources().mobProjectile(shooter, shooter), damage);
        if (hit) {
            world.sendParticles(ParticleTypes.CRIT,
                    target.getX(), target.getY(0.6), target.getZ(), 6, 0.2, 0.2, 0.2, 0);
            // This vector points from shooter to target, and each component is negated before
            // being passed to Compat.knockback with strength 0.2.
            Vec3 push = target.position().subtract(shooter.position()).normalize();
            Compat.knockback(target, 0.2, -push.x, -push.z,
                    world.damageSources().mobProjectile(shooter, shooter));
        }
        return hit;
    }

    private static void trail(ServerLevel world, Entity shooter, Entity target) {
        // The line starts at 90% of the shooter's eye height and ends at half the target's box
        // height.
        Vec3 from = shooter.position().add(0, shooter.getEyeHeight() * 0.9, 0);
        Vec3 to = target.position().add(0, target.getBbHeight() * 0.5, 0);
        Vec3 step = to.subtract(from);
        // There are two particles per block of distance, with a floor of four steps, and the loop
        // is inclusive. A 10-block gap gives 20 steps and 21 puffs, while a 1-block gap is raised
        // to 4 steps and 5 puffs.
        int steps = Math.max(4, (int) (step.length() * 2));
        for (int i = 0; i <= steps; i++) {
            Vec3 point = from.add(step.scale((double) i / steps));
            world.sendParticles(ParticleTypes.SMOKE, point.x, point.y, point.z, 1, 0, 0, 0, 0);
        }
    }
}
