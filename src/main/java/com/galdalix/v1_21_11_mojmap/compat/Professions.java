/*
 * Builds a villager profession from a mod profession entry: its name is translated under the
 * villager key plus the entry's name. Both job-site predicates match only the entry's point of
 * interest, its two item sets are empty, and it uses the entry's work sound.
 */
package com.galdalix.v1_21_11_mojmap.compat;

import com.google.common.collect.ImmutableSet;
import com.galdalix.v1_21_11_mojmap.ModContent;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.npc.villager.VillagerProfession;

/**
 * Builds the mod's {@link VillagerProfession} objects.
 */
public final class Professions {

    private Professions() {}

    public static VillagerProfession profession(ModContent.Profession profession) {
        return new VillagerProfession(Component.translatable(
                "entity.minecraft.villager." + profession.name()),
                entry -> entry.is(profession.poi()),
                entry -> entry.is(profession.poi()),
                ImmutableSet.of(), ImmutableSet.of(), profession.workSound());
    }

}
