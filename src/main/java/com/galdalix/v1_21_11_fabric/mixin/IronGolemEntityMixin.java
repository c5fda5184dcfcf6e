/*
 * Gives each iron golem its own GolemState, exposed through GolemHolder. The variant is saved to
 * and restored from the golem's NBT under GolemVariant.nbtKey(). After each method_6007 call,
 * GolemController.tick runs for this golem.
 */
package com.galdalix.v1_21_11_fabric.mixin;

import com.galdalix.v1_21_11_fabric.role.GolemController;
import com.galdalix.v1_21_11_fabric.role.GolemHolder;
import com.galdalix.v1_21_11_fabric.role.GolemState;
import com.galdalix.v1_21_11_fabric.role.GolemVariant;

import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1439;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds role state to iron golems: a variant persisted in the golem's NBT, and a
 * controller ticked with the golem's movement.
 */
@Mixin(class_1439.class)
public class IronGolemEntityMixin implements GolemHolder {

    /**
     * The state is created with the golem and is final, so every caller of the holder method
     * shares one object.
     */
    @Unique
    private final GolemState galdalix$golemState = new GolemState();

    @Override
    public GolemState galdalix$golemState() {
        return galdalix$golemState;
    }

    @Inject(method = "method_5652", at = @At("TAIL"))
    private void galdalix$writeNbt(class_11372 view, CallbackInfo ci) {
        // A null variant writes no key, so on the next load the variant stays at its default.
        if (galdalix$golemState.variant != null) {
            view.method_71469(GolemVariant.nbtKey(), galdalix$golemState.variant.id());
        }
    }

    @Inject(method = "method_5749", at = @At("TAIL"))
    private void galdalix$readNbt(class_11368 view, CallbackInfo ci) {
        // The variant is set only when the key is present, to whatever GolemVariant.byId returns
        // for the stored id.
        view.method_71441(GolemVariant.nbtKey()).ifPresent(
                id -> galdalix$golemState.variant = GolemVariant.byId(id));
    }

    @Inject(method = "method_6007", at = @At("TAIL"))
    private void galdalix$onTickMovement(CallbackInfo ci) {
        // The mixin class is unrelated to class_1439 at compile time, so this goes through Object
        // to cast to the golem.
        GolemController.tick((class_1439) (Object) this);
    }
}
