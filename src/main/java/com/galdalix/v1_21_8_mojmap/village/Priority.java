package com.galdalix.v1_21_8_mojmap.village;

/**
 * Wichtigkeitsklasse eines Dorfes, von der dringendsten zur am wenigsten dringenden.
 */
public enum Priority {
    UNDER_ATTACK,
    REPAIR,
    LIGHT,
    DEVELOP,
    EXPLORE;

    /** Diese Priorität ist mindestens so dringend wie {@code other}. */
    public boolean atLeast(Priority other) {
        // A lower ordinal means more urgent, so reordering the constants changes every comparison.
        return this.ordinal() <= other.ordinal();
    }
}
