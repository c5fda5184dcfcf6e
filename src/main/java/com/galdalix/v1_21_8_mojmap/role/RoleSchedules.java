package com.galdalix.v1_21_8_mojmap.role;

import java.util.UUID;

import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.entity.schedule.Schedule;
import net.minecraft.world.entity.schedule.ScheduleBuilder;

/**
 * Daily schedules for the roles. Nocturnal roles rest during the day and work from late afternoon
 * through the night; their shifts come in a few staggered variants so they do not all switch
 * activity on the same tick.
 */
public final class RoleSchedules {
    /** Number of nocturnal shift variants. */
    public static final int VARIANTS = 3;
    private static final Schedule[] NOCTURNAL = new Schedule[VARIANTS];

    static {
        for (int v = 0; v < VARIANTS; v++) {
            // Shift changes are staggered by 0/500/1000 ticks across the variants.
            int off = v * 500;
            // Variant 0 rests at tick 1500, idles at 9500 and works from 10500. Variant 2 does the
            // same at 2500, 10500 and 11500. Work runs until tick 10 of the next day.
            NOCTURNAL[v] = new ScheduleBuilder(new Schedule())
                    .changeActivityAt(10, Activity.IDLE)
                    .changeActivityAt(1500 + off, Activity.REST)
                    .changeActivityAt(9500 + off, Activity.IDLE)
                    .changeActivityAt(10500 + off, Activity.WORK)
                    .build();
        }
    }

    private RoleSchedules() {}

    /** Does nothing itself; calling it loads the class, which builds the schedules. */
    public static void bind() {}

    /** Point the villager at the schedule its role wants, if it is not already set. */
    public static void apply(Villager self, VillageRole role) {
        Brain<Villager> brain = self.getBrain();
        Schedule want = role.isNocturnal() ? nocturnalFor(self.getUUID()) : Schedule.VILLAGER_DEFAULT;
        // Identity comparison works because the schedule instances are shared constants, so
        // setSchedule runs only when the role's schedule changes.
        if (brain.getSchedule() != want) brain.setSchedule(want);
    }

    /**
     * The shift variant for a villager, by stable hash — the same variant every time, so a villager
     * keeps one shift rather than drifting between them.
     */
    private static Schedule nocturnalFor(UUID id) {
        // floorMod keeps a negative hash code in the range 0 to 2.
        return NOCTURNAL[Math.floorMod(id.hashCode(), VARIANTS)];
    }
}
