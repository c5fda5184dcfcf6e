// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.level.block.state.properties;

/** The two halves of a bed. */
public enum BedPart {
    HEAD,
    FOOT
}
