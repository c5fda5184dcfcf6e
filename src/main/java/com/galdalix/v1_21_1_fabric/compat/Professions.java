package com.galdalix.v1_21_1_fabric.compat;

import com.google.common.collect.ImmutableSet;
import com.galdalix.v1_21_1_fabric.ModContent;

import net.minecraft.class_3852;

/**
 * Builds villager professions for the mod's own professions; both job-site predicates match the
 * profession's point of interest.
 */
public final class Professions {
    private Professions() {}

    public static class_3852 profession(ModContent.Profession profession) {
        // The name and work sound come straight from the mod's profession; the two empty sets give
        // it no gatherable items and no secondary job-site blocks.
        return new class_3852(
                profession.name(),
                entry -> entry.method_40225(profession.poi()),
                entry -> entry.method_40225(profession.poi()),
                ImmutableSet.of(),
                ImmutableSet.of(),
                profession.workSound());
    }
}
