package com.galdalix.v1_21_8_mojmap.role;

/** Duck interface added to {@code Villager} by the mixin; state lives on the entity. */
public interface RoleHolder {
    /**
     * Per-villager role state; the dispatcher reads and writes its timers on every tick.
     */
    RoleState galdalix$state();
}
