/*
 * NeoForge builds this class with the mod bus and container, and it constructs the
 * version-specific NeoForgeEntry class by reflection with those two arguments.
 */
package com.galdalix.boot;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

/**
 * The fixed NeoForge entrypoint. See {@link FabricDispatcher} for why this exists.
 */
@Mod("galdalix")
public final class NeoForgeDispatcher {

	public NeoForgeDispatcher(IEventBus modBus, ModContainer container) {
		String className = Variants.className("neoforge.NeoForgeEntry");
		try {
			// The target needs a constructor taking IEventBus then ModContainer, in that order.
			Class.forName(className)
					.getDeclaredConstructor(IEventBus.class, ModContainer.class)
					.newInstance(modBus, container);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Village Roles could not start " + className
					+ " for Minecraft " + Variants.minecraftVersion(), e);
		}
	}
}
