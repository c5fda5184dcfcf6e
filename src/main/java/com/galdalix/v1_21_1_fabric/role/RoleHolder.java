package com.galdalix.v1_21_1_fabric.role;

/**
 * Gives controllers access to the per-villager {@link RoleState}.
 */
public interface RoleHolder {
    /**
     * The dispatcher keeps timers and the initialised flag here, so each call must return the same
     * object for the villager.
     */
    RoleState galdalix$state();
}
