/*
 * Turns a mod profession description into a game VillagerProfession whose two work-station tests
 * both accept only its point of interest, with no requested items or secondary blocks.
 */
package com.galdalix.v1_21_8_mojmap.compat;

import com.google.common.collect.ImmutableSet;
import com.galdalix.v1_21_8_mojmap.ModContent;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.npc.VillagerProfession;

/**
 * Builds this version's representation of a mod villager profession.
 */
public final class Professions {
    private Professions() {
    }

    public static VillagerProfession profession(ModContent.Profession profession) {
        // The display name is a translation key built from the name; for a name "x" it is
        // entity.minecraft.villager.x.
        return new VillagerProfession(
                Component.translatable("entity.minecraft.villager." + profession.name()),
                entry -> entry.is(profession.poi()),
                entry -> entry.is(profession.poi()),
                ImmutableSet.of(),
                ImmutableSet.of(),
                profession.workSound());
    }
}
