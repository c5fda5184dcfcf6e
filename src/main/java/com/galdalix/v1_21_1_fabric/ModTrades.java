/*
 * Turns a flat table of deals into trade listings and stores them in class_3853.field_17067, one
 * level map per profession. register walks ModContentIds.PROFESSION_NAMES and, for each level from
 * 1 to MAX_LEVEL, gathers the matching deals in table order. A deal whose profession is not in
 * that list, or whose level exceeds MAX_LEVEL, is never picked up. Each profession's entry is
 * found through ModContent.professionKey.
 */
package com.galdalix.v1_21_1_fabric;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1914;
import net.minecraft.class_3852;
import net.minecraft.class_3853;
import net.minecraft.class_7923;
import net.minecraft.class_9306;

/**
 * Trades for the mod's professions, registered by level into the vanilla trade table.
 */
public final class ModTrades {
	/** The highest trade level a profession table defines. */
	public static final int MAX_LEVEL = 2;

	private record Deal(
			String profession, int level,
			class_1792 wants, int wantCount, class_1792 gives, int giveCount, int maxUses, int xp) {}

	/**
	 * A short factory so that each table row reads as profession, level, cost item and count,
	 * result item and count, max uses, xp.
	 */
	private static Deal t(String profession, int level, class_1792 wants, int wantCount, class_1792 gives,
			int giveCount, int maxUses, int xp) {
		return new Deal(profession, level, wants, wantCount, gives, giveCount, maxUses, xp);
	}

	/**
	 * Rows for one profession and level are emitted in the order listed. For example, mayor yields
	 * level 1 with two listings and level 2 with one, and shopkeeper yields three and two.
	 */
	private static final List<Deal> DEALS = List.of(
		t("mayor", 1, class_1802.field_8687, 24, class_1802.field_16315, 1, 4, 2),
		t("mayor", 1, class_1802.field_8407, 24, class_1802.field_8687, 1, 12, 2),
		t("mayor", 2, class_1802.field_8687, 2, class_1802.field_8529, 1, 10, 2),

		t("police", 1, class_1802.field_8687, 5, class_1802.field_8255, 1, 8, 2),
		t("police", 1, class_1802.field_8620, 4, class_1802.field_8687, 1, 12, 2),
		t("police", 2, class_1802.field_8687, 7, class_1802.field_8371, 1, 6, 2),

		t("builder", 1, class_1802.field_20412, 20, class_1802.field_8687, 1, 12, 2),
		t("builder", 1, class_1802.field_8583, 8, class_1802.field_8687, 1, 12, 2),
		t("builder", 2, class_1802.field_8687, 1, class_1802.field_16482, 6, 10, 2),
		t("builder", 2, class_1802.field_8687, 1, class_1802.field_20395, 8, 10, 2),

		t("night_scout", 1, class_1802.field_8713, 15, class_1802.field_8687, 1, 12, 2),
		t("night_scout", 1, class_1802.field_8687, 1, class_1802.field_8810, 8, 12, 2),
		t("night_scout", 2, class_1802.field_8687, 4, class_1802.field_16539, 1, 8, 2),

		t("breeder", 1, class_1802.field_8687, 1, class_1802.field_8803, 6, 12, 2),
		t("breeder", 1, class_1802.field_8861, 20, class_1802.field_8687, 1, 12, 2),
		t("breeder", 2, class_1802.field_8687, 2, class_1802.field_8745, 2, 10, 2),

		t("explorer", 1, class_1802.field_8687, 3, class_1802.field_8895, 1, 8, 2),
		t("explorer", 1, class_1802.field_8600, 32, class_1802.field_8687, 1, 12, 2),
		t("explorer", 2, class_1802.field_8687, 6, class_1802.field_8251, 1, 6, 2),

		t("doctor", 1, class_1802.field_8687, 4, class_1802.field_8597, 1, 8, 2),
		t("doctor", 1, class_1802.field_8071, 6, class_1802.field_8687, 1, 12, 2),
		t("doctor", 2, class_1802.field_8687, 12, class_1802.field_8463, 1, 4, 2),

		t("shopkeeper", 1, class_1802.field_8687, 1, class_1802.field_8229, 6, 16, 2),
		t("shopkeeper", 1, class_1802.field_8687, 1, class_1802.field_8810, 12, 16, 2),
		t("shopkeeper", 1, class_1802.field_8861, 20, class_1802.field_8687, 1, 16, 2),
		t("shopkeeper", 2, class_1802.field_8687, 6, class_1802.field_17534, 1, 4, 2),
		t("shopkeeper", 2, class_1802.field_8687, 3, class_1802.field_16539, 1, 12, 2)
	);

	private ModTrades() {}

	public static void register() {
		for (String name : ModContentIds.PROFESSION_NAMES) {
			// A fresh map is built per profession, keyed by trade level.
			Int2ObjectMap<class_3853.class_1652[]> byLevel = new Int2ObjectOpenHashMap<>();
			for (int level = 1; level <= MAX_LEVEL; level++) {
				List<class_3853.class_1652> listings = new ArrayList<>();
				for (Deal deal : DEALS) {
					if (deal.profession().equals(name) && deal.level() == level) {
						listings.add(listing(deal));
					}
				}
				// Empty levels are left out of the map instead of being stored as empty arrays,
				// and a profession with no deals at all gets no entry in the table.
				if (!listings.isEmpty()) {
					byLevel.put(level, listings.toArray(new class_3853.class_1652[0]));
				}
			}
			if (!byLevel.isEmpty()) {
				class_3853.field_17067.put(
						(class_3852) class_7923.field_41195.method_31140(ModContent.professionKey(name)),
						byLevel);
			}
		}
	}

	/**
	 * The returned listing ignores both the entity and the random source, so every call builds a
	 * new offer with the deal's exact counts, uses and xp.
	 */
	private static class_3853.class_1652 listing(Deal deal) {
		return (entity, random) -> new class_1914(
				new class_9306(deal.wants(), deal.wantCount()),
				new class_1799(deal.gives(), deal.giveCount()),
				deal.maxUses(), deal.xp(), 0.05f);
	}
}
