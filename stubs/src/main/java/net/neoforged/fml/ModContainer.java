// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;

/** The loader's record of one loaded mod. */
public class ModContainer {
    public ModContainer(String modId, IEventBus eventBus) {
    }
}
