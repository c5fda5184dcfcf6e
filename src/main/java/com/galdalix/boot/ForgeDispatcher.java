/*
 * Forge builds this class with its loading context, and it constructs the version-specific
 * ForgeEntry class by reflection, passing that same context.
 */
package com.galdalix.boot;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * The fixed Forge entrypoint. See {@link FabricDispatcher} for why this exists.
 */
@Mod("galdalix")
public final class ForgeDispatcher {

	public ForgeDispatcher(FMLJavaModLoadingContext context) {
		String className = Variants.className("forge.ForgeEntry");
		try {
			// The target must declare a constructor that takes exactly one
			// FMLJavaModLoadingContext.
			Class.forName(className)
					.getDeclaredConstructor(FMLJavaModLoadingContext.class)
					.newInstance(context);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Village Roles could not start " + className
					+ " for Minecraft " + Variants.minecraftVersion(), e);
		}
	}
}
