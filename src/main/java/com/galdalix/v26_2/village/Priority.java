package com.galdalix.v26_2.village;

/**
 * What the village needs most right now.
 *
 * <p>Ordered by urgency: lower ordinal means more urgent, so comparisons read naturally.
 */
public enum Priority {
    UNDER_ATTACK,
    REPAIR,
    LIGHT,
    DEVELOP,
    EXPLORE;

    public boolean atLeast(Priority other) {
        // A lower ordinal is more urgent, so UNDER_ATTACK.atLeast(x) holds for every x.
        return ordinal() <= other.ordinal();
    }
}
