/*
 * Gives every villager its own RoleState, reachable through RoleHolder. The state is saved and
 * loaded alongside the villager's NBT. RoleDispatcher.tick runs after each server-side AI step.
 */
package com.galdalix.v1_21_1_mojmap.mixin;

import com.galdalix.v1_21_1_mojmap.role.RoleDispatcher;
import com.galdalix.v1_21_1_mojmap.role.RoleHolder;
import com.galdalix.v1_21_1_mojmap.role.RoleState;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.npc.Villager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Villager.class)
public class VillagerEntityMixin implements RoleHolder {
    @Unique private final RoleState galdalix$state = new RoleState();

    @Override public RoleState galdalix$state() {
        return galdalix$state;
    }

    @Inject(method = "customServerAiStep", at = @At("TAIL"))
    private void galdalix$onMobTick(CallbackInfo ci) {
        // Runs after the villager's own server AI for this step, so the dispatcher sees that
        // step's results.
        RoleDispatcher.tick((Villager) (Object) this);
    }

    /**
     * RoleState decides which keys it writes and reads, so these two hooks must stay symmetric.
     */
    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void galdalix$writeNbt(CompoundTag nbt, CallbackInfo ci) {
        galdalix$state.writeNbt(nbt);
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void galdalix$readNbt(CompoundTag nbt, CallbackInfo ci) {
        galdalix$state.readNbt(nbt);
    }
}
