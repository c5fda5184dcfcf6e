package com.galdalix.v1_21_8_mojmap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;

/**
 * Custom villager trades, one small trade book per mod profession: raw stock for emeralds, and a
 * little of their own craft for emeralds. Filled into {@link VillagerTrades#TRADES}.
 */
public final class ModTrades {

    /**
     * wants/wantCount is what the villager takes, and gives/giveCount is what it hands over.
     * maxUses and xp pass straight into MerchantOffer.
     */
    private record Deal(String profession, int level, Item wants, int wantCount, Item gives,
                        int giveCount, int maxUses, int xp) {
    }

    /** One custom deal. */
    private static Deal t(String profession, int level, Item wants, int wantCount, Item gives,
                          int giveCount, int maxUses, int xp) {
        return new Deal(profession, level, wants, wantCount, gives, giveCount, maxUses, xp);
    }

    /** The trade book. */
    private static final List<Deal> DEALS = List.of(
            // Police deal in weapon and armour upkeep at modest prices.
            t("police", 1, Items.EMERALD, 5, Items.SHIELD, 1, 8, 2),
            t("police", 1, Items.IRON_INGOT, 4, Items.EMERALD, 1, 12, 2),
            t("police", 2, Items.EMERALD, 7, Items.IRON_SWORD, 1, 6, 2),

            // Builder buys raw materials and sells building blocks.
            t("builder", 1, Items.COBBLESTONE, 20, Items.EMERALD, 1, 12, 2),
            t("builder", 1, Items.OAK_LOG, 8, Items.EMERALD, 1, 12, 2),
            t("builder", 2, Items.EMERALD, 1, Items.SCAFFOLDING, 6, 10, 2),
            t("builder", 2, Items.EMERALD, 1, Items.STONE_BRICKS, 8, 10, 2),

            // Night scout buys coal and sells light.
            t("night_scout", 1, Items.COAL, 15, Items.EMERALD, 1, 12, 2),
            t("night_scout", 1, Items.EMERALD, 1, Items.TORCH, 8, 12, 2),
            t("night_scout", 2, Items.EMERALD, 4, Items.LANTERN, 1, 8, 2),

            // Breeder sells eggs and leather and buys wheat.
            t("breeder", 1, Items.EMERALD, 1, Items.EGG, 6, 12, 2),
            t("breeder", 1, Items.WHEAT, 20, Items.EMERALD, 1, 12, 2),
            t("breeder", 2, Items.EMERALD, 2, Items.LEATHER, 2, 10, 2),

            // Explorer sells maps and compasses and buys sticks.
            t("explorer", 1, Items.EMERALD, 3, Items.MAP, 1, 8, 2),
            t("explorer", 1, Items.STICK, 32, Items.EMERALD, 1, 12, 2),
            t("explorer", 2, Items.EMERALD, 6, Items.COMPASS, 1, 6, 2),

            // Mayor sells civic symbols for emeralds and buys paper.
            t("mayor", 1, Items.EMERALD, 24, Items.BELL, 1, 4, 2),
            t("mayor", 1, Items.PAPER, 24, Items.EMERALD, 1, 12, 2),
            t("mayor", 2, Items.EMERALD, 2, Items.BOOK, 1, 10, 2),

            // Doctor buys golden carrots and sells restorative food for emeralds.
            t("doctor", 1, Items.EMERALD, 4, Items.GLISTERING_MELON_SLICE, 1, 8, 2),
            t("doctor", 1, Items.GOLDEN_CARROT, 6, Items.EMERALD, 1, 12, 2),
            t("doctor", 2, Items.EMERALD, 12, Items.GOLDEN_APPLE, 1, 4, 2),

            // Shopkeeper sells everyday goods and buys wheat.
            t("shopkeeper", 1, Items.EMERALD, 1, Items.BREAD, 6, 16, 2),
            t("shopkeeper", 1, Items.EMERALD, 1, Items.TORCH, 12, 16, 2),
            t("shopkeeper", 1, Items.WHEAT, 20, Items.EMERALD, 1, 16, 2),
            t("shopkeeper", 2, Items.EMERALD, 6, Items.CAKE, 1, 4, 2),
            t("shopkeeper", 2, Items.EMERALD, 3, Items.LANTERN, 1, 12, 2));

    /**
     * Deals with a level above this are never registered. Every deal in DEALS is level 1 or 2.
     */
    public static final int MAX_LEVEL = 2;

    private ModTrades() {
    }

    /**
     * Fill in {@link VillagerTrades#TRADES}: for each profession, one array of offers per level
     * from 1 to {@link #MAX_LEVEL} that has deals.
     */
    public static void register() {
        // A deal whose profession string is not in PROFESSION_NAMES is silently dropped.
        for (String profession : ModContentIds.PROFESSION_NAMES) {
            it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap<VillagerTrades.ItemListing[]> byLevel =
                    new it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap<>();
            for (int level = 1; level <= MAX_LEVEL; level++) {
                List<VillagerTrades.ItemListing> offers = new ArrayList<>();
                for (Deal d : DEALS) {
                    if (d.profession().equals(profession) && d.level() == level) {
                        offers.add(listing(d));
                    }
                }
                // Levels with no deals get no entry at all, rather than an empty array.
                if (!offers.isEmpty()) {
                    byLevel.put(level, offers.toArray(new VillagerTrades.ItemListing[0]));
                }
            }
            // Professions with no deals get no TRADES entry.
            if (!byLevel.isEmpty()) {
                // put replaces any existing book for this key, so calling register twice gives the
                // same result as calling it once.
                VillagerTrades.TRADES.put(ModContent.professionKey(profession), byLevel);
            }
        }
    }

    private static VillagerTrades.ItemListing listing(Deal d) {
        // Every call builds a fresh MerchantOffer, so each villager has its own use counters. 0.05
        // is the price multiplier that vanilla applies to demand and reputation swings.
        return (trader, random) -> new MerchantOffer(
                new ItemCost(d.wants(), d.wantCount()),
                new ItemStack(d.gives(), d.giveCount()),
                d.maxUses(), d.xp(), 0.05f);
    }
}
