package com.galdalix.v1_21_8_fabric.mixin;

import com.galdalix.v1_21_8_fabric.damage.DamageTracker;

import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1548;
import net.minecraft.class_1927;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_9892;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Records the blocks an explosion is about to destroy, together with its cause (a creeper or
 * any other explosion). Explosions that affect no blocks, or whose destruction type is
 * excluded, are skipped.
 */
@Mixin(class_9892.class)
public abstract class ExplosionMixin {

    @Shadow @Final private class_3218 field_52622;
    @Shadow public abstract class_1297 method_46406();
    @Shadow public abstract class_1927.class_4179 method_55111();

    /**
     * Runs at the head, before any block in the list is destroyed, so the recorder still sees the
     * original blocks.
     */
    @Inject(method = "method_61732", at = @At("HEAD"))
    private void galdalix$recordDamage(List<class_2338> affected, CallbackInfo ci) {
        // An empty list, or a type that removes no blocks (KEEP, TRIGGER_BLOCK), records nothing.
        if (affected.isEmpty() || method_55111() == class_1927.class_4179.field_40878
                || method_55111() == class_1927.class_4179.field_47331) {
            return;
        }
        class_1297 source = method_46406();
        // A null source fails the instanceof test and is recorded as "explosion".
        String cause = source instanceof class_1548 ? "creeper" : "explosion";
        DamageTracker.recordDestroyed(field_52622, affected, cause);
    }
}
