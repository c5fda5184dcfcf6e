// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.fabricmc.api;

/** Fabric's main entrypoint: the loader constructs the class named in fabric.mod.json and calls onInitialize(). */
public interface ModInitializer {
    void onInitialize();
}
