/*
 * Holds the mod id and the shared logger, and builds resource locations in the galdalix namespace;
 * the class cannot be instantiated.
 */
package com.galdalix.v1_21_1_mojmap;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GaldaLix {

    public static final String MOD_ID = "galdalix";
    public static final Logger LOGGER = LoggerFactory.getLogger("GaldaLix");

    private GaldaLix() {}

    /** Builds an id in this mod's namespace. */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
