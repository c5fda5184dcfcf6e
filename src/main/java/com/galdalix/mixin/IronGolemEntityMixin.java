/*
 * Gives each iron golem its own GolemState, exposed through GolemHolder, and calls
 * GolemController.tick after the golem's movement tick. The golem's variant is saved to NBT as its
 * id under GolemVariant.nbtKey() and restored from that key when the golem is loaded.
 */
package com.galdalix.mixin;

import com.galdalix.role.GolemController;
import com.galdalix.role.GolemHolder;
import com.galdalix.role.GolemState;
import com.galdalix.role.GolemVariant;

import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1439;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Gives every golem a {@link GolemState} and a per-tick hook into {@link GolemController}. */
@Mixin(class_1439.class)
public class IronGolemEntityMixin implements GolemHolder {

    @Unique
    private final GolemState galdalix$golemState = new GolemState();

    @Override
    public GolemState galdalix$golemState() {
        return galdalix$golemState;
    }

    @Inject(method = "method_5652", at = @At("TAIL"))
    private void galdalix$writeNbt(class_11372 nbt, CallbackInfo ci) {
        // A golem without a variant writes no key at all.
        if (galdalix$golemState.variant != null) {
            nbt.method_71469(GolemVariant.nbtKey(), galdalix$golemState.variant.id());
        }
    }

    @Inject(method = "method_5749", at = @At("TAIL"))
    private void galdalix$readNbt(class_11368 nbt, CallbackInfo ci) {
        // If the key is absent, the state is left unchanged.
        nbt.method_71441(GolemVariant.nbtKey())
                .ifPresent(id -> galdalix$golemState.variant = GolemVariant.byId(id));
    }

    @Inject(method = "method_6007", at = @At("TAIL"))
    private void galdalix$onTickMovement(CallbackInfo ci) {
        // The double cast through Object is needed because the mixin class is not a subtype of
        // class_1439 at compile time.
        GolemController.tick((class_1439) (Object) this);
    }
}
