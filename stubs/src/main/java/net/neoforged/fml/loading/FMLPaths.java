// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** The game's folders as NeoForge names them. */
public enum FMLPaths {
    CONFIGDIR;

    public Path get() {
        return standin.Host.configDir();
    }
}
