/*
 * Attaches a GolemState to each class_1439 entity and hands it out through GolemHolder. It saves
 * and restores only the state's variant, under GolemVariant.nbtKey(), and runs
 * GolemController.tick at the end of every method_6007 call.
 */
package com.galdalix.v1_21_8_fabric.mixin;

import com.galdalix.v1_21_8_fabric.role.GolemController;
import com.galdalix.v1_21_8_fabric.role.GolemHolder;
import com.galdalix.v1_21_8_fabric.role.GolemState;
import com.galdalix.v1_21_8_fabric.role.GolemVariant;

import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1439;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives an iron golem golem state (exposed through {@link GolemHolder}), persists its variant
 * in NBT, and ticks the golem controller after the golem's movement tick.
 */
@Mixin(class_1439.class)
public class IronGolemEntityMixin implements GolemHolder {

    /**
     * One state object per golem, created with the entity and never replaced; only its variant is
     * written to NBT.
     */
    @Unique
    private final GolemState galdalix$golemState = new GolemState();

    @Override
    public GolemState galdalix$golemState() {
        return galdalix$golemState;
    }

    @Inject(method = "method_5652", at = @At("TAIL"))
    private void galdalix$writeNbt(class_11372 nbt, CallbackInfo ci) {
        // A golem with no variant writes no key, so on load the variant keeps whatever a new
        // GolemState starts with.
        if (galdalix$golemState.variant != null) {
            nbt.method_71469(GolemVariant.nbtKey(), galdalix$golemState.variant.id());
        }
    }

    @Inject(method = "method_5749", at = @At("TAIL"))
    private void galdalix$readNbt(class_11368 nbt, CallbackInfo ci) {
        // When the key is absent the variant is left untouched; when present, the stored id is
        // mapped back through GolemVariant.byId.
        nbt.method_71441(GolemVariant.nbtKey())
                .ifPresent(id -> galdalix$golemState.variant = GolemVariant.byId(id));
    }

    @Inject(method = "method_6007", at = @At("TAIL"))
    private void galdalix$onTickMovement(CallbackInfo ci) {
        // The cast through Object lets the mixin pass itself on as the golem it is applied to.
        GolemController.tick((class_1439) (Object) this);
    }
}
