package com.galdalix.v1_21_8_fabric.compat;

import com.google.common.collect.ImmutableSet;
import com.galdalix.v1_21_8_fabric.ModContent;

import net.minecraft.class_2561;
import net.minecraft.class_3852;

/**
 * Builds a villager profession ({@link class_3852}) from a
 * {@link ModContent.Profession} spec: the spec's name gives the translation key,
 * its {@code poi} is used for both the held and the acquirable work site, and its
 * work sound is passed through.
 */
public final class Professions {
    private Professions() {
    }

    /**
     * Held and acquirable work sites test the same spec poi, so a villager only claims and keeps
     * that one site; both sets stay empty.
     */
    public static class_3852 profession(final ModContent.Profession spec) {
        return new class_3852(
            class_2561.method_43471("entity.minecraft.villager." + spec.name()),
            heldPoi -> heldPoi.method_40225(spec.poi()),
            acquirablePoi -> acquirablePoi.method_40225(spec.poi()),
            ImmutableSet.of(),
            ImmutableSet.of(),
            spec.workSound()
        );
    }
}
