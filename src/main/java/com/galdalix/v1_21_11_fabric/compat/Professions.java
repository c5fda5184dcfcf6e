package com.galdalix.v1_21_11_fabric.compat;

import com.google.common.collect.ImmutableSet;
import com.galdalix.v1_21_11_fabric.ModContent;

import net.minecraft.class_2561;
import net.minecraft.class_3852;

/** Version-specific builders for the mod-added villager professions ({@link ModContent}). */
public final class Professions {

  private Professions() {}

  /** Builds the vanilla-style profession for a {@link ModContent.Profession}. */
  public static class_3852 profession(ModContent.Profession profession) {
    // The name key is built from profession.name(), so a translation must exist under that key;
    // both predicates accept only this profession's own poi key.
    return new class_3852(
        class_2561.method_43471("entity.minecraft.villager." + profession.name()),
        entry -> entry.method_40225(profession.poi()), // method_40225 matches a registry key
        entry -> entry.method_40225(profession.poi()),
        ImmutableSet.of(),
        ImmutableSet.of(),
        profession.workSound());
  }
}
