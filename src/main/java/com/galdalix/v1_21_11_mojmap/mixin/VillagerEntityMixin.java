/*
 * Gives every villager its own role state, saves and loads it through the state's own NBT methods,
 * and runs the role dispatcher at the end of each server-side AI step. Other code reaches the
 * state through the RoleHolder interface.
 */
package com.galdalix.v1_21_11_mojmap.mixin;

import com.galdalix.v1_21_11_mojmap.role.RoleDispatcher;
import com.galdalix.v1_21_11_mojmap.role.RoleHolder;
import com.galdalix.v1_21_11_mojmap.role.RoleState;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives every villager a {@link RoleState}, persists it to NBT, and hooks the per-mob role dispatcher into
 * the villager's AI tick.
 */
@Mixin(Villager.class)
public class VillagerEntityMixin implements RoleHolder {

    /**
     * One instance per villager, created with the entity and never reassigned.
     */
    @Unique
    private final RoleState galdalix$state = new RoleState();

    @Override
    public RoleState galdalix$state() {
        return galdalix$state;
    }

    /**
     * customServerAiStep runs only on the server, so the dispatcher never ticks client copies;
     * TAIL places it after the vanilla brain update.
     */
    @Inject(method = "customServerAiStep", at = @At("TAIL"))
    private void galdalix$onMobTick(ServerLevel level, CallbackInfo ci) {
        RoleDispatcher.tick((Villager) (Object) this);
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void galdalix$writeNbt(ValueOutput nbt, CallbackInfo ci) {
        galdalix$state.writeNbt(nbt);
    }

    /**
     * Reading runs at the end of vanilla loading, into the state object that was already created
     * with the entity.
     */
    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void galdalix$readNbt(ValueInput nbt, CallbackInfo ci) {
        galdalix$state.readNbt(nbt);
    }
}
