// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** Structure starts of a level, found through the chunks' references. */
public class StructureManager {
    private final Level level;

    public StructureManager(Level level) {
        this.level = level;
    }

    /** The valid starts referencing this chunk whose structure passes the predicate. */
    public List<StructureStart> startsForStructure(ChunkPos chunkPos, Predicate<Structure> predicate) {
        List<StructureStart> result = new ArrayList<>();
        LevelChunk chunk = level.getChunk(chunkPos.x(), chunkPos.z());
        for (Map.Entry<Structure, LongSet> entry : chunk.getAllReferences().entrySet()) {
            Structure structure = entry.getKey();
            if (!predicate.test(structure)) {
                continue;
            }
            for (LongIterator it = entry.getValue().iterator(); it.hasNext(); ) {
                ChunkPos startChunk = ChunkPos.unpack(it.nextLong());
                StructureStart start = level.getChunk(startChunk.x(), startChunk.z()).getStartForStructure(structure);
                if (start != null && start.isValid() && !result.contains(start)) {
                    result.add(start);
                }
            }
        }
        return result;
    }
}
