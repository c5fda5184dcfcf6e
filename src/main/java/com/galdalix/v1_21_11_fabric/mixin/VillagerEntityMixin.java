/*
 * Attaches a RoleState to every villager through RoleHolder. RoleDispatcher.tick runs after each
 * vanilla mob tick. NBT writing and reading are handed to the RoleState, so role data survives
 * saving and loading.
 */
package com.galdalix.v1_21_11_fabric.mixin;

import com.galdalix.v1_21_11_fabric.role.RoleDispatcher;
import com.galdalix.v1_21_11_fabric.role.RoleHolder;
import com.galdalix.v1_21_11_fabric.role.RoleState;

import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1646;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds role state to every villager: ticks the role on each mob tick and persists
 * it in the villager's NBT.
 */
@Mixin(class_1646.class)
public class VillagerEntityMixin implements RoleHolder {

    /**
     * Each villager gets its own state instance, which the holder method always returns.
     */
    @Unique
    private final RoleState galdalix$state = new RoleState();

    @Override
    public RoleState galdalix$state() {
        return galdalix$state;
    }

    @Inject(method = "method_5958", at = @At("TAIL"))
    private void galdalix$onMobTick(class_3218 level, CallbackInfo ci) {
        // Casting through Object is needed because the mixin class does not extend class_1646 at
        // compile time.
        RoleDispatcher.tick((class_1646) (Object) this);
    }

    @Inject(method = "method_5652", at = @At("TAIL"))
    private void galdalix$writeNbt(class_11372 view, CallbackInfo ci) {
        // Runs at TAIL, after the vanilla fields have been written to the same view.
        galdalix$state.writeNbt(view);
    }

    @Inject(method = "method_5749", at = @At("TAIL"))
    private void galdalix$readNbt(class_11368 view, CallbackInfo ci) {
        galdalix$state.readNbt(view);
    }
}
