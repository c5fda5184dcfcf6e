/*
 * Fires an instant hitscan shot from one living entity at another. Line of sight is checked first,
 * and a blocked shot returns before any effect or damage. The trail and sound always follow a
 * clear line, whether or not the damage then lands. Only a successful hurt through Compat adds
 * crit particles and knockback, and fire returns that result.
 */
package com.galdalix.v1_21_1_mojmap.combat;

import com.galdalix.v1_21_1_mojmap.compat.Compat;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Hitscan damage with a line of smoke as the "shot". No projectile entity is
 * spawned: the damage is instant and the trail is drawn instantly.
 */
public final class Pistol {

    private Pistol() {
    }

    /**
     * Returns false for a blocked line, and otherwise whatever Compat.hurt reports. Damage uses a
     * mobProjectile source with the shooter as both direct and indirect entity.
     */
    public static boolean fire(ServerLevel world, LivingEntity shooter, LivingEntity target, float damage) {
        if (!shooter.hasLineOfSight(target)) {
            return false;
        }
        trail(world, shooter, target);
        world.playSound(null, shooter.blockPosition(), SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.NEUTRAL,
                0.9f, 1.6f);

        boolean hit = Compat.hurt(target, world,
                world.damageSources().mobProjectile(shooter, shooter), damage);
        if (hit) {
            // Crit particles on the target and a small push away from the shooter
            world.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY(0.6), target.getZ(),
                    6, 0.2, 0.2, 0.2, 0.0);
            var push = target.position().subtract(shooter.position()).normalize();
            Compat.knockback(target, 0.2d, -push.x, -push.z,
                    world.damageSources().mobProjectile(shooter, shooter));
        }
        return hit;
    }

    private static void trail(ServerLevel world, Entity shooter, Entity target) {
        Vec3 from = shooter.position().add(0, shooter.getEyeHeight() * 0.9, 0);
        Vec3 to = target.position().add(0, target.getBbHeight() * 0.5, 0);
        Vec3 step = to.subtract(from);
        // About two smoke particles per block of distance, with a floor of four intervals. The
        // loop is inclusive, so 10 blocks gives 20 steps and 21 particles, and 1 block gives 4
        // steps and 5 particles.
        int steps = Math.max(4, (int) (step.length() * 2));
        for (int i = 0; i <= steps; i++) {
            Vec3 point = from.add(step.scale(i / (double) steps));
            world.sendParticles(ParticleTypes.SMOKE, point.x, point.y, point.z, 1, 0, 0, 0, 0);
        }
    }
}
