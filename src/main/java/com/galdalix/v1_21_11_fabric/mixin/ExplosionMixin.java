package com.galdalix.v1_21_11_fabric.mixin;

import com.galdalix.v1_21_11_fabric.damage.DamageTracker;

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
 * Records blocks destroyed by creepers (and any other explosion) into the village damage
 * log.
 */
@Mixin(class_9892.class)
public abstract class ExplosionMixin {

    /**
     * The server world the explosion happens in; destroyed positions are recorded against it.
     */
    @Shadow @Final private class_3218 field_52622;

    @Shadow
    public abstract class_1297 method_46406();

    @Shadow
    public abstract class_1927.class_4179 method_55111();

    /**
     * Injected at HEAD, so it sees the affected list exactly as passed in.
     */
    @Inject(method = "method_61732", at = @At("HEAD"))
    private void galdalix$recordDamage(List<class_2338> affected, CallbackInfo ci) {
        // An empty list records nothing, and neither does an explosion whose destruction type is
        // field_40878 or field_47331 (it only triggers blocks and removes none).
        if (affected.isEmpty() || method_55111() == class_1927.class_4179.field_40878
                || method_55111() == class_1927.class_4179.field_47331) {
            return;
        }
        // Only a class_1548 source is labelled "creeper". Any other source, including a null one,
        // becomes "explosion".
        String cause = method_46406() instanceof class_1548 ? "creeper" : "explosion";
        DamageTracker.recordDestroyed(field_52622, affected, cause);
    }
}
