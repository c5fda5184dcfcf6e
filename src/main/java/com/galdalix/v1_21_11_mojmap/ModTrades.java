/*
 * Holds every villager deal in one flat list and, when register runs, regroups the deals into
 * per-level trade tables in VillagerTrades.TRADES, each stored under a profession's key. register
 * walks the profession names from ModContentIds and collects that profession's deals for each
 * level from 1 to MAX_LEVEL. Each collected deal becomes an ItemListing that builds a new
 * MerchantOffer whenever the game asks for one. A deal whose level is outside that range, or whose
 * profession is missing from the name list, is never picked up.
 */
package com.galdalix.v1_21_11_mojmap;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.npc.villager.VillagerTrades;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;

/**
 * Built-in trade tables for the eight professions, two levels each.
 */
public final class ModTrades {

    private ModTrades() {}

    /**
     * Highest level register looks for; every entry in DEALS uses level 1 or 2.
     */
    public static final int MAX_LEVEL = 2;

    /**
     * One trade: the villager takes wantCount of wants and hands over giveCount of gives, up to
     * maxUses times, granting xp experience.
     */
    private record Deal(String profession, int level, Item wants, int wantCount, Item gives, int giveCount,
                        int maxUses, int xp) {}

    /**
     * Short factory so that each line of the table below holds one deal.
     */
    private static Deal t(String profession, int level, Item wants, int wantCount, Item gives, int giveCount,
                          int maxUses, int xp) {
        return new Deal(profession, level, wants, wantCount, gives, giveCount, maxUses, xp);
    }

    /**
     * The grouping by profession only aids reading; register filters the whole list for each
     * profession and level, so the order here only sets the order of offers within one level.
     */
    private static final List<Deal> DEALS = List.of(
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
            // night_scout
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
            t("shopkeeper", 2, Items.EMERALD, 3, Items.LANTERN, 1, 12, 2));

    /**
     * Adds each profession's deals to {@link VillagerTrades#TRADES}, grouped by level. Professions
     * without deals are left out.
     */
    public static void register() {
        for (String professionName : ModContentIds.PROFESSION_NAMES) {
            var profession = ModContent.professionKey(professionName);
            Int2ObjectMap<VillagerTrades.ItemListing[]> levels = new Int2ObjectOpenHashMap<>();
            // The shopkeeper, for example, yields three listings at level 1 and two at level 2, so
            // its map becomes level 1 with three offers and level 2 with two.
            for (int level = 1; level <= MAX_LEVEL; level++) {
                var listings = new ArrayList<VillagerTrades.ItemListing>();
                for (Deal d : DEALS) {
                    if (d.profession().equals(professionName) && d.level() == level) {
                        listings.add(listing(d));
                    }
                }
                // A level with no deals gets no entry at all rather than an empty array.
                if (!listings.isEmpty()) {
                    levels.put(level, listings.toArray(VillagerTrades.ItemListing[]::new));
                }
            }
            if (!levels.isEmpty()) {
                // Map.put replaces any table already stored under this key, so the mod's deals
                // take the place of earlier ones for the profession.
                VillagerTrades.TRADES.put(profession, levels);
            }
        }
    }

    private static VillagerTrades.ItemListing listing(Deal deal) {
        // The level, trader and random arguments are ignored; each call builds a new offer with a
        // price multiplier of 0.05.
        return (level, trader, random) -> new MerchantOffer(
                new ItemCost(deal.wants(), deal.wantCount()),
                new ItemStack(deal.gives(), deal.giveCount()),
                deal.maxUses(), deal.xp(), 0.05f);
    }
}
