// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.core;

/** A point in space. */
public interface Position {
    double x();

    double y();

    double z();
}
