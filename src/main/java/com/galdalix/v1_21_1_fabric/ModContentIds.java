package com.galdalix.v1_21_1_fabric;

import java.util.List;

/**
 * Content names — blocks, professions, the pistol — as plain strings, with no game classes.
 * ModContent.verifyIds checks them against the registered content.
 */
public final class ModContentIds {
	/** Order must match ModContent.BLOCKS. */
	public static final List<String> BLOCK_NAMES = List.of(
			"police_desk",
			"builder_workbench",
			"lamplighter_post",
			"feed_trough",
			"expedition_table",
			"town_hall_desk",
			"apothecary_table",
			"shop_counter");

	/** Order must match ModContent.PROFESSIONS. */
	public static final List<String> PROFESSION_NAMES = List.of(
			"police", "builder", "night_scout", "breeder", "explorer", "mayor", "doctor", "shopkeeper");

	/**
	 * verifyIds does not check this name; it compares only blocks and professions.
	 */
	public static final String PISTOL = "pistol";

	private ModContentIds() {}
}
