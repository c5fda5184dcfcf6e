package com.galdalix.v26_2;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GaldaLix {
	public static final String MOD_ID = "galdalix";

	/**
	 * The logger name is "GaldaLix", not MOD_ID.
	 */
	public static final Logger LOGGER = LoggerFactory.getLogger("GaldaLix");

	private GaldaLix() {
	}

	/**
	 * id("pistol") gives galdalix:pistol.
	 */
	public static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath(MOD_ID, path);
	}
}
