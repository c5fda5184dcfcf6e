package com.galdalix.v1_21_11_fabric.village;

import com.galdalix.v1_21_11_fabric.compat.Compat;

import net.minecraft.class_1937;

/**
 * The villagers' internal clock, mirroring the vanilla day cycle. {@link #DUSK} and
 * {@link #NIGHT} are the dark half.
 */
public enum DayPhase {
    MORNING, DAY, DUSK, NIGHT;

    public static DayPhase of(class_1937 world) {
        // Reduces the running time to one day's position, e.g. 50000 % 24000 = 2000, which falls
        // in DAY because MORNING ends below 2000.
        long t = Compat.dayTime(world) % 24000L;
        if (t < 2000L)  return MORNING;
        if (t < 11000L) return DAY;
        if (t < 13000L) return DUSK;
        return NIGHT;
    }

    /**
     * Only NIGHT counts as dark; DUSK belongs to the night shift but not here.
     */
    public boolean isDark() {
        return this == NIGHT;
    }

    /** True during dusk and night. */
    public boolean isNightShift() {
        return this == DUSK || this == NIGHT;
    }

    public boolean isDaylight() {
        return this == MORNING || this == DAY;
    }
}
