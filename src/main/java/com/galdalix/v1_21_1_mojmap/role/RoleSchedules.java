package com.galdalix.v1_21_1_mojmap.role;

import java.util.UUID;

import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.entity.schedule.Schedule;
import net.minecraft.world.entity.schedule.ScheduleBuilder;

/**
 * Schedules for roles: nocturnal roles get one of VARIANTS night schedules, each shifted by
 * 500 ticks and picked per villager from its UUID; all other roles use the vanilla default.
 */
public final class RoleSchedules {
    private RoleSchedules() {}

    public static final int VARIANTS = 3;
    private static final Schedule[] NOCTURNAL = new Schedule[VARIANTS];

    // One nocturnal schedule per variant
    static {
        for (int variant = 0; variant < VARIANTS; variant++) {
            // Offsets 0, 500 and 1000 put REST at 1500, 2000 or 2500, IDLE at 9500, 10000 or
            // 10500, and WORK at 10500, 11000 or 11500.
            int offset = variant * 500;
            NOCTURNAL[variant] = new ScheduleBuilder(new Schedule())
                    .changeActivityAt(10, Activity.IDLE)
                    .changeActivityAt(1500 + offset, Activity.REST) // sleeps through the day
                    .changeActivityAt(9500 + offset, Activity.IDLE)
                    .changeActivityAt(10500 + offset, Activity.WORK)
                    .build();
        }
    }

    /**
     * Calling this early forces the static block to build all the variants.
     */
    public static void bind() {} // calling this loads the class and builds the schedules

    public static void apply(Villager villager, VillageRole role) {
        Brain<Villager> brain = villager.getBrain();
        // nocturnal roles get their own variant; only touch the brain when the schedule differs
        Schedule wanted = role.isNocturnal() ? nocturnalFor(villager.getUUID()) : Schedule.VILLAGER_DEFAULT;
        // This is an identity comparison. It works because the variants and the default are shared
        // instances.
        if (brain.getSchedule() != wanted) {
            brain.setSchedule(wanted);
        }
    }

    private static Schedule nocturnalFor(UUID uuid) {
        // floorMod keeps the index between 0 and VARIANTS − 1 even for negative hash codes.
        return NOCTURNAL[Math.floorMod(uuid.hashCode(), VARIANTS)];
    }
}
