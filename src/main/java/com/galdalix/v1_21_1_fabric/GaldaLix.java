package com.galdalix.v1_21_1_fabric;

import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Village Roles: the mod id, the shared logger and identifier helper.
 */
public final class GaldaLix {
	/**
	 * Namespace of every id made by id(); changing it renames all registered content and keys.
	 */
	public static final String MOD_ID = "galdalix";
	public static final Logger LOGGER = LoggerFactory.getLogger("GaldaLix");

	private GaldaLix() {
	}

	public static class_2960 id(String path) {
		return class_2960.method_60655(MOD_ID, path);
	}
}
