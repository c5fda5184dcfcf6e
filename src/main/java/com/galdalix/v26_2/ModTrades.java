/*
 * Builds trade-set registry keys of the form galdalix:<profession>/level_<n> for data-defined
 * trades. register() does nothing, and MAX_LEVEL caps the levels at two.
 */
package com.galdalix.v26_2;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.trading.TradeSet;

public final class ModTrades {
    public static final int MAX_LEVEL = 2;

    private ModTrades() {
    }

    /**
     * Intentionally empty: nothing is registered in code.
     */
    public static void register() {
    }

    /**
     * For example, ("police", 2) gives galdalix:police/level_2.
     */
    public static ResourceKey<TradeSet> tradeSet(String profession, int level) {
        return ResourceKey.create(Registries.TRADE_SET, GaldaLix.id(profession + "/level_" + level));
    }
}
