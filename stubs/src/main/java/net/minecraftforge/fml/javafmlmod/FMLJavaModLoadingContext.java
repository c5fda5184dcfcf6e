// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.bus.BusGroup;

/** What the Forge loader hands a mod's constructor: the mod's own bus group. */
public final class FMLJavaModLoadingContext {
    private final BusGroup modBusGroup;

    public FMLJavaModLoadingContext(BusGroup modBusGroup) {
        this.modBusGroup = modBusGroup;
    }

    public BusGroup getModBusGroup() {
        return modBusGroup;
    }
}
