package com.galdalix.v1_21_1_mojmap.village;

import com.galdalix.v1_21_1_mojmap.compat.Compat;

import net.minecraft.world.level.Level;

/** The four day-cycle phases villagers plan around, read from the world's day time. */
public enum DayPhase {
    MORNING, DAY, DUSK, NIGHT;

    public static DayPhase of(Level world) {
        // The remainder is the tick within the current day, so day time 26500 reads as 2500, which
        // is DAY.
        long t = Compat.dayTime(world) % 24000L;
        if (t < 2000L) return MORNING;   // wake
        if (t < 11000L) return DAY;      // work
        if (t < 13000L) return DUSK;     // wrap up, head home
        return NIGHT;                    // indoors, sleep shift
    }

    public boolean isDark() {
        return this == NIGHT;
    }

    /** Whether villagers should shift to the night watch. */
    public boolean isNightShift() {
        // DUSK already starts the night shift, although only NIGHT counts as dark.
        return this == DUSK || this == NIGHT;
    }

    public boolean isDaylight() {
        return this == MORNING || this == DAY;
    }
}
