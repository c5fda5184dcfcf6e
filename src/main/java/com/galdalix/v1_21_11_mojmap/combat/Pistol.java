/*
 * Resolves a hitscan pistol shot on the server. `fire` first checks line of sight, then draws a
 * smoke trail from shooter to target and plays the blast sound, and only after that applies
 * mob-projectile damage through `Compat`. On a hit it adds crit particles and a light knockback.
 * The trail and sound therefore appear even when the damage does not land.
 */
package com.galdalix.v1_21_11_mojmap.combat;

import com.galdalix.v1_21_11_mojmap.compat.Compat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class Pistol {

    private Pistol() {
    }

    /** Fires the pistol at the target; returns true if the shot connected. */
    public static boolean fire(ServerLevel world, LivingEntity shooter, LivingEntity target, float damage) {
        // Without line of sight nothing is drawn, played or damaged, and the caller gets false.
        if (!shooter.hasLineOfSight(target)) return false;

        trail(world, shooter, target);
        world.playSound(null, shooter.blockPosition(), SoundEvents.FIREWORK_ROCKET_BLAST,
                SoundSource.NEUTRAL, 0.9F, 1.6F);

        // The shooter is both the direct and the causing entity of the damage source, and `hit` is
        // simply whatever `Compat.hurt` reports.
        boolean hit = Compat.hurt(target, world,
                world.damageSources().mobProjectile(shooter, shooter), damage);
        if (hit) {
            world.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY(0.6), target.getZ(),
                    6, 0.2, 0.2, 0.2, 0.0);
            // `push` is the unit vector from shooter to target; its x and z are negated before
            // going to `Compat.knockback` with strength 0.2.
            Vec3 push = target.position().subtract(shooter.position()).normalize();
            Compat.knockback(target, 0.2, -push.x, -push.z,
                    world.damageSources().mobProjectile(shooter, shooter));
        }
        return hit;
    }

    private static void trail(ServerLevel world, Entity shooter, Entity target) {
        // The trail runs from 90% of the shooter's eye height to the middle of the target's
        // bounding box.
        Vec3 from = shooter.position().add(0, shooter.getEyeHeight() * 0.9, 0);
        Vec3 to = target.position().add(0, target.getBbHeight() * 0.5, 0);
        Vec3 step = to.subtract(from);
        // Two points per block, never fewer than 4 steps: a 10-block shot gives 20 steps and 21
        // puffs including both ends, and a 1-block shot still gives 4 steps.
        int steps = Math.max(4, (int) (step.length() * 2));
        for (int i = 0; i <= steps; i++) {
            Vec3 point = from.add(step.scale(i / (double) steps));
            world.sendParticles(ParticleTypes.SMOKE, point.x, point.y, point.z, 1, 0, 0, 0, 0);
        }
    }
}
