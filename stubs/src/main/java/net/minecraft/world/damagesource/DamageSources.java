// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Factory of damage sources (from Level.damageSources()). */
public class DamageSources {
    public DamageSources() {
    }

    public DamageSource generic() {
        return new DamageSource("generic", null, null);
    }

    public DamageSource mobAttack(LivingEntity attacker) {
        return new DamageSource("mob", attacker, attacker);
    }

    public DamageSource mobProjectile(Entity projectile, LivingEntity owner) {
        return new DamageSource("mob_projectile", projectile, owner);
    }
}
