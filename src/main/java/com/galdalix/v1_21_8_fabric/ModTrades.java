/*
 * Keeps every trade as one row of a flat table, and register() regroups the rows by profession
 * name and level into arrays of offer factories stored in class_3853.field_17067 under each
 * profession's key. Professions come from ModContentIds.PROFESSION_NAMES and levels run from 1 to
 * MAX_LEVEL, so a row with another name or a higher level is never registered, and a profession or
 * level with no rows gets no entry.
 */
package com.galdalix.v1_21_8_fabric;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1914;
import net.minecraft.class_3853;
import net.minecraft.class_9306;

/**
 * Trade offers of the mod's professions, grouped by profession and level.
 */
public final class ModTrades {
    private ModTrades() {}

    /** The highest trade tier a working villager sells. */
    public static final int MAX_LEVEL = 2;

    /**
     * wants and wantCount describe what the villager takes, gives and giveCount what it hands
     * over; maxUses and xp pass straight into the offer.
     */
    private record Deal(String profession, int level, class_1792 wants, int wantCount,
                        class_1792 gives, int giveCount, int maxUses, int xp) {}

    /** Shorthand for one table entry: {@code t(profession, level, in, inCount, out, outCount, uses, xp)}. */
    private static Deal t(String profession, int level, class_1792 wants, int wantCount,
                          class_1792 gives, int giveCount, int maxUses, int xp) {
        return new Deal(profession, level, wants, wantCount, gives, giveCount, maxUses, xp);
    }

    /**
     * Rows keep their table order inside each level's array; for builder, level 1 gets the two
     * level-1 rows and level 2 the two level-2 rows, giving a map of {1: two offers, 2: two
     * offers}.
     */
    private static final List<Deal> DEALS = List.of(
            t("breeder", 1, class_1802.field_8687, 1, class_1802.field_8803, 6, 12, 2),
            t("breeder", 1, class_1802.field_8861, 20, class_1802.field_8687, 1, 12, 2),
            t("breeder", 2, class_1802.field_8687, 2, class_1802.field_8745, 2, 10, 2),
            t("builder", 1, class_1802.field_20412, 20, class_1802.field_8687, 1, 12, 2),
            t("builder", 1, class_1802.field_8583, 8, class_1802.field_8687, 1, 12, 2),
            t("builder", 2, class_1802.field_8687, 1, class_1802.field_16482, 6, 10, 2),
            t("builder", 2, class_1802.field_8687, 1, class_1802.field_20395, 8, 10, 2),
            t("doctor", 1, class_1802.field_8687, 4, class_1802.field_8597, 1, 8, 2),
            t("doctor", 1, class_1802.field_8071, 6, class_1802.field_8687, 1, 12, 2),
            t("doctor", 2, class_1802.field_8687, 12, class_1802.field_8463, 1, 4, 2),
            t("explorer", 1, class_1802.field_8687, 3, class_1802.field_8895, 1, 8, 2),
            t("explorer", 1, class_1802.field_8600, 32, class_1802.field_8687, 1, 12, 2),
            t("explorer", 2, class_1802.field_8687, 6, class_1802.field_8251, 1, 6, 2),
            t("mayor", 1, class_1802.field_8687, 24, class_1802.field_16315, 1, 4, 2),
            t("mayor", 1, class_1802.field_8407, 24, class_1802.field_8687, 1, 12, 2),
            t("mayor", 2, class_1802.field_8687, 2, class_1802.field_8529, 1, 10, 2),
            t("night_scout", 1, class_1802.field_8713, 15, class_1802.field_8687, 1, 12, 2),
            t("night_scout", 1, class_1802.field_8687, 1, class_1802.field_8810, 8, 12, 2),
            t("night_scout", 2, class_1802.field_8687, 4, class_1802.field_16539, 1, 8, 2),
            t("police", 1, class_1802.field_8687, 5, class_1802.field_8255, 1, 8, 2),
            t("police", 1, class_1802.field_8620, 4, class_1802.field_8687, 1, 12, 2),
            t("police", 2, class_1802.field_8687, 7, class_1802.field_8371, 1, 6, 2),
            t("shopkeeper", 1, class_1802.field_8687, 1, class_1802.field_8229, 6, 16, 2),
            t("shopkeeper", 1, class_1802.field_8687, 1, class_1802.field_8810, 12, 16, 2),
            t("shopkeeper", 1, class_1802.field_8861, 20, class_1802.field_8687, 1, 16, 2),
            t("shopkeeper", 2, class_1802.field_8687, 6, class_1802.field_17534, 1, 4, 2),
            t("shopkeeper", 2, class_1802.field_8687, 3, class_1802.field_16539, 1, 12, 2));

    public static void register() {
        for (String profession : ModContentIds.PROFESSION_NAMES) {
            // A fresh map per profession, filled only with levels that have at least one offer.
            Int2ObjectOpenHashMap<class_3853.class_1652[]> byLevel = new Int2ObjectOpenHashMap<>();
            for (int level = 1; level <= MAX_LEVEL; level++) {
                List<class_3853.class_1652> offers = new ArrayList<>();
                for (Deal d : DEALS) {
                    if (d.profession().equals(profession) && d.level() == level) {
                        offers.add(listing(d));
                    }
                }
                if (!offers.isEmpty()) {
                    byLevel.put(level, offers.toArray(new class_3853.class_1652[0]));
                }
            }
            if (!byLevel.isEmpty()) {
                class_3853.field_17067.put(ModContent.professionKey(profession), byLevel);
            }
        }
    }

    private static class_3853.class_1652 listing(Deal d) {
        // The factory ignores its trader and random arguments, so every call builds a new offer
        // with the same cost, result, uses and xp, plus the fixed 0.05F final argument.
        return (trader, random) -> new class_1914(
                new class_9306(d.wants(), d.wantCount()),
                new class_1799(d.gives(), d.giveCount()),
                d.maxUses(), d.xp(), 0.05F);
    }
}
