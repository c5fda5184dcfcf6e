/*
 * Keeps a fixed table of buy and sell rows, and on registration turns them into vanilla trade
 * tables, one per profession with at least one level filled. Each row becomes an ItemListing that
 * creates a fresh MerchantOffer whenever a villager's offers are generated. register looks each
 * profession up with getOrThrow, so it has to run after those professions are in the registry.
 * GaldaLixCore.init calls it after loading the config and binding role schedules.
 */
package com.galdalix.v1_21_1_mojmap;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;

/**
 * Each profession's buy/sell offers, two levels per profession.
 */
public final class ModTrades {

    private ModTrades() {}

    /** Highest trade level offered. */
    public static final int MAX_LEVEL = 2;

    // ---- row shape --------------------------------------------------------------------------

    private record Trade(String profession, int level,
                         Item wants, int wantCount, Item gives, int giveCount,
                         int maxUses, int xp) {}

    /**
     * Shorthand constructor that keeps each table row on one line.
     */
    private static Trade t(String profession, int level,
                           Item wants, int wantCount, Item gives, int giveCount, int maxUses, int xp) {
        return new Trade(profession, level, wants, wantCount, gives, giveCount, maxUses, xp);
    }

    // ---- the table --------------------------------------------------------------------------
    private static final List<Trade> DEALS = List.of(
        // breeder
        t("breeder", 1, Items.EMERALD, 1, Items.EGG, 6, 12, 2),
        t("breeder", 1, Items.WHEAT, 20, Items.EMERALD, 1, 12, 2),
        t("breeder", 2, Items.EMERALD, 2, Items.LEATHER, 2, 10, 2),
        // builder
        t("builder", 1, Items.COBBLESTONE, 20, Items.EMERALD, 1, 12, 2),
        t("builder", 1, Items.OAK_LOG, 8, Items.EMERALD, 1, 12, 2),
        t("builder", 2, Items.EMERALD, 1, Items.SCAFFOLDING, 6, 10, 2),
        t("builder", 2, Items.EMERALD, 1, Items.STONE_BRICKS, 8, 10, 2),
        // doctor
        t("doctor", 1, Items.EMERALD, 4, Items.GLISTERING_MELON_SLICE, 1, 8, 2),
        t("doctor", 1, Items.GOLDEN_CARROT, 6, Items.EMERALD, 1, 12, 2),
        t("doctor", 2, Items.EMERALD, 12, Items.GOLDEN_APPLE, 1, 4, 2),
        // explorer
        t("explorer", 1, Items.EMERALD, 3, Items.MAP, 1, 8, 2),
        t("explorer", 1, Items.STICK, 32, Items.EMERALD, 1, 12, 2),
        t("explorer", 2, Items.EMERALD, 6, Items.COMPASS, 1, 6, 2),
        // mayor
        t("mayor", 1, Items.EMERALD, 24, Items.BELL, 1, 4, 2),
        t("mayor", 1, Items.PAPER, 24, Items.EMERALD, 1, 12, 2),
        t("mayor", 2, Items.EMERALD, 2, Items.BOOK, 1, 10, 2),
        // night scout
        t("night_scout", 1, Items.COAL, 15, Items.EMERALD, 1, 12, 2),
        t("night_scout", 1, Items.EMERALD, 1, Items.TORCH, 8, 12, 2),
        t("night_scout", 2, Items.EMERALD, 4, Items.LANTERN, 1, 8, 2),
        // police
        t("police", 1, Items.EMERALD, 5, Items.SHIELD, 1, 8, 2),
        t("police", 1, Items.IRON_INGOT, 4, Items.EMERALD, 1, 12, 2),
        t("police", 2, Items.EMERALD, 7, Items.IRON_SWORD, 1, 6, 2),
        // shopkeeper
        t("shopkeeper", 1, Items.EMERALD, 1, Items.BREAD, 6, 16, 2),
        t("shopkeeper", 1, Items.EMERALD, 1, Items.TORCH, 12, 16, 2),
        t("shopkeeper", 1, Items.WHEAT, 20, Items.EMERALD, 1, 16, 2),
        t("shopkeeper", 2, Items.EMERALD, 6, Items.CAKE, 1, 4, 2),
        t("shopkeeper", 2, Items.EMERALD, 3, Items.LANTERN, 1, 12, 2)
    );

    // ---- registration -----------------------------------------------------------------------

    public static void register() {
        // Iterates the shared name list, so a row whose profession string is not in that list is
        // never registered.
        for (String profession : ModContentIds.PROFESSION_NAMES) {
            // Maps each trade level to its array of listings.
            Int2ObjectOpenHashMap<VillagerTrades.ItemListing[]> perLevel = new Int2ObjectOpenHashMap<>();
            for (int level = 1; level <= MAX_LEVEL; level++) {
                List<VillagerTrades.ItemListing> listed = new ArrayList<>();
                // Every level rescans all 27 rows, which is 8 professions × 2 levels × 27 = 432
                // comparisons. Rows keep table order, so builder level 1 lists cobblestone first
                // and oak log second.
                for (Trade deal : DEALS) {
                    if (deal.profession().equals(profession) && deal.level() == level) {
                        listed.add(listing(deal));
                    }
                }
                // A level with no rows gets no key at all, rather than an empty array.
                if (listed.isEmpty()) {
                    continue;
                }
                perLevel.put(level, listed.toArray(new VillagerTrades.ItemListing[0]));
            }
            // only professions with offers get a trade table
            if (!perLevel.isEmpty()) {
                // Throws if no profession is registered under galdalix:<name>.
                VillagerProfession entry = BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(ModContent.professionKey(profession));
                // put replaces any table already stored for this profession.
                VillagerTrades.TRADES.put(entry, perLevel);
            }
        }

    }

    private static VillagerTrades.ItemListing listing(Trade deal) {
        // Trader and random are ignored, so every call yields an identical offer built from a row.
        // For the first breeder row that is 1 emerald for 6 eggs, usable 12 times, worth 2 xp,
        // with a 0.05 price multiplier.
        return (trader, random) -> new MerchantOffer(
            new ItemCost(deal.wants(), deal.wantCount()),
            new ItemStack(deal.gives(), deal.giveCount()),
            deal.maxUses(), deal.xp(), 0.05f);
    }
}
