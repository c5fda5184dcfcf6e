/*
 * Gives every iron golem its own GolemState, reachable through GolemHolder. The state's variant is
 * saved and loaded with the entity's NBT under GolemVariant.nbtKey(). GolemController.tick runs at
 * the end of each aiStep.
 */
package com.galdalix.v1_21_1_mojmap.mixin;

import com.galdalix.v1_21_1_mojmap.role.GolemController;
import com.galdalix.v1_21_1_mojmap.role.GolemHolder;
import com.galdalix.v1_21_1_mojmap.role.GolemState;
import com.galdalix.v1_21_1_mojmap.role.GolemVariant;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.IronGolem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(IronGolem.class)
public class IronGolemEntityMixin implements GolemHolder {
    @Unique private final GolemState galdalix$golemState = new GolemState();

    @Override public GolemState galdalix$golemState() {
        return galdalix$golemState;
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void galdalix$writeNbt(CompoundTag nbt, CallbackInfo ci) {
        // A golem without a variant writes no key, which the load side reads back as an empty
        // string.
        if (galdalix$golemState.variant != null) {
            nbt.putString(GolemVariant.nbtKey(), galdalix$golemState.variant.id());
        }
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void galdalix$readNbt(CompoundTag nbt, CallbackInfo ci) {
        // getString returns an empty string for a missing key, so older or plain golems keep their
        // current variant instead of being overwritten.
        String id = nbt.getString(GolemVariant.nbtKey());
        if (!id.isEmpty()) {
            galdalix$golemState.variant = GolemVariant.byId(id);
        }
    }

    @Inject(method = "aiStep", at = @At("TAIL"))
    private void galdalix$onTickMovement(CallbackInfo ci) {
        // The cast through Object is needed because this mixin class does not extend IronGolem at
        // compile time.
        GolemController.tick((IronGolem) (Object) this);
    }
}
