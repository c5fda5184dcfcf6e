package com.galdalix.v1_21_11_mojmap.village;

import com.galdalix.v1_21_11_mojmap.compat.Compat;

import net.minecraft.world.level.Level;

/** A coarse read of the time of day (24 000 tick cycle). */
public enum DayPhase {
    /** Ticks 0–2 000 of the day. */
    MORNING,
    /** Ticks 2 000–11 000 of the day. */
    DAY,
    /** Ticks 11 000–13 000 of the day. */
    DUSK,
    /** Ticks 13 000–24 000 of the day. */
    NIGHT;

    public static DayPhase of(Level world) {
        // Reduces the running day time to its place in one 24 000 tick day; for example 50 500
        // gives 2 500, which is DAY.
        long t = Compat.dayTime(world) % 24_000L;
        if (t < 2_000L)  return MORNING;
        if (t < 11_000L) return DAY;
        if (t < 13_000L) return DUSK;
        return NIGHT;
    }

    /** True at night. */
    public boolean isDark() {
        return this == NIGHT;
    }

    /** True at dusk and at night. */
    public boolean isNightShift() {
        return this == DUSK || this == NIGHT;
    }

    /**
     * The exact complement of isNightShift.
     */
    public boolean isDaylight() {
        return this == MORNING || this == DAY;
    }
}
