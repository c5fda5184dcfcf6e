package com.galdalix.v1_21_1_fabric.village;

/** The Mayor's standing order — ordered by precedence (UNDER_ATTACK first). */
public enum Priority {
    UNDER_ATTACK,
    REPAIR,
    LIGHT,
    DEVELOP,
    EXPLORE;

    /**
     * A lower ordinal means higher precedence, so UNDER_ATTACK.atLeast(x) is true for every x.
     * Reordering the constants changes every comparison.
     */
    public boolean atLeast(Priority other) {
        return this.ordinal() <= other.ordinal();
    }
}
