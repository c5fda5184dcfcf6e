package com.galdalix.v1_21_1_fabric.mixin;

import com.galdalix.v1_21_1_fabric.damage.DamageTracker;

import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1548;
import net.minecraft.class_1927;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Blast-destroyed blocks leave no per-block event, so we capture the affected blocks
 * before they break and attribute them to the exploder: "creeper" for creepers,
 * "explosion" for everything else.
 */
@Mixin(class_1927.class)
public abstract class ExplosionMixin {

    @Shadow @Final private class_1937 field_9187;

    @Shadow public abstract class_1297 method_46406();
    @Shadow public abstract class_1927.class_4179 method_55111();
    @Shadow public abstract List<class_2338> method_8346();

    /**
     * HEAD runs before the blast removes anything, so the affected list still names the blocks
     * about to go.
     */
    @Inject(method = "method_8350", at = @At("HEAD"))
    private void galdalix$recordDamage(boolean spawnParticles, CallbackInfo ci) {
        List<class_2338> affected = method_8346();
        // A blast that touched no blocks records nothing.
        if (affected.isEmpty()) return;
        // Explosions with the field_40878 (keep) or field_47331 (trigger block) destruction type
        // remove no blocks, so they are not recorded.
        if (method_55111() == class_1927.class_4179.field_40878
                || method_55111() == class_1927.class_4179.field_47331) return;
        // Only server levels are tracked.
        if (!(field_9187 instanceof class_3218 serverLevel)) return;

        class_1297 exploder = method_46406();
        // A null exploder fails the instanceof test and counts as "explosion".
        String cause = exploder instanceof class_1548 ? "creeper" : "explosion";
        DamageTracker.recordDestroyed(serverLevel, affected, cause);
    }
}
