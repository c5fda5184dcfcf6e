/*
 * Gives every iron golem its own golem state, saves and loads the state's variant as a string id
 * under GolemVariant's NBT key, and runs the golem controller after each vanilla AI step. The
 * state object lives as long as the entity and is reached through the GolemHolder interface.
 */
package com.galdalix.v1_21_11_mojmap.mixin;

import com.galdalix.v1_21_11_mojmap.role.GolemController;
import com.galdalix.v1_21_11_mojmap.role.GolemHolder;
import com.galdalix.v1_21_11_mojmap.role.GolemState;
import com.galdalix.v1_21_11_mojmap.role.GolemVariant;

import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives every iron golem a {@code GolemState}, persists its variant to NBT, and hooks the per-tick golem
 * controller.
 */
@Mixin(IronGolem.class)
public class IronGolemEntityMixin implements GolemHolder {

    /**
     * Created with the entity and never replaced, so every call to the holder method returns the
     * same object.
     */
    @Unique
    private final GolemState galdalix$golemState = new GolemState();

    @Override
    public GolemState galdalix$golemState() {
        return galdalix$golemState;
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void galdalix$writeNbt(ValueOutput nbt, CallbackInfo ci) {
        // A null variant writes no key at all.
        if (galdalix$golemState.variant != null) {
            nbt.putString(GolemVariant.nbtKey(), galdalix$golemState.variant.id());
        }
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void galdalix$readNbt(ValueInput nbt, CallbackInfo ci) {
        // A missing key leaves the variant as it was; otherwise the result of GolemVariant.byId is
        // stored as is.
        nbt.getString(GolemVariant.nbtKey())
                .ifPresent(id -> galdalix$golemState.variant = GolemVariant.byId(id));
    }

    @Inject(method = "aiStep", at = @At("TAIL"))
    private void galdalix$onTickMovement(CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not an IronGolem at compile
        // time.
        GolemController.tick((IronGolem) (Object) this);
    }
}
