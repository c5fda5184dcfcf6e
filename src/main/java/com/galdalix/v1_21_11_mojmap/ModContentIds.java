package com.galdalix.v1_21_11_mojmap;

import java.util.List;

/**
 * Registration names, kept apart from the registration itself so they can be read without
 * loading any Minecraft class. Nothing in it may reach into {@code net.minecraft}.
 *
 * <p>Checked against {@link ModContent} by {@link ModContent#verifyIds}.
 */
public final class ModContentIds {

    /** Order matters: verified against {@link ModContent#BLOCKS}, and the POI names against these. */
    public static final List<String> BLOCK_NAMES = List.of(
            "police_desk",
            "builder_workbench",
            "lamplighter_post",
            "feed_trough",
            "expedition_table",
            "town_hall_desk",
            "apothecary_table",
            "shop_counter");

    /** Verified against {@link ModContent#PROFESSIONS}. */
    public static final List<String> PROFESSION_NAMES = List.of(
            "police", "builder", "night_scout", "breeder", "explorer", "mayor", "doctor", "shopkeeper");

    /** Registry name of the pistol item. */
    public static final String PISTOL = "pistol";

    /**
     * Constants only; never instantiated. PISTOL is not among the names verifyIds compares.
     */
    private ModContentIds() {}
}
