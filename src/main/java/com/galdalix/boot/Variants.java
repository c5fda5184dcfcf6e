package com.galdalix.boot;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Picks the version tree of the running Minecraft. The host names its version in the version.json that every
 * Minecraft jar carries; the entry class is looked for in {@code com.galdalix.v} followed by that version with its
 * dots made underscores. The build holds one such tree, {@code com.galdalix.v26_2} for Minecraft 26.2.
 */
public final class Variants {
	private static String version;

	private Variants() {
	}

	/**
	 * className("fabric.FabricEntry") gives com.galdalix.v26_2.fabric.FabricEntry on Minecraft 26.2. On a version
	 * with no tree the class is missing, and the dispatcher reports that version.
	 */
	public static String className(String relative) {
		return "com.galdalix.v" + minecraftVersion().replace('.', '_') + "." + relative;
	}

	public static synchronized String minecraftVersion() {
		if (version == null) {
			try (InputStream in = Variants.class.getClassLoader().getResourceAsStream("version.json")) {
				if (in == null)
					throw new IllegalStateException("Village Roles found no version.json: is this Minecraft?");
				JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
				version = json.get("id").getAsString();
			} catch (IOException e) {
				throw new IllegalStateException("Village Roles could not read version.json", e);
			}
		}
		return version;
	}
}
