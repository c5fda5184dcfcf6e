/*
 * Attaches a GolemState to every iron golem, saves and restores its variant id alongside vanilla's
 * save data, and hands the golem to GolemController after each AI step.
 */
package com.galdalix.v1_21_8_mojmap.mixin;

import com.galdalix.v1_21_8_mojmap.role.GolemController;
import com.galdalix.v1_21_8_mojmap.role.GolemHolder;
import com.galdalix.v1_21_8_mojmap.role.GolemState;
import com.galdalix.v1_21_8_mojmap.role.GolemVariant;

import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(IronGolem.class)
public class IronGolemEntityMixin implements GolemHolder {
    /**
     * One instance per golem, created with the entity and never replaced; GolemHolder exposes it
     * to code that casts the golem.
     */
    @Unique
    private final GolemState galdalix$golemState = new GolemState();

    @Override
    public GolemState galdalix$golemState() {
        return galdalix$golemState;
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void galdalix$writeNbt(ValueOutput nbt, CallbackInfo ci) {
        // A golem with no variant writes no key, so loading it back leaves the variant null.
        if (galdalix$golemState.variant != null) {
            nbt.putString(GolemVariant.nbtKey(), galdalix$golemState.variant.id());
        }
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void galdalix$readNbt(ValueInput nbt, CallbackInfo ci) {
        // When the key is absent the state keeps its current variant; otherwise the variant
        // becomes whatever GolemVariant.byId returns for the stored id.
        nbt.getString(GolemVariant.nbtKey()).ifPresent(id -> galdalix$golemState.variant = GolemVariant.byId(id));
    }

    @Inject(method = "aiStep", at = @At("TAIL"))
    private void galdalix$onTickMovement(CallbackInfo ci) {
        // The double cast through Object is needed because the compiler does not see the mixin
        // class as an IronGolem; at runtime this is the golem itself.
        GolemController.tick((IronGolem) (Object) this);
    }
}
