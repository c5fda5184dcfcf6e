package com.galdalix.v1_21_8_fabric.village;

/**
 * What a village is working on, most urgent first.
 */
public enum Priority {
    UNDER_ATTACK,
    REPAIR,
    LIGHT,
    DEVELOP,
    EXPLORE;

    /** {@code true} when this priority is at least as urgent as {@code other}. */
    public boolean atLeast(Priority other) {
        // A lower ordinal means more urgent, so reordering the constants changes every atLeast
        // answer.
        return ordinal() <= other.ordinal();
    }
}
