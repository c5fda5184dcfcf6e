package com.galdalix.role;

/**
 * Gives access to the role state carried by a villager.
 */
public interface RoleHolder {
    /**
     * Implemented by villagers that carry a role. RoleDispatcher skips any villager without it.
     */
    RoleState galdalix$state();
}
