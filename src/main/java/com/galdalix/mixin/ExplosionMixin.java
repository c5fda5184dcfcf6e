package com.galdalix.mixin;

import com.galdalix.damage.DamageTracker;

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

/** Feeds explosion damage to {@link DamageTracker}: who blew it decides the cause. */
@Mixin(class_9892.class)
public abstract class ExplosionMixin {

    @Shadow
    @Final
    private class_3218 field_52622;

    @Shadow
    public abstract class_1297 method_46406();

    @Shadow
    public abstract class_1927.class_4179 method_55111();

    /**
     * HEAD runs before the affected blocks are removed, so DamageTracker can still read their
     * states.
     */
    @Inject(method = "method_61732", at = @At("HEAD"))
    private void galdalix$recordDamage(List<class_2338> affected, CallbackInfo ci) {
        // Nothing is recorded for an empty list or when method_55111 reports field_40878 (KEEP) or
        // field_47331 (TRIGGER_BLOCK): those leave the blocks in place.
        if (affected.isEmpty() || method_55111() == class_1927.class_4179.field_40878
                || method_55111() == class_1927.class_4179.field_47331) return;
        class_1297 source = method_46406();
        // A null or other source counts as "explosion".
        String cause = source instanceof class_1548 ? "creeper" : "explosion";
        DamageTracker.recordDestroyed(field_52622, affected, cause);
    }
}
