/*
 * Attaches a RoleState to each class_1646 entity and exposes it through RoleHolder. It runs
 * RoleDispatcher.tick after the villager's own method_5958 logic, and hands saving and loading
 * entirely to RoleState.
 */
package com.galdalix.v1_21_8_fabric.mixin;

import com.galdalix.v1_21_8_fabric.role.RoleDispatcher;
import com.galdalix.v1_21_8_fabric.role.RoleHolder;
import com.galdalix.v1_21_8_fabric.role.RoleState;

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
 * Gives every villager role state (see {@link RoleState}), ticks role dispatch at the end of
 * the villager's mob tick, and persists the state across save/load.
 */
@Mixin(class_1646.class)
public class VillagerEntityMixin implements RoleHolder {

    /**
     * Created with the villager and never replaced, so callers of galdalix$state() always get the
     * same object.
     */
    @Unique
    private final RoleState galdalix$state = new RoleState();

    @Override
    public RoleState galdalix$state() {
        return galdalix$state;
    }

    @Inject(method = "method_5958", at = @At("TAIL"))
    private void galdalix$onMobTick(class_3218 level, CallbackInfo ci) {
        // Cast via Object so the mixin can hand itself to RoleDispatcher as the villager.
        RoleDispatcher.tick((class_1646) (Object) this);
    }

    /**
     * Both NBT hooks run at TAIL, after the villager's own NBT handling, and go through the same
     * RoleState instance.
     */
    @Inject(method = "method_5652", at = @At("TAIL"))
    private void galdalix$writeNbt(class_11372 nbt, CallbackInfo ci) {
        galdalix$state.writeNbt(nbt);
    }

    @Inject(method = "method_5749", at = @At("TAIL"))
    private void galdalix$readNbt(class_11368 nbt, CallbackInfo ci) {
        galdalix$state.readNbt(nbt);
    }
}
