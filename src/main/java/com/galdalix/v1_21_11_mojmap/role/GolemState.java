/*
 * Mutable per-golem data for GolemController: the think, guard, return and village schedules, the
 * cached village and the chosen variant.
 */
package com.galdalix.v1_21_11_mojmap.role;

import com.galdalix.v1_21_11_mojmap.village.Village;

public final class GolemState {
    public boolean initialised;
    public long nextThinkTick;
    public Village village;
    public long nextVillageTick;
    public long nextReturnTick;
    public GolemVariant variant;
    public long nextGuardTick;
}
