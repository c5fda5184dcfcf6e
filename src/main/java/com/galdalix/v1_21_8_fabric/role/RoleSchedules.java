package com.galdalix.v1_21_8_fabric.role;

import java.util.UUID;

import net.minecraft.class_1646;
import net.minecraft.class_4095;
import net.minecraft.class_4168;
import net.minecraft.class_4170;
import net.minecraft.class_4171;

/**
 * Brain schedules for the roles.
 *
 * Nocturnal roles get one of a few shifted nocturnal timetables; every other role uses
 * the vanilla villager schedule.
 */
public final class RoleSchedules {
    private RoleSchedules() {}

    /** The nocturnal variants, each shifted by 500 ticks; picked per villager by UUID hash. */
    public static final int VARIANTS = 3;
    /**
     * Built once; apply compares schedules by identity, so these exact instances must be reused.
     */
    private static final class_4170[] NOCTURNAL = new class_4170[VARIANTS];

    static {
        for (int v = 0; v < VARIANTS; ++v) {
            int shift = v * 500; // 500 ticks between variants
            // Variant 0 switches at 1500, 9500 and 10500; variant 2 switches at 2500, 10500 and
            // 11500.
            NOCTURNAL[v] = new class_4171(new class_4170())
                .method_19221(10, class_4168.field_18595)
                .method_19221(1500 + shift, class_4168.field_18597)
                .method_19221(9500 + shift, class_4168.field_18595)
                .method_19221(10500 + shift, class_4168.field_18596)
                .method_19220();
        }
    }

    /** Touch the class so the schedules are built before anything reaches for them. */
    public static void bind() {}

    /**
     * Put the villager on the right timetable for their role. Cheap to call every think:
     * the schedule is only set when it differs from the current one.
     */
    public static void apply(class_1646 villager, VillageRole role) {
        class_4095<class_1646> brain = villager.method_18868();
        class_4170 wanted = role.isNocturnal()
                ? (nocturnalFor(villager.method_5667())) : class_4170.field_18606;
        // Identity check, so the schedule is only reset when a different instance is wanted.
        if (brain.method_18894() != wanted) brain.method_18884(wanted);
    }

    private static class_4170 nocturnalFor(UUID uuid) {
        // Spread nocturnal villagers over the variants by UUID hash.
        return NOCTURNAL[Math.floorMod(uuid.hashCode(), VARIANTS)];
    }
}
