package com.galdalix.village;

/**
 * The mayor's standing order to the village.
 */
public enum Priority {
    /**
     * Declaration order is the ranking: earlier constants outrank later ones.
     */
    UNDER_ATTACK,
    REPAIR,
    LIGHT,
    DEVELOP,
    EXPLORE;

    /** True when this order outranks (or ties) {@code other}. */
    public boolean atLeast(Priority other) {
        return this.ordinal() <= other.ordinal();
    }
}
