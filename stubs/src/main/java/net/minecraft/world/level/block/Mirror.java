// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.level.block;

/** Template mirroring; the stand-in places templates unmirrored. */
public enum Mirror {
    NONE
}
