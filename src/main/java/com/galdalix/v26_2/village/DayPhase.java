package com.galdalix.v26_2.village;

import com.galdalix.v26_2.compat.Compat;

import net.minecraft.world.level.Level;

/**
 * The phase of the day, shared by every act that needs to know what time it is.
 *
 * <p>Derived from the day time modulo one full day: morning until 2000, day until 11000, dusk
 * until 13000, night for the rest.
 */
public enum DayPhase {
    MORNING,
    DAY,
    DUSK,
    NIGHT;

    public static DayPhase of(Level world) {
        // The modulo drops whole days, so only the time within the current day counts; for
        // example, day time 50500 gives 2500, which is DAY.
        long t = Compat.dayTime(world) % 24000L;
        if (t < 2000L) return MORNING;
        if (t < 11000L) return DAY;
        if (t < 13000L) return DUSK;
        return NIGHT;
    }

    /**
     * Only NIGHT counts as dark; dusk belongs to the night shift but still counts as neither dark
     * nor daylight.
     */
    public boolean isDark() {
        return this == NIGHT;
    }

    /** Dusk or night. */
    public boolean isNightShift() {
        return this == DUSK || this == NIGHT;
    }

    public boolean isDaylight() {
        return this == MORNING || this == DAY;
    }
}
