package com.galdalix.v1_21_11_mojmap.role;

import com.galdalix.v1_21_11_mojmap.GaldaLix;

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
 * Gives the nocturnal roles a night schedule.
 *
 * <p>Nocturnal villagers follow one of several registered activity attributes, chosen by
 * UUID; all other roles follow the vanilla villager activity.</p>
 */
public final class RoleSchedules {

    /** Number of nocturnal schedule variants. */
    public static final int VARIANTS = 3;

    /**
     * Filled by bind(). Before that, every entry is null.
     */
    @SuppressWarnings("unchecked")
    private static final EnvironmentAttribute<Activity>[] NOCTURNAL = new EnvironmentAttribute[VARIANTS];

    private RoleSchedules() {
    }

    public static Identifier attributeId(int variant) {
        return GaldaLix.id("gameplay/nocturnal_activity_" + variant);
    }

    /**
     * A fresh activity attribute, defaulting to idle, for registering one variant.
     */
    public static EnvironmentAttribute<Activity> newAttribute() {
        // notPositional: the value does not depend on where it is read.
        return new EnvironmentAttribute.Builder<>(AttributeTypes.ACTIVITY)
                .defaultValue(Activity.IDLE)
                .notPositional()
                .build();
    }

    /**
     * Looks up the registered nocturnal attributes by id.
     */
    @SuppressWarnings("unchecked")
    public static void bind() {
        for (int i = 0; i < VARIANTS; i++) {
            // An id that is not registered leaves that entry null.
            NOCTURNAL[i] = (EnvironmentAttribute) BuiltInRegistries.ENVIRONMENT_ATTRIBUTE.getValue(attributeId(i));
        }
    }

    /**
     * Sets the villager's schedule: a nocturnal variant for night roles, the vanilla villager
     * activity otherwise.
     */
    public static void apply(Villager villager, VillageRole role) {
        Brain<Villager> brain = villager.getBrain();
        EnvironmentAttribute<Activity> wanted = role.isNocturnal()
                ? nocturnalFor(villager.getUUID())
                : EnvironmentAttributes.VILLAGER_ACTIVITY;
        // Reapplied on every think, so a change of role takes effect on the next think.
        brain.setSchedule(wanted);
    }

    private static EnvironmentAttribute<Activity> nocturnalFor(UUID uuid) {
        // floorMod keeps the index in 0 to 2 for negative hashes, e.g. −7 gives 2.
        return NOCTURNAL[Math.floorMod(uuid.hashCode(), VARIANTS)];
    }
}
