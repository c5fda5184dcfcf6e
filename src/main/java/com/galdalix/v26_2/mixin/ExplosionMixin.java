/*
 * Records the blocks an explosion is about to affect, under a cause label. The hook fires at the
 * start of the server explosion's block pass, before any block is changed. It skips empty lists
 * and the two interaction modes that destroy nothing, and it labels the damage "creeper" when the
 * direct source is a Creeper and "explosion" for any other or null source.
 */
package com.galdalix.v26_2.mixin;

import com.galdalix.v26_2.damage.DamageTracker;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ServerExplosion;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Tracks block damage caused by creepers and other explosions. */
@Mixin(ServerExplosion.class)
public abstract class ExplosionMixin {

    @Shadow @Final private ServerLevel level;
    @Shadow public abstract Entity getDirectSourceEntity();
    @Shadow public abstract Explosion.BlockInteraction getBlockInteraction();

    @Inject(method = "interactWithBlocks", at = @At("HEAD"))
    private void galdalix$recordDamage(List<BlockPos> affected, CallbackInfo ci) {
        // An empty list means the explosion touches no blocks, so DamageTracker is never called
        // with nothing to record.
        if (affected.isEmpty()) return;
        // KEEP and TRIGGER_BLOCK explosions destroy no blocks, so there is nothing to record.
        if (this.getBlockInteraction() == Explosion.BlockInteraction.KEEP
                || this.getBlockInteraction() == Explosion.BlockInteraction.TRIGGER_BLOCK) return;
        final Entity source = this.getDirectSourceEntity();
        // A TNT block or a null direct source both fall into the "explosion" bucket, because
        // instanceof is false for both.
        final String cause = source instanceof Creeper ? "creeper" : "explosion";
        DamageTracker.recordDestroyed(level, affected, cause);
    }
}
