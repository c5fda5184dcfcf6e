/*
 * Gives each villager its own RoleState, exposed through RoleHolder. RoleDispatcher.tick runs
 * after every vanilla mob tick, and the state's own writeNbt and readNbt run after the villager's
 * save and load.
 */
package com.galdalix.mixin;

import com.galdalix.role.RoleDispatcher;
import com.galdalix.role.RoleHolder;
import com.galdalix.role.RoleState;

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
 * Attaches a {@link RoleState} to every villager, drives its role each mob tick through
 * {@link RoleDispatcher#tick} and persists the state with the villager's NBT.
 */
@Mixin(class_1646.class)
public class VillagerEntityMixin implements RoleHolder {

    @Unique
    private final RoleState galdalix$state = new RoleState();

    @Override
    public RoleState galdalix$state() {
        return galdalix$state;
    }

    @Inject(method = "method_5958", at = @At("TAIL"))
    private void galdalix$onMobTick(class_3218 level, CallbackInfo ci) {
        // The double cast through Object is needed because the mixin is not a class_1646 at
        // compile time.
        RoleDispatcher.tick((class_1646) (Object) this);
    }

    @Inject(method = "method_5652", at = @At("TAIL"))
    private void galdalix$writeNbt(class_11372 nbt, CallbackInfo ci) {
        // At TAIL, the role data goes into the same compound after the villager's own fields.
        galdalix$state.writeNbt(nbt);
    }

    @Inject(method = "method_5749", at = @At("TAIL"))
    private void galdalix$readNbt(class_11368 nbt, CallbackInfo ci) {
        galdalix$state.readNbt(nbt);
    }
}
