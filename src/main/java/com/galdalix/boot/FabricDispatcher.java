package com.galdalix.boot;

import net.fabricmc.api.ModInitializer;

/**
 * The fixed Fabric entrypoint.
 *
 * <p>It looks up the version-specific entrypoint through {@link Variants} and creates it reflectively, so this
 * class never references a version tree directly.
 */
public final class FabricDispatcher implements ModInitializer {

	@Override
	public void onInitialize() {
		String className = Variants.className("fabric.FabricEntry");
		try {
			// The version entry needs a no-argument constructor and must implement ModInitializer.
			// A failed cast throws ClassCastException, which the catch below does not wrap.
			ModInitializer entry = (ModInitializer) Class.forName(className).getDeclaredConstructor().newInstance();
			entry.onInitialize();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Village Roles could not start " + className
					+ " for Minecraft " + Variants.minecraftVersion(), e);
		}
	}
}
