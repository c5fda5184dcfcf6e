/*
 * Hooks the server explosion just before it changes any blocks and reports the positions it is
 * about to affect to DamageTracker, tagged with a cause string. Because the injection sits at the
 * head of interactWithBlocks, the report happens before any affected block is removed.
 */
package com.galdalix.v1_21_8_mojmap.mixin;

import com.galdalix.v1_21_8_mojmap.damage.DamageTracker;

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

@Mixin(ServerExplosion.class)
public abstract class ExplosionMixin {
    /**
     * Shadowed from ServerExplosion so the hook can hand DamageTracker the level the explosion
     * happens in.
     */
    @Shadow
    @Final
    private ServerLevel level;

    @Shadow
    public abstract Entity getDirectSourceEntity();

    @Shadow
    public abstract Explosion.BlockInteraction getBlockInteraction();

    @Inject(
            method = "interactWithBlocks",
            at = @At("HEAD")
    )
    private void galdalix$recordDamage(List<BlockPos> affected, CallbackInfo ci) {
        // Explosions with no affected blocks, or with KEEP or TRIGGER_BLOCK interaction, destroy
        // nothing and are skipped.
        if (affected.isEmpty() || getBlockInteraction() == Explosion.BlockInteraction.KEEP
                || getBlockInteraction() == Explosion.BlockInteraction.TRIGGER_BLOCK) {
            return;
        }
        Entity source = getDirectSourceEntity();
        // A null direct source, or any source other than a creeper such as primed TNT, falls
        // through to "explosion".
        String cause = source instanceof Creeper ? "creeper" : "explosion";
        DamageTracker.recordDestroyed(level, affected, cause);
    }
}
