package com.galdalix.v1_21_8_fabric;

import java.util.List;

/**
 * The names of the mod's blocks and professions as plain constants. They must stay in step with
 * {@link ModContent}; {@link ModContent#verifyIds()} checks this.
 */
public final class ModContentIds {

    /**
     * Order matters here. Reordering this list without also reordering ModContent makes
     * verifyIds() fail at startup.
     */
    public static final List<String> BLOCK_NAMES = List.of(
            "police_desk", "builder_workbench", "lamplighter_post", "feed_trough",
            "expedition_table", "town_hall_desk", "apothecary_table", "shop_counter");

    public static final List<String> PROFESSION_NAMES = List.of(
            "police", "builder", "night_scout", "breeder",
            "explorer", "mayor", "doctor", "shopkeeper");

    /**
     * Nothing checks this constant against the pistol's id in ModContent.
     */
    public static final String PISTOL = "pistol";

    private ModContentIds() {}
}
