package com.galdalix.v1_21_8_fabric.village;

import com.galdalix.v1_21_8_fabric.compat.Compat;

import net.minecraft.class_1937;

/** The village's notion of the day, derived from the dimension's day time. */
public enum DayPhase {
    MORNING,   // 0–1999   sunrise ramping up
    DAY,       // 2000–10999 the working day
    DUSK,      // 11000–12999 sunset
    NIGHT;     // 13000–23999 dark out

    public static DayPhase of(class_1937 world) {
        // Java's % keeps the sign, so a negative day time stays negative and falls into MORNING;
        // 25000 folds to 1000, also MORNING.
        long t = Compat.dayTime(world) % 24000L;
        if (t < 2000L) return MORNING;
        if (t < 11000L) return DAY;
        if (t < 13000L) return DUSK;
        return NIGHT;
    }

    /** Full dark: only the night phase. */
    public boolean isDark() {
        return this == NIGHT;
    }

    /** Dusk and night both count as the night shift. */
    public boolean isNightShift() {
        return this == DUSK || this == NIGHT;
    }

    public boolean isDaylight() {
        return this == MORNING || this == DAY;
    }
}
