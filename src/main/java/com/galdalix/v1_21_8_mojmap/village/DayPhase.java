package com.galdalix.v1_21_8_mojmap.village;

import com.galdalix.v1_21_8_mojmap.compat.Compat;

import net.minecraft.world.level.Level;

/**
 * Tagesabschnitte, bestimmt aus der Tageszeit der Welt (modulo 24000).
 */
public enum DayPhase {
    /** 0–1999. */
    MORNING,
    /** 2000–10999. */
    DAY,
    /** 11000–12999. */
    DUSK,
    /** 13000–23999. */
    NIGHT;

    public static DayPhase of(Level world) {
        // Folds the running day time into one day, e.g. 27500 % 24000 = 3500, which is DAY.
        long t = Compat.dayTime(world) % 24000;
        // The checks only work in this order, since each assumes the ones above failed.
        if (t < 2000) return MORNING;
        if (t < 11000) return DAY;
        if (t < 13000) return DUSK;
        return NIGHT;
    }

    /** Nur die Nacht. */
    public boolean isDark() { return this == NIGHT; }

    /** Abenddämmerung und Nacht. */
    public boolean isNightShift() { return this == DUSK || this == NIGHT; }

    /** Morgen und Tag. */
    public boolean isDaylight() { return this == MORNING || this == DAY; }
}
