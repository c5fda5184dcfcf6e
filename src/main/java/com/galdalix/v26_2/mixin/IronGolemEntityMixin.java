/*
 * Gives every Iron Golem its own GolemState and saves the golem's variant with the entity. The
 * state object is created with the golem and exposed through GolemHolder. The variant id is
 * written after vanilla save data and read back after vanilla load data. GolemController.tick runs
 * at the end of each vanilla aiStep.
 */
package com.galdalix.v26_2.mixin;

import com.galdalix.v26_2.role.GolemController;
import com.galdalix.v26_2.role.GolemHolder;
import com.galdalix.v26_2.role.GolemState;
import com.galdalix.v26_2.role.GolemVariant;

import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Owns an Iron Golem's {@link GolemState}, persists the variant, and drives the per-golem
 *  {@link GolemController#tick}. */
@Mixin(IronGolem.class)
public class IronGolemEntityMixin implements GolemHolder {

    @Unique private final GolemState galdalix$golemState = new GolemState();

    @Override
    public GolemState galdalix$golemState() {
        return galdalix$golemState;
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void galdalix$writeNbt(ValueOutput nbt, CallbackInfo ci) {
        // A golem without a variant writes no key at all, so nothing is stored for it.
        if (galdalix$golemState.variant != null) {
            nbt.putString(GolemVariant.nbtKey(), galdalix$golemState.variant.id());
        }
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void galdalix$readNbt(ValueInput nbt, CallbackInfo ci) {
        // If the key is missing, the variant field keeps whatever GolemState starts with. If the
        // key is present, the field is set to whatever byId returns for that id.
        nbt.getString(GolemVariant.nbtKey())
                .ifPresent(id -> galdalix$golemState.variant = GolemVariant.byId(id));
    }

    @Inject(method = "aiStep", at = @At("TAIL"))
    private void galdalix$onTickMovement(CallbackInfo ci) {
        // Because the injection is at TAIL, the controller sees the golem after vanilla movement
        // and AI have run for this tick.
        GolemController.tick((IronGolem) (Object) this);
    }
}
