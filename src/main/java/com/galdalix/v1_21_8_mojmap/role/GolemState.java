package com.galdalix.v1_21_8_mojmap.role;

import com.galdalix.v1_21_8_mojmap.village.Village;

/** Per-golem state used by {@link GolemController}. */
public final class GolemState {

    /**
     * initialised gates the one-time random offset applied to nextThinkTick.
     */
    public boolean initialised;
    public long nextThinkTick;
    /**
     * Null with a future nextVillageTick means a cached miss rather than no lookup yet.
     */
    public Village village;
    public long nextVillageTick;
    /** Rate limit for the "walk home" nudge so a stuck path is not re-asked every think. */
    public long nextReturnTick;
    /** Null until the first controller tick assigns and applies one. */
    public GolemVariant variant;
    /** Rate limit for guardian escort pathing. */
    public long nextGuardTick;
}
