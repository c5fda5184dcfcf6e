package com.galdalix.v1_21_1_fabric.role;

import java.util.UUID;

import net.minecraft.class_1646;
import net.minecraft.class_4095;
import net.minecraft.class_4168;
import net.minecraft.class_4170;
import net.minecraft.class_4171;

/**
 * Brain schedules for role-holders. Nocturnal roles get one of several
 * custom schedules, staggered by 500 ticks and chosen by UUID; every other
 * role uses the vanilla default.
 */
public final class RoleSchedules {

    /** Number of staggered nocturnal schedules. */
    public static final int VARIANTS = 3;

    /**
     * One shared schedule per variant, indexed by variant.
     */
    private static final class_4170[] NOCTURNAL = new class_4170[VARIANTS];

    static {
        for (int v = 0; v < VARIANTS; v++) {
            // Offsets are 0, 500 and 1000. Variant 2 changes activity at 2500, 10500 and 11500;
            // the first entry at 10 is not shifted.
            int sun = v * 500;
            NOCTURNAL[v] = new class_4171(new class_4170())
                    .method_19221( 10,        class_4168.field_18595)
                    .method_19221(1_500 + sun, class_4168.field_18597)
                    .method_19221(9_500 + sun, class_4168.field_18595)
                    .method_19221(10_500 + sun, class_4168.field_18596)
                    .method_19220();
        }
    }

    private RoleSchedules() {}

    /** Touch the class so the presets above are built before any villager wakes. */
    public static void bind() {}

    /**
     * Switch {@code villager} to the right schedule for {@code role} if it
     * isn't on it already. Called every think-cycle from
     * {@link RoleDispatcher}.
     */
    public static void apply(class_1646 villager, VillageRole role) {
        class_4095<class_1646> brain = villager.method_18868();
        class_4170 wanted = role.isNocturnal()
                ? nocturnalFor(villager.method_5667())
                : class_4170.field_18606;
        // An identity comparison works because each villager always maps to the same array
        // instance, so the schedule is set only on a change.
        if (brain.method_18894() != wanted) {
            brain.method_18884(wanted);
        }
    }

    private static class_4170 nocturnalFor(UUID uuid) {
        // floorMod keeps the index in 0..2 for negative hash codes: -7 gives 2.
        return NOCTURNAL[Math.floorMod(uuid.hashCode(), VARIANTS)];
    }
}
