package com.galdalix.v1_21_1_mojmap.mixin;

import com.galdalix.v1_21_1_mojmap.damage.DamageTracker;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Records the blocks an explosion is about to destroy on a server level, tagged by cause
 * ("creeper" when the direct source is a creeper, otherwise "explosion"). Explosions that keep
 * blocks or affect none are ignored.
 */
@Mixin(Explosion.class)
public abstract class ExplosionMixin {

    @Shadow @Final private Level level;

    @Shadow public abstract Entity getDirectSourceEntity();
    @Shadow public abstract Explosion.BlockInteraction getBlockInteraction();
    @Shadow public abstract List<BlockPos> getToBlow();

    /**
     * At HEAD the blocks in the to-blow list have not been removed yet.
     */
    @Inject(method = "finalizeExplosion", at = @At("HEAD"))
    private void galdalix$recordDamage(boolean spawnParticles, CallbackInfo ci) {
        List<BlockPos> affected = getToBlow();
        // KEEP and TRIGGER_BLOCK explosions leave blocks in place, so nothing is recorded for them.
        if (affected.isEmpty() || getBlockInteraction() == Explosion.BlockInteraction.KEEP
                || getBlockInteraction() == Explosion.BlockInteraction.TRIGGER_BLOCK) {
            return;
        }
        // finalizeExplosion also runs on the client. Only server levels are recorded.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        Entity source = getDirectSourceEntity();
        // Only the direct source decides the cause. A null source, or anything other than a
        // creeper, is recorded as "explosion".
        String cause = source instanceof Creeper ? "creeper" : "explosion";
        DamageTracker.recordDestroyed(serverLevel, affected, cause);
    }
}
