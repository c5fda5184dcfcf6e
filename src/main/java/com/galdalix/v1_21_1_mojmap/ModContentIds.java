package com.galdalix.v1_21_1_mojmap;

import java.util.List;

/**
 * Registry names shared across the mod: blocks, professions, and the pistol. Free of game classes.
 */
public final class ModContentIds {

    private ModContentIds() {}

    /** Job-site block names, in the same order as {@link #PROFESSION_NAMES}. */
    public static final List<String> BLOCK_NAMES = List.of(
        "police_desk", "builder_workbench", "lamplighter_post", "feed_trough",
        "expedition_table", "town_hall_desk", "apothecary_table", "shop_counter");

    /**
     * Index i here pairs with BLOCK_NAMES index i. ModContent.verifyIds() throws if either list
     * drifts.
     */
    public static final List<String> PROFESSION_NAMES = List.of(
        "police", "builder", "night_scout", "breeder", "explorer", "mayor", "doctor", "shopkeeper");

    public static final String PISTOL = "pistol";
}
