/*
 * Declares the mod's eight job-site blocks, the pistol item, one point-of-interest key per block,
 * and a Profession record that ties each profession name to its block, key, work sound and ticket
 * count. BLOCKS and PROFESSIONS are index-aligned with each other and with the plain string lists
 * in ModContentIds, and verifyIds enforces that at runtime by throwing on any mismatch. Factory
 * methods turn a Profession into a point-of-interest type and build profession keys under the mod
 * id. GaldaLixCore walks PROFESSIONS and ModTrades uses professionKey, and all content is built in
 * static initializers when the class is first touched.
 */
package com.galdalix.v1_21_1_fabric;

import com.google.common.collect.ImmutableSet;
import com.galdalix.v1_21_1_fabric.combat.PistolItem;
import com.galdalix.v1_21_1_fabric.compat.Professions;

import java.util.List;

import net.minecraft.class_1747;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3852;
import net.minecraft.class_4158;
import net.minecraft.class_4970;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

public final class ModContent {
	public static final class_2248 POLICE_DESK = block("police_desk",
			class_4970.class_2251.method_9630(class_2246.field_23261));

	public static final class_2248 BUILDER_WORKBENCH =
			block("builder_workbench", class_4970.class_2251.method_9630(class_2246.field_9980));

	/** Gives off light level 10. */
	public static final class_2248 LAMPLIGHTER_POST = block("lamplighter_post",
			class_4970.class_2251.method_9630(class_2246.field_16541).method_9631(ignored -> 10));

	public static final class_2248 FEED_TROUGH = block("feed_trough",
			class_4970.class_2251.method_9630(class_2246.field_10359));

	public static final class_2248 EXPEDITION_TABLE = block("expedition_table",
			class_4970.class_2251.method_9630(class_2246.field_16336));

	public static final class_2248 TOWN_HALL_DESK = block("town_hall_desk",
			class_4970.class_2251.method_9630(class_2246.field_10504));

	public static final class_2248 APOTHECARY_TABLE = block("apothecary_table",
			class_4970.class_2251.method_9630(class_2246.field_10333));

	public static final class_2248 SHOP_COUNTER = block("shop_counter",
			class_4970.class_2251.method_9630(class_2246.field_16328));

	/** The constables' sidearm: stacks to one, 240 durability. */
	public static final class_1792 PISTOL = new PistolItem(new class_1792.class_1793().method_7889(1).method_7895(240));

	/**
	 * Each key is built from the block name, not the profession name, so its path equals the
	 * matching entry in BLOCKS; the third check in verifyIds relies on this.
	 */
	public static final class_5321<class_4158> POLICE_POI_KEY = poiKey("police_desk");
	public static final class_5321<class_4158> BUILDER_POI_KEY = poiKey("builder_workbench");
	public static final class_5321<class_4158> SCOUT_POI_KEY = poiKey("lamplighter_post");
	public static final class_5321<class_4158> BREEDER_POI_KEY = poiKey("feed_trough");
	public static final class_5321<class_4158> EXPLORER_POI_KEY = poiKey("expedition_table");
	public static final class_5321<class_4158> MAYOR_POI_KEY = poiKey("town_hall_desk");
	public static final class_5321<class_4158> DOCTOR_POI_KEY = poiKey("apothecary_table");
	public static final class_5321<class_4158> SHOPKEEPER_POI_KEY = poiKey("shop_counter");

	/**
	 * BLOCKS and PROFESSIONS come after the fields they list because static fields initialize top
	 * to bottom; moving either one above the block fields or keys would fill it with nulls.
	 */
	public static final List<Entry> BLOCKS = List.of(
			new Entry("police_desk", ModContent.POLICE_DESK),
			new Entry("builder_workbench", ModContent.BUILDER_WORKBENCH),
			new Entry("lamplighter_post", ModContent.LAMPLIGHTER_POST),
			new Entry("feed_trough", ModContent.FEED_TROUGH),
			new Entry("expedition_table", ModContent.EXPEDITION_TABLE),
			new Entry("town_hall_desk", ModContent.TOWN_HALL_DESK),
			new Entry("apothecary_table", ModContent.APOTHECARY_TABLE),
			new Entry("shop_counter", ModContent.SHOP_COUNTER));

