package com.galdalix.v1_21_1_mojmap.role;

/** Exposes the {@link GolemState} attached to a golem. */
public interface GolemHolder {
    /**
     * The returned state is mutated in place and must persist across ticks.
     */
    GolemState galdalix$golemState();
}
