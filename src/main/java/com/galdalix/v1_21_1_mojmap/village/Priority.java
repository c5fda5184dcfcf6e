package com.galdalix.v1_21_1_mojmap.village;

/**
 * The village's current agenda, ordered from most to least urgent.
 */
public enum Priority {
    /** Under attack. */
    UNDER_ATTACK,
    /** Repair needed. */
    REPAIR,
    /** Dark: light the village. */
    LIGHT,
    /** Wants something built. */
    DEVELOP,
    /** Frontier work around the village. */
    EXPLORE;

    /** Whether this agenda is at least as urgent as {@code other}. */
    public boolean atLeast(Priority other) {
        // This relies on declaration order: a lower ordinal is more urgent. Reordering the
        // constants changes every comparison, and a value is always at least itself.
        return this.ordinal() <= other.ordinal();
    }
}
