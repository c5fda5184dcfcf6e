package com.galdalix.v26_2.role;

/** Implemented by villagers that can hold a role, to attach {@link RoleState}. */
public interface RoleHolder {
    /**
     * The state is per villager. RoleDispatcher skips villagers that don't implement this.
     */
    RoleState galdalix$state();
}
