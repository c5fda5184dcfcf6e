package com.galdalix.v1_21_1_fabric.mixin;

import com.galdalix.v1_21_1_fabric.role.GolemController;
import com.galdalix.v1_21_1_fabric.role.GolemHolder;
import com.galdalix.v1_21_1_fabric.role.GolemState;
import com.galdalix.v1_21_1_fabric.role.GolemVariant;

import net.minecraft.class_1439;
import net.minecraft.class_2487;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Attaches golem role state to iron golems, saves its variant with the golem's NBT and
 * runs the golem controller after each movement tick.
 */
@Mixin(class_1439.class)
public class IronGolemEntityMixin implements GolemHolder {

    /**
     * One state per golem, created with the entity. Only its variant is written to NBT.
     */
    @Unique private final GolemState galdalix$golemState = new GolemState();

    @Override
    public GolemState galdalix$golemState() {
        return this.galdalix$golemState;
    }

    @Inject(method = "method_5652", at = @At("TAIL"))
    private void galdalix$writeNbt(class_2487 nbt, CallbackInfo ci) {
        // The key is only written when a variant is set.
        if (galdalix$golemState.variant != null) {
            nbt.method_10582(GolemVariant.nbtKey(), galdalix$golemState.variant.id());
        }
    }

    /**
     * Runs at TAIL, after the golem's own fields are read from the same compound.
     */
    @Inject(method = "method_5749", at = @At("TAIL"))
    private void galdalix$readNbt(class_2487 nbt, CallbackInfo ci) {
        String id = nbt.method_10558(GolemVariant.nbtKey());
        // An empty id leaves the current variant untouched.
        if (!id.isEmpty()) galdalix$golemState.variant = GolemVariant.byId(id);
    }

    /**
     * TAIL, so the controller acts after the golem's own movement step for the tick.
     */
    @Inject(method = "method_6007", at = @At("TAIL"))
    private void galdalix$onTickMovement(CallbackInfo ci) {
        // The double cast is needed because this mixin class is not a class_1439 at compile time.
        GolemController.tick(((class_1439) (Object) this));
    }
}
