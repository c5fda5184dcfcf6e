/*
 * Maps a level's time into one of four phases by taking it modulo 24000 and checking fixed bounds
 * in order, then groups those phases into dark, night-shift and daylight sets.
 */
package com.galdalix.village;

import net.minecraft.class_1937;

/** The shared day/night cycle every villager works to. */
public enum DayPhase {
    MORNING, DAY, DUSK, NIGHT;

    public static DayPhase of(class_1937 level) {
        // For example, 26500 % 24000 gives 2500, which is not below 2000 but is below 11000, so
        // the phase is DAY.
        long tod = level.method_8532() % 24000L;
        if (tod < 2000L) return MORNING;
        if (tod < 11000L) return DAY;
        if (tod < 13000L) return DUSK;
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
