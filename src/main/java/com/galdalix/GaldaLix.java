package com.galdalix;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Mod id, shared logger and identifier helper. */
public final class GaldaLix {

    public static final String MOD_ID = "galdalix";
    public static final Logger LOGGER = LoggerFactory.getLogger("GaldaLix");

    private GaldaLix() {}

    public static net.minecraft.class_2960 id(String path) {
        // Every mod id takes the form galdalix:<path>.
        return net.minecraft.class_2960.method_60655(MOD_ID, path);
    }
}
