/*
 * Fires an instant pistol shot from one living entity at another once line of sight is confirmed.
 * `fire` draws a smoke trail, plays the shot sound and deals damage through `Compat.hurt` with a
 * mob-projectile source. On a hit it adds crit particles and a small knockback.
 */
package com.galdalix.v26_2.combat;

import com.galdalix.v26_2.compat.Compat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Instant-hit single shot. The trail is drawn as a server-side particle stream. */
public final class Pistol {
    private Pistol() {}

    public static boolean fire(ServerLevel world, LivingEntity shooter, LivingEntity target, float damage) {
        // With no line of sight the shot is dropped before any effect, so there is no trail, no
        // sound and no damage, and the method returns false.
        if (!shooter.hasLineOfSight(target)) {
            return false;
        }
        trail(world, shooter, target);
        world.playSound(null, shooter.blockPosition(), SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.NEUTRAL,
                0.9F, 1.6F);

        // The shooter is passed as both the direct and the causing entity of the damage source.
        // The returned flag decides whether the hit effects below run.
        boolean hit = Compat.hurt(target, world, world.damageSources().mobProjectile(shooter, shooter), damage);
        if (hit) {
            world.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY(0.6), target.getZ(),
                    6, 0.2, 0.2, 0.2, 0.0);
            // `push` is the unit vector from shooter to target. Its negated x and z are handed to
            // the knockback together with a strength of 0.2.
            Vec3 push = target.position().subtract(shooter.position()).normalize();
            Compat.knockback(target, 0.2, -push.x, -push.z, world.damageSources().mobProjectile(shooter, shooter));
        }
        return hit;
    }

    private static void trail(ServerLevel world, Entity shooter, Entity target) {
        Vec3 from = shooter.position().add(0, shooter.getEyeHeight() * 0.9, 0);
        Vec3 to = target.position().add(0, target.getBbHeight() * 0.5, 0);
        Vec3 step = to.subtract(from);
        // The trail gets two steps per block of distance, with a floor of 4. For example, 10
        // blocks gives 20 steps and 21 puffs spaced 0.5 apart, while 1 block still gives 4 steps.
        int steps = Math.max(4, (int) (step.length() * 2));
        // The loop uses `<=` so both endpoints get a particle, from just below the shooter's eyes
        // to the target's mid-height.
        for (int i = 0; i <= steps; i++) {
            Vec3 point = from.add(step.scale(i / (double) steps));
            world.sendParticles(ParticleTypes.SMOKE, point.x, point.y, point.z, 1, 0, 0, 0, 0);
        }
    }
}
