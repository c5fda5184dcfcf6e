package com.galdalix.v1_21_8_mojmap.role;

/** Gives an IronGolem access to its per-golem {@link GolemState}. */
public interface GolemHolder {
    /**
     * The controller reads and writes the returned state on every tick, so this must return the
     * golem's own persistent instance.
     */
    GolemState galdalix$golemState();
}
