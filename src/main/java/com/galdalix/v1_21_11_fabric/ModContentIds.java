package com.galdalix.v1_21_11_fabric;

import java.util.List;

/**
 * The block and profession names that {@link ModContent} registers, recorded as
 * plain data.
 *
 * <p>{@link ModContent#verifyIds()} refuses to start if these drift out of step
 * with the real objects, so the two can never disagree unnoticed.
 */
public final class ModContentIds {
    /**
     * These names must stay identical to ModContent's, and in the same order. ModTrades also
     * iterates PROFESSION_NAMES, so a profession missing here gets no trades.
     */
    private ModContentIds() {}

    /** Job-site block names, in {@code ModContent.BLOCKS} order. */
    public static final List<String> BLOCK_NAMES = List.of(
            "police_desk",
            "builder_workbench",
            "lamplighter_post",
            "feed_trough",
            "expedition_table",
            "town_hall_desk",
            "apothecary_table",
            "shop_counter");

    /** In {@code ModContent.PROFESSIONS} order. */
    public static final List<String> PROFESSION_NAMES = List.of(
            "police",
            "builder",
            "night_scout",
            "breeder",
            "explorer",
            "mayor",
            "doctor",
            "shopkeeper");

    /** The pistol's item id. */
    public static final String PISTOL = "pistol";
}
