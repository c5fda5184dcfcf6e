package com.galdalix.v1_21_11_mojmap.mixin;

import com.galdalix.v1_21_11_mojmap.damage.DamageTracker;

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

/**
 * Records blocks destroyed by explosions (for
 * {@link com.galdalix.v1_21_11_mojmap.damage.DamageTracker}), tagging creeper explosions separately.
 */
@Mixin(ServerExplosion.class)
public abstract class ExplosionMixin {

    @Shadow
    @Final
    private ServerLevel level;

    @Shadow
    public abstract Entity getDirectSourceEntity();

    @Shadow
    public abstract Explosion.BlockInteraction getBlockInteraction();

    /**
     * Takes the affected-blocks list as a parameter; explosions that keep blocks or only trigger
     * them are ignored.
     */
    @Inject(method = "interactWithBlocks", at = @At("HEAD"))
    private void galdalix$recordDamage(List<BlockPos> affected, CallbackInfo ci) {
        // An empty list, or a KEEP or TRIGGER_BLOCK interaction that leaves blocks standing,
        // records nothing.
        if (affected.isEmpty() || getBlockInteraction() == Explosion.BlockInteraction.KEEP
                || getBlockInteraction() == Explosion.BlockInteraction.TRIGGER_BLOCK) {
            return;
        }
        Entity source = getDirectSourceEntity();
        // Only a direct Creeper source is tagged "creeper". A null or any other source gives
        // "explosion".
        String cause = source instanceof Creeper ? "creeper" : "explosion";
        DamageTracker.recordDestroyed(level, affected, cause);
    }

}
