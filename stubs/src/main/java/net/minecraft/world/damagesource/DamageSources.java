// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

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

    public DamageSource playerAttack(Player attacker) {
        return new DamageSource("player", attacker, attacker);
    }

    public DamageSource mobProjectile(Entity projectile, LivingEntity owner) {
        return new DamageSource("mob_projectile", projectile, owner);
    }

    public DamageSource explosion(Entity direct, Entity cause) {
        return new DamageSource("explosion", direct, cause);
    }
}
