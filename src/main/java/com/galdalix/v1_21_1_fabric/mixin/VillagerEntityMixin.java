/*
 * Gives each class_1646 a RoleState reachable through RoleHolder, so RoleDispatcher and the NBT
 * hooks act on the same per-villager object.
 */
package com.galdalix.v1_21_1_fabric.mixin;

import com.galdalix.v1_21_1_fabric.role.RoleDispatcher;
import com.galdalix.v1_21_1_fabric.role.RoleHolder;
import com.galdalix.v1_21_1_fabric.role.RoleState;

import net.minecraft.class_1646;
import net.minecraft.class_2487;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Attaches role state to villagers, saves it with the villager's NBT and runs the role
 * dispatcher at the end of each mob tick.
 */
@Mixin(class_1646.class)
public class VillagerEntityMixin implements RoleHolder {

    /**
     * Created with the entity and never reassigned; readNbt fills this instance rather than
     * replacing it.
     */
    @Unique private final RoleState galdalix$state = new RoleState();

    @Override
    public RoleState galdalix$state() {
        return this.galdalix$state;
    }

    @Inject(method = "method_5958", at = @At("TAIL"))
    private void galdalix$onMobTick(CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not statically a
        // class_1646.
        RoleDispatcher.tick(((class_1646) (Object) this));
    }

    @Inject(method = "method_5652", at = @At("TAIL"))
    private void galdalix$writeNbt(class_2487 nbt, CallbackInfo ci) {
        // Injected at TAIL, so role data is added after the target method's own writes.
        galdalix$state.writeNbt(nbt);
    }

    @Inject(method = "method_5749", at = @At("TAIL"))
    private void galdalix$readNbt(class_2487 nbt, CallbackInfo ci) {
        galdalix$state.readNbt(nbt);
    }
}
