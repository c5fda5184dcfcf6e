package com.galdalix.v1_21_11_mojmap.village;

/**
 * The village's current focus. Earlier constants rank above later ones.
 */
public enum Priority {
    UNDER_ATTACK,
    REPAIR,
    LIGHT,
    DEVELOP,
    EXPLORE;

    /**
     * Earlier constants rank higher, so UNDER_ATTACK.atLeast(REPAIR) is true and
     * REPAIR.atLeast(UNDER_ATTACK) is false. Reordering the constants changes every comparison.
     */
    public boolean atLeast(Priority other) {
        return this.ordinal() <= other.ordinal();
    }
}
