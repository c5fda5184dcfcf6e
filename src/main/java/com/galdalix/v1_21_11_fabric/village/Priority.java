package com.galdalix.v1_21_11_fabric.village;

/**
 * The village's current goal. Lower ordinal = more urgent; {@link #atLeast} leans on that.
 */
public enum Priority {
    UNDER_ATTACK,
    REPAIR,
    LIGHT,
    /** The default goal. */
    DEVELOP,
    EXPLORE;

    /**
     * Lower ordinal wins, so UNDER_ATTACK.atLeast(DEVELOP) is true; reordering the constants
     * changes every comparison.
     */
    public boolean atLeast(Priority other) {
        return ordinal() <= other.ordinal();
    }
}
