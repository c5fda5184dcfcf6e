package com.galdalix.v1_21_8_fabric;

import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared identity for the mod: its id, its logger, and identifiers in its namespace.
 */
public final class GaldaLix {
    public static final String MOD_ID = "galdalix";
    public static final Logger LOGGER = LoggerFactory.getLogger("GaldaLix");

    private GaldaLix() {}

    /**
     * Every block, item, point-of-interest and profession key in ModContent goes through here, so
     * they all share the MOD_ID namespace.
     */
    public static class_2960 id(String path) {
        return class_2960.method_60655(MOD_ID, path);
    }
}
