package com.galdalix.v1_21_1_fabric.village;

import com.galdalix.v1_21_1_fabric.compat.Compat;

import net.minecraft.class_1937;

/**
 * Four-phase day cycle, derived from the world's day time.
 */
public enum DayPhase {
    /** Dawn. */
    MORNING,
    /** The working day. */
    DAY,
    /** Dusk. */
    DUSK,
    /** Night. */
    NIGHT;

    public static DayPhase of(class_1937 world) {
        // The modulo folds any day count into one 24000-tick day, e.g. 50500 gives 2500, which is
        // DAY. A negative time leaves a negative remainder, which falls into MORNING.
        long t = Compat.dayTime(world) % 24000L;
        if (t < 2000L) return MORNING;
        if (t < 11000L) return DAY;
        if (t < 13000L) return DUSK;
        return NIGHT;
    }

    public boolean isDark() {
        return this == NIGHT;
    }

    public boolean isNightShift() {
        return this == DUSK || this == NIGHT;
    }

    public boolean isDaylight() {
        return this == MORNING || this == DAY;
    }
}
