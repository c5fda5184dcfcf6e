package com.galdalix.v26_2.compat;

import com.google.common.collect.ImmutableSet;
import com.galdalix.v26_2.ModContent;
import com.galdalix.v26_2.ModTrades;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.npc.villager.VillagerProfession;

/**
 * Builds the {@code VillagerProfession} for a mod profession.
 */
public final class Professions {

    private Professions() {}

    /**
     * A profession bound to its own POI, with trade sets for levels 1 and 2
     * and the profession's work sound.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static VillagerProfession profession(ModContent.Profession profession) {
        // Raw map typing bridges the value type returned by ModTrades. Only levels 1 and 2 get
        // trades; higher levels have none.
        Int2ObjectOpenHashMap trades = new Int2ObjectOpenHashMap();
        for (int level = 1; level <= 2; level++) {
            ((Int2ObjectMap) trades).put(level, ModTrades.tradeSet(profession.name(), level));
        }
        // The same POI serves as both held and acquirable job site; no requested items and no
        // secondary POI blocks.
        return new VillagerProfession(
            Component.translatable("entity.minecraft.villager." + profession.name()),
            stored -> stored.is(profession.poi()),
            stored -> stored.is(profession.poi()),
            ImmutableSet.of(),
            ImmutableSet.of(),
            profession.workSound(),
            (Int2ObjectMap) trades);
    }
}
