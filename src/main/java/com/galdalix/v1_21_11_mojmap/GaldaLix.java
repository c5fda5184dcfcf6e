package com.galdalix.v1_21_11_mojmap;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod id, the shared logger and the helper for the mod's identifiers.
 */
public final class GaldaLix {

    public static final String MOD_ID = "galdalix";
    public static final Logger LOGGER = LoggerFactory.getLogger("GaldaLix");

    private GaldaLix() {}

    /**
     * All of the mod's ids live in its namespace, so id("pistol") gives galdalix:pistol.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
