/*
 * Gives every Villager a RoleState and keeps it both active and persistent. The state is created
 * with the entity and exposed through RoleHolder. RoleDispatcher.tick runs at the end of each
 * server-side AI step. Saving and loading are delegated entirely to RoleState, after vanilla data
 * in both directions.
 */
package com.galdalix.v26_2.mixin;

import com.galdalix.v26_2.role.RoleDispatcher;
import com.galdalix.v26_2.role.RoleHolder;
import com.galdalix.v26_2.role.RoleState;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Owns all role state on {@link Villager}, persists it, and drives {@link RoleDispatcher#tick}
 *  from the server AI step. */
@Mixin(Villager.class)
public class VillagerEntityMixin implements RoleHolder {

    @Unique private final RoleState galdalix$state = new RoleState();

    @Override
    public RoleState galdalix$state() {
        return galdalix$state;
    }

    @Inject(method = "customServerAiStep", at = @At("TAIL"))
    private void galdalix$onMobTick(ServerLevel level, CallbackInfo ci) {
        // customServerAiStep runs only on the server, so role logic never ticks on the client. At
        // TAIL it follows vanilla villager AI within the same tick.
        RoleDispatcher.tick((Villager) (Object) this);
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void galdalix$writeNbt(ValueOutput nbt, CallbackInfo ci) {
        galdalix$state.writeNbt(nbt);
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void galdalix$readNbt(ValueInput nbt, CallbackInfo ci) {
        // The load side must read back the same keys that writeNbt stores, since RoleState handles
        // both directions.
        galdalix$state.readNbt(nbt);
    }
}
