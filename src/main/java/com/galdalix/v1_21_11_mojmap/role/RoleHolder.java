package com.galdalix.v1_21_11_mojmap.role;

/**
 * Gives access to the {@link RoleState} attached to a
 * {@link net.minecraft.world.entity.npc.villager.Villager}.
 */
public interface RoleHolder {

    /**
     * Must return the same object on every call, since all timers and targets live in it.
     */
    RoleState galdalix$state();
}
