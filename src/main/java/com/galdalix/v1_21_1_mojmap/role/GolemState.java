package com.galdalix.v1_21_1_mojmap.role;

import com.galdalix.v1_21_1_mojmap.village.Village;

/** Per-golem runtime state for the passive guardian controller. */
public final class GolemState {
    /**
     * Gates the one-time random offset of the first think.
     */
    public boolean initialised;
    public long nextThinkTick;
    public Village village;
    /**
     * Also delays retries after a failed village resolve.
     */
    public long nextVillageTick;
    public long nextReturnTick;

    /** Rolled on the first tick and applied to the golem's attributes. */
    public GolemVariant variant;
    /** Next tick at which the guardian escort re-scans. */
    public long nextGuardTick;
}
