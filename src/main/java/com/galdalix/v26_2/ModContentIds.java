package com.galdalix.v26_2;

import java.util.List;

/**
 * Textual IDs only. This class loads no Minecraft class. The corresponding objects are
 * created in `ModContent`; `ModContent.verifyIds` checks that their names stay in sync.
 */
public final class ModContentIds {
    /**
     * The order is significant. It must equal the names in ModContent.BLOCKS and the PoI paths of
     * ModContent.PROFESSIONS, in order.
     */
    public static final List<String> BLOCK_NAMES = List.of(
            "police_desk",
            "builder_workbench",
            "lamplighter_post",
            "feed_trough",
            "expedition_table",
            "town_hall_desk",
            "apothecary_table",
            "shop_counter");

    /**
     * This must list ModContent.PROFESSIONS names in the same order.
     */
    public static final List<String> PROFESSION_NAMES = List.of(
            "police",
            "builder",
            "night_scout",
            "breeder",
            "explorer",
            "mayor",
            "doctor",
            "shopkeeper");

    public static final String PISTOL = "pistol";

    private ModContentIds() {
    }
}
