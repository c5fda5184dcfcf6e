package com.galdalix.role;

import com.galdalix.GaldaLix;

import java.util.UUID;

import net.minecraft.class_12193;
import net.minecraft.class_12197;
import net.minecraft.class_12206;
import net.minecraft.class_1646;
import net.minecraft.class_2960;
import net.minecraft.class_4095;
import net.minecraft.class_4168;
import net.minecraft.class_7923;

/**
 * The night workers' schedules, registered as schedule attributes in {@link #VARIANTS} variants.
 * Nocturnal roles get one of these variants; every other role keeps the default schedule.
 */
public final class RoleSchedules {

    /** Number of nocturnal schedule variants. */
    public static final int VARIANTS = 3;

    /** "gameplay/nocturnal_activity_N". */
    public static class_2960 attributeId(final int variant) {
        // Variant numbers start at 0, matching the indices bind() looks up.
        return GaldaLix.id("gameplay/nocturnal_activity_" + variant);
    }

    /** A fresh schedule attribute for registration. */
    public static class_12197<class_4168> newAttribute() {
        return new class_12197.class_12198<>(class_12193.field_64320).method_75657(class_4168.field_18595)
                .method_75658().method_75660();
    }

    /** The registered variants, looked up by {@link #bind()}. */
    @SuppressWarnings("unchecked")
    private static final class_12197<class_4168>[] NOCTURNAL =
            new class_12197[VARIANTS];

    private RoleSchedules() {}

    @SuppressWarnings("unchecked")
    public static void bind() {
        for (int i = 0; i < NOCTURNAL.length; i++) {
            // This must run after all variants are registered under attributeId(0..VARIANTS-1).
            // Until it runs, every entry is null, and apply would pass null for nocturnal roles.
            NOCTURNAL[i] = (class_12197<class_4168>) class_7923.field_63925.method_63535(attributeId(i));
        }
    }

    /** Nocturnal roles get a night variant, everyone else the default schedule. */
    public static void apply(final class_1646 villager, final VillageRole role) {
        final class_4095<class_1646> brain = villager.method_18868();
        final class_12197<class_4168> wanted = role.isNocturnal()
                ? nocturnalFor(villager.method_5667())
                : class_12206.field_64337;
        brain.method_18884(wanted);
    }

    /** Deterministic per villager, spread across the variants by UUID hash. */
    private static class_12197<class_4168> nocturnalFor(final UUID uuid) {
        // floorMod keeps the index in 0..VARIANTS-1 even when hashCode is negative, where % would
        // give a negative index. For example, a hash of -7 gives 2. The same UUID always maps to
        // the same variant.
        return NOCTURNAL[Math.floorMod(uuid.hashCode(), VARIANTS)];
    }
}
