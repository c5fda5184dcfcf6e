package com.galdalix.v26_2.role;

import com.galdalix.v26_2.village.Village;

/**
 * Per-golem runtime state.
 */
public final class GolemState {

    /**
     * First server tick has been consumed; the phase offset has been picked.
     */
    public boolean initialised;

    /**
     * Earliest {@code gameTime} at which this golem may re-evaluate its surroundings.
     */
    public long nextThinkTick;

    /**
     * Resolved village, cached against {@link #nextVillageTick}. May be null.
     */
    public Village village;
    /**
     * Game time after which the village is resolved again. It also delays retries while village is
     * null.
     */
    public long nextVillageTick;

    /**
     * Earliest {@code gameTime} at which a walk home may be (re)issued.
     */
    public long nextReturnTick;

    /**
     * This golem's variant, rolled when it is first ticked without one.
     */
    public GolemVariant variant;

    /**
     * Earliest {@code gameTime} at which the {@link GolemVariant#GUARDIAN} may re-route to a villager.
     */
    public long nextGuardTick;
}
