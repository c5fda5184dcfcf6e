package com.galdalix.v26_2.role;

import com.galdalix.v26_2.GaldaLix;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.attribute.AttributeTypes;
import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.schedule.Activity;

/**
 * Activity schedules for the roles. Nocturnal roles use one of several registered
 * {@code nocturnal_activity_N} environment attributes, chosen by the villager's UUID hash;
 * all other roles use the built-in villager activity attribute.
 */
public final class RoleSchedules {

    private RoleSchedules() {}

    /** How many nocturnal schedule variants exist. */
    public static final int VARIANTS = 3;

    /** Registered nocturnal attributes, filled by {@link #bind}. */
    @SuppressWarnings("unchecked")
    private static final EnvironmentAttribute<Activity>[] NOCTURNAL =
            new EnvironmentAttribute[VARIANTS];

    /** The registry id of nocturnal variant {@code index}. */
    public static Identifier attributeId(int index) {
        // Valid indices are 0 to VARIANTS - 1, matching the lookups in bind.
        return GaldaLix.id("gameplay/nocturnal_activity_" + index);
    }

    /** Builds a non-positional activity attribute defaulting to {@code IDLE}. */
    public static EnvironmentAttribute<Activity> newAttribute() {
        // notPositional makes the value the same everywhere in a level.
        return new EnvironmentAttribute.Builder<>(AttributeTypes.ACTIVITY)
                .defaultValue(Activity.IDLE)
                .notPositional()
                .build();
    }

    /** Looks up and caches the registered nocturnal attributes. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void bind() {
        for (int i = 0; i < VARIANTS; i++) {
            // The ids must already be registered. Until bind runs, entries are null.
            NOCTURNAL[i] = (EnvironmentAttribute) BuiltInRegistries.ENVIRONMENT_ATTRIBUTE
                    .getValue(attributeId(i));
        }
    }

    /** Point the villager's schedule at their nocturnal variant, or at the built-in villager
     *  activity if the role isn't nocturnal. */
    public static void apply(Villager villager, VillageRole role) {
        Brain<Villager> brain = villager.getBrain();
        EnvironmentAttribute<Activity> wanted = role.isNocturnal()
                ? nocturnalFor(villager.getUUID())
                : EnvironmentAttributes.VILLAGER_ACTIVITY;
        // Applied on every think, so a profession change takes effect at the next think.
        brain.setSchedule(wanted);
    }

    /** Picks a nocturnal variant by the villager's UUID hash. */
    private static EnvironmentAttribute<Activity> nocturnalFor(UUID villagerId) {
        // floorMod keeps negative hashes in range 0 to 2. For example, hash -7 gives 2. The same
        // UUID always gets the same variant.
        return NOCTURNAL[Math.floorMod(villagerId.hashCode(), VARIANTS)];
    }
}
