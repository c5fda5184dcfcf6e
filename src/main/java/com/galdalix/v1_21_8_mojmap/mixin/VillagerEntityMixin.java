/*
 * Role state is written after vanilla's own save data and read after vanilla's load, and
 * RoleDispatcher runs once per server AI step.
 */
package com.galdalix.v1_21_8_mojmap.mixin;

import com.galdalix.v1_21_8_mojmap.role.RoleDispatcher;
import com.galdalix.v1_21_8_mojmap.role.RoleHolder;
import com.galdalix.v1_21_8_mojmap.role.RoleState;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Grafts {@link RoleState} onto every villager and hooks state persistence and the
 * end of each server AI step into {@link RoleDispatcher}.
 */
@Mixin(Villager.class)
public class VillagerEntityMixin implements RoleHolder {
    /**
     * Created with each villager and never replaced, so RoleDispatcher and the save hooks all
     * reach the same object through RoleHolder.
     */
    @Unique
    private final RoleState galdalix$state = new RoleState();

    @Override
    public RoleState galdalix$state() {
        return galdalix$state;
    }

    /**
     * customServerAiStep takes a ServerLevel and runs only on the server, so RoleDispatcher.tick
     * sees no client villagers; TAIL places it after vanilla's own AI for that step.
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
     * Running at TAIL means vanilla's fields are already loaded when RoleState reads its own data.
     */
    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void galdalix$readNbt(ValueInput nbt, CallbackInfo ci) {
        galdalix$state.readNbt(nbt);
    }
}
