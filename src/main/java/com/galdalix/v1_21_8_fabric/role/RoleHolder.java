package com.galdalix.v1_21_8_fabric.role;

/** Gives the dispatcher access to a villager's role state. */
public interface RoleHolder {
    /**
     * Per-villager state the controllers read and write; the dispatcher skips any villager that
     * does not implement this interface.
     */
    RoleState galdalix$state();
}
