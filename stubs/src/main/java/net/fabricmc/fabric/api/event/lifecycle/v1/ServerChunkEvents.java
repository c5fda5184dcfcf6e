// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/** Chunk callbacks of a server level. */
public final class ServerChunkEvents {
    public static final Event<Load> CHUNK_LOAD = Event.create(listeners -> (level, chunk, isNew) -> {
        for (Load l : listeners)
            l.onChunkLoad(level, chunk, isNew);
    });

    private ServerChunkEvents() {
    }

    @FunctionalInterface
    public interface Load {
        void onChunkLoad(ServerLevel level, LevelChunk chunk, boolean isNew);
    }
}
