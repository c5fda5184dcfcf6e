package com.galdalix.v1_21_1_mojmap.role;

/** Duck interface: access to a villager's role state. */
public interface RoleHolder {
    /**
     * Role timers and targets persist in this object, so it must return the same state for a
     * villager every time. Villagers without it are skipped by the dispatcher.
     */
    RoleState galdalix$state();
}
