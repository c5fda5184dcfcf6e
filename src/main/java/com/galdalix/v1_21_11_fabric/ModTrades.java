/*
 * Keeps a flat table of trades, one row per offer, and turns it into per-profession, per-level
 * offer arrays stored in the static map held by class_3853, keyed by profession key. register()
 * walks professions in ModContentIds order and levels 1 to MAX_LEVEL, filtering the whole table
 * for each pair. Row order within one profession and level therefore decides offer order. Rows
 * with a level above MAX_LEVEL or a profession name not in the list are never used. Each offer
 * factory ignores its arguments and builds a new offer from its row on every call.
 */
package com.galdalix.v1_21_11_fabric;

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
 * Trade offers for the mod's professions, up to {@link #MAX_LEVEL} levels each.
 */
public final class ModTrades {
    private ModTrades() {}

    /**
     * register() loops over levels 1 to this value, so rows at a higher level take effect only
     * after this is raised.
     */
    public static final int MAX_LEVEL = 2;

    private record Deal(String profession, int level,
                        class_1792 wants, int wantCount, class_1792 gives, int giveCount,
                        int maxUses, int xp) {}

    // Helper so the list reads as a table rather than constructor noise.
    private static Deal d(String profession, int level, class_1792 wants, int wantCount,
                          class_1792 gives, int giveCount, int maxUses, int xp) {
        return new Deal(profession, level, wants, wantCount, gives, giveCount, maxUses, xp);
    }

    /**
     * Rows are grouped by profession only for reading. Every row grants 2 xp, and maxUses runs
     * from 4 to 16.
     */
    private static final List<Deal> DEALS = List.of(
            d("breeder",     1, class_1802.field_8687,   1, class_1802.field_8803,   6, 12, 2),
            d("breeder",     1, class_1802.field_8861,  20, class_1802.field_8687,   1, 12, 2),
            d("breeder",     2, class_1802.field_8687,   2, class_1802.field_8745,   2, 10, 2),
            d("builder",     1, class_1802.field_20412, 20, class_1802.field_8687,   1, 12, 2),
            d("builder",     1, class_1802.field_8583,   8, class_1802.field_8687,   1, 12, 2),
            d("builder",     2, class_1802.field_8687,   1, class_1802.field_16482,  6, 10, 2),
            d("builder",     2, class_1802.field_8687,   1, class_1802.field_20395,  8, 10, 2),
            d("doctor",      1, class_1802.field_8687,   4, class_1802.field_8597,   1, 8, 2),
            d("doctor",      1, class_1802.field_8071,   6, class_1802.field_8687,   1, 12, 2),
            d("doctor",      2, class_1802.field_8687,  12, class_1802.field_8463,   1, 4, 2),
            d("explorer",    1, class_1802.field_8687,   3, class_1802.field_8895,   1, 8, 2),
            d("explorer",    1, class_1802.field_8600,  32, class_1802.field_8687,   1, 12, 2),
            d("explorer",    2, class_1802.field_8687,   6, class_1802.field_8251,   1, 6, 2),
            d("mayor",       1, class_1802.field_8687,  24, class_1802.field_16315,  1, 4, 2),
            d("mayor",       1, class_1802.field_8407,  24, class_1802.field_8687,   1, 12, 2),
            d("mayor",       2, class_1802.field_8687,   2, class_1802.field_8529,   1, 10, 2),
            d("night_scout", 1, class_1802.field_8713,  15, class_1802.field_8687,   1, 12, 2),
            d("night_scout", 1, class_1802.field_8687,   1, class_1802.field_8810,   8, 12, 2),
            d("night_scout", 2, class_1802.field_8687,   4, class_1802.field_16539,  1, 8, 2),
            d("police",      1, class_1802.field_8687,   5, class_1802.field_8255,   1, 8, 2),
            d("police",      1, class_1802.field_8620,   4, class_1802.field_8687,   1, 12, 2),
            d("police",      2, class_1802.field_8687,   7, class_1802.field_8371,   1, 6, 2),
            d("shopkeeper",  1, class_1802.field_8687,   1, class_1802.field_8229,   6, 16, 2),
            d("shopkeeper",  1, class_1802.field_8687,   1, class_1802.field_8810,  12, 16, 2),
            d("shopkeeper",  1, class_1802.field_8861,  20, class_1802.field_8687,   1, 16, 2),
            d("shopkeeper",  2, class_1802.field_8687,   6, class_1802.field_17534,  1, 4, 2),
            d("shopkeeper",  2, class_1802.field_8687,   3, class_1802.field_16539,  1, 12, 2)
        );

    public static void register() {
        for (String profession : ModContentIds.PROFESSION_NAMES) {
            // A fresh map per profession. A level with no rows gets no key at all, not an empty
            // array.
            Int2ObjectOpenHashMap<class_3853.class_1652[]> byLevel = new Int2ObjectOpenHashMap<>();
            for (int level = 1; level <= MAX_LEVEL; level++) {
                List<class_3853.class_1652> listings = new ArrayList<>();
                for (Deal deal : DEALS) {
                    // For police, level 1 collects its two level-1 rows in table order into an
                    // array of length 2, and level 2 yields an array of length 1.
                    if (deal.profession().equals(profession) && deal.level() == level) {
                        listings.add(trade(deal));
                    }
                }
                if (!listings.isEmpty()) {
                    byLevel.put(level, listings.toArray(new class_3853.class_1652[0]));
                }
            }
            // Professions with no rows are left out of the map. Each of the eight listed names has
            // rows here, so each gets an entry.
            if (!byLevel.isEmpty()) {
                class_3853.field_17067.put(ModContent.professionKey(profession), byLevel);
            }
        }
    }

    // Each call builds a fresh offer with a 0.05 price multiplier.
    private static class_3853.class_1652 trade(Deal deal) {
        // The level, trader and random arguments are ignored, so an offer does not depend on the
        // trader, and new item stacks are built each time so offers never share them.
        return (level, trader, random) -> new class_1914(
                new class_9306(deal.wants(), deal.wantCount()),
                new class_1799(deal.gives(), deal.giveCount()),
                deal.maxUses(), deal.xp(), 0.05f
        );
    }
}
