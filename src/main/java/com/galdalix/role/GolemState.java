/*
 * Mutable per-golem data for GolemController: cached village, chosen variant and the tick at which
 * each periodic action may next run.
 */
package com.galdalix.role;

import com.galdalix.village.Village;

public final class GolemState {
    public boolean initialised;
    public long nextThinkTick;
    public Village village;
    public long nextVillageTick;
    public long nextReturnTick;
    public GolemVariant variant;
    public long nextGuardTick;
}
