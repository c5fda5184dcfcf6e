package com.galdalix.v1_21_8_mojmap;

import java.util.List;

/**
 * The exact content ids the mod must carry. {@link ModContent#verifyIds()} checks that the
 * registered names match these, in this order.
 */
public final class ModContentIds {

    /** Block ids (= POI keys): the role job sites. */
    public static final List<String> BLOCK_NAMES = List.of(
            "police_desk", "builder_workbench", "lamplighter_post", "feed_trough",
            "expedition_table", "town_hall_desk", "apothecary_table", "shop_counter");
    /** galdalix:&lt;name&gt; villager professions. */
    public static final List<String> PROFESSION_NAMES = List.of(
            "police", "builder", "night_scout", "breeder",
            "explorer", "mayor", "doctor", "shopkeeper");
    /** The pistol item id. */
    public static final String PISTOL = "pistol";

    /**
     * Constants only. The order of both lists matters, because ModContent.verifyIds compares
     * positionally and BLOCK_NAMES also serves as the point_of_interest paths.
     */
    private ModContentIds() {
    }
}
