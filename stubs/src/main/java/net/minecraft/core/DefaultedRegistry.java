// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.core;

/** A registry with a default entry (for blocks and items: air). */
public interface DefaultedRegistry<T> extends Registry<T> {
}
