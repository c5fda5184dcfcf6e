// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.fabricmc.loader.api;

import java.nio.file.Path;

/** The Fabric loader as the mod sees it. */
public interface FabricLoader {
    static FabricLoader getInstance() {
        return StandinLoader.INSTANCE;
    }

    /** The game's config directory (created by the stand-in boot). */
    Path getConfigDir();

    /** The stand-in's one loader instance: its config dir is the booted host's. */
    final class StandinLoader implements FabricLoader {
        static final StandinLoader INSTANCE = new StandinLoader();

        private StandinLoader() {
        }

        @Override
        public Path getConfigDir() {
            return standin.Host.configDir();
        }
    }
}
