package com.galdalix.v1_21_1_mojmap.compat;

import com.google.common.collect.ImmutableSet;
import com.galdalix.v1_21_1_mojmap.ModContent;

import net.minecraft.world.entity.npc.VillagerProfession;

/**
 * Builds a {@link VillagerProfession} from our {@link ModContent.Profession} metadata; both POI
 * predicates match the profession's own POI.
 */
public final class Professions {

    private Professions() {}

    public static VillagerProfession profession(ModContent.Profession profession) {
        // Both predicates match only the profession's own POI, so it can claim and keep only that
        // job site. It has no requested items and no secondary POI blocks.
        return new VillagerProfession(profession.name(),
                entry -> entry.is(profession.poi()),
                entry -> entry.is(profession.poi()),
                ImmutableSet.of(),
                ImmutableSet.of(),
                profession.workSound());
    }
}