	/**
	 * The i-th profession uses the i-th block from BLOCKS, and verifyIds checks that alignment.
	 * Police passes -1 tickets so its count follows Config.policeDeskCapacity, while the other
	 * seven have a fixed 1.
	 */
	public static final List<Profession> PROFESSIONS = List.of(
			new Profession("police", ModContent.POLICE_DESK, ModContent.POLICE_POI_KEY,
					class_3417.field_20669, -1),
			new Profession("builder", ModContent.BUILDER_WORKBENCH, ModContent.BUILDER_POI_KEY,
					class_3417.field_20678, 1),
			new Profession("night_scout", ModContent.LAMPLIGHTER_POST, ModContent.SCOUT_POI_KEY,
					class_3417.field_20671, 1),
			new Profession("breeder", ModContent.FEED_TROUGH, ModContent.BREEDER_POI_KEY,
					class_3417.field_20679, 1),
			new Profession("explorer", ModContent.EXPEDITION_TABLE, ModContent.EXPLORER_POI_KEY,
					class_3417.field_20675, 1),
			new Profession("mayor", ModContent.TOWN_HALL_DESK, ModContent.MAYOR_POI_KEY,
					class_3417.field_20677, 1),
			new Profession("doctor", ModContent.APOTHECARY_TABLE, ModContent.DOCTOR_POI_KEY,
					class_3417.field_20672, 1),
			new Profession("shopkeeper", ModContent.SHOP_COUNTER, ModContent.SHOPKEEPER_POI_KEY,
					class_3417.field_20670, 1));

	public record Entry(String name, class_2248 block) {}

	/**
	 * A mod profession. The name must stay in step with ModContentIds.PROFESSION_NAMES;
	 * negative tickets read Config.policeDeskCapacity.
	 */
	public record Profession(String name, class_2248 site, class_5321<class_4158> poi, class_3414 workSound,
			int tickets) {
		/**
		 * Reads Config.get() on every call, so the result reflects whatever Config.load last
		 * installed. With the default config, police yields 5 and builder yields 1.
		 */
		public int ticketCount() {
			return tickets < 0 ? Config.get().policeDeskCapacity : tickets;
		}
	}

	/**
	 * Unlike poiKey and professionKey, this identifier is not built through GaldaLix.id, so it
	 * does not sit under the mod id.
	 */
	public static final class_5321<class_1761> FUNCTIONAL_BLOCKS = class_5321.method_29179(
			class_7924.field_44688, class_2960.method_60656("functional_blocks"));

	private ModContent() {
	}

	/**
	 * Checks that the name lists in ModContentIds match the blocks, professions and
	 * point-of-interest keys declared here; throws on a mismatch.
	 */
	public static void verifyIds() {
		// All three checks use List.equals, which compares size and order. Swapping two rows in
		// BLOCKS alone fails here, even though the same names are still present.
		List<String> fromBlocks = BLOCKS.stream().map(Entry::name).toList();
		if (!fromBlocks.equals(ModContentIds.BLOCK_NAMES)) {
			throw new IllegalStateException("ModContentIds.BLOCK_NAMES is out of step with ModContent.BLOCKS: "
					+ ModContentIds.BLOCK_NAMES + " vs " + fromBlocks);
		}
		List<String> fromProfessions = PROFESSIONS.stream().map(Profession::name).toList();
		if (!fromProfessions.equals(ModContentIds.PROFESSION_NAMES)) {
			throw new IllegalStateException("ModContentIds.PROFESSION_NAMES is out of step with ModContent.PROFESSIONS: "
					+ ModContentIds.PROFESSION_NAMES + " vs " + fromProfessions);
		}
		// point-of-interest paths must match the job-site block names
		List<String> fromPoi =
				PROFESSIONS.stream().map(p -> p.poi().method_29177().method_12832()).toList();
		// Compares the i-th profession's key path with the i-th block name, so the two lists must
		// stay aligned position by position, not merely hold the same names.
		if (!fromPoi.equals(ModContentIds.BLOCK_NAMES)) {
			throw new IllegalStateException("point of interest names no longer match the job-site block names: "
					+ fromPoi + " vs " + ModContentIds.BLOCK_NAMES);
		}
	}

	/** Only verifies the content names. */
	public static void bindProfessions() {
		verifyIds();
	}

	public static class_1747 blockItem(Entry entry) {
		GaldaLix.id(entry.name());
		return new class_1747(entry.block(), new class_1792.class_1793());
	}

	private static class_2248 block(String name, class_4970.class_2251 settings) {
		return new class_2248(settings);
	}

	/**
	 * Every state the site block can take goes into the set, so the block counts as the job site
	 * in any of its states. The ticket count is read from config at this call, so for police the
	 * capacity in effect at that moment is what the type receives.
	 */
	public static class_4158 poiType(Profession profession) {
		return new class_4158(ImmutableSet.copyOf(profession.site().method_9595().method_11662()),
				profession.ticketCount(), 1);
	}

	/**
	 * Takes the profession name (for example "police"), whereas poiKey takes the block name
	 * ("police_desk"). ModTrades looks up each profession's registered entry through this key.
	 */
	public static class_5321<class_3852> professionKey(String name) {
		return class_5321.method_29179(class_7924.field_41234, GaldaLix.id(name));
	}

	public static class_3852 profession(Profession profession) {
		return Professions.profession(profession);
	}

	private static class_5321<class_4158> poiKey(String name) {
		return class_5321.method_29179(class_7924.field_41212, GaldaLix.id(name));
	}
}
