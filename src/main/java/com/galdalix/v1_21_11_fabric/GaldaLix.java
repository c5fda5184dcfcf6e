package com.galdalix.v1_21_11_fabric;

import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Village Roles: the mod id, the shared logger and the id helper.
 */
public final class GaldaLix {
    public static final String MOD_ID = "galdalix";
    public static final Logger LOGGER = LoggerFactory.getLogger("GaldaLix");

    private GaldaLix() {}

    /**
     * Every mod id goes through here, so blocks, POIs, professions and items share the
     * galdalix namespace.
     */
    public static class_2960 id(String path) {
        return class_2960.method_60655(MOD_ID, path);
    }
}
