/*
 * Holds the mod id and shared logger, and builds registry ids under that namespace.
 */
package com.galdalix.v1_21_8_mojmap;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GaldaLix {
    public static final String MOD_ID = "galdalix";
    public static final Logger LOGGER = LoggerFactory.getLogger("GaldaLix");

    private GaldaLix() {
    }

    /** Namespaced id for a registry key. */
    public static ResourceLocation id(String path) {
        // For example, id("pistol") gives galdalix:pistol.
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
