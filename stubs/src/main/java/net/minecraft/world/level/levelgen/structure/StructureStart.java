// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.world.level.ChunkPos;

/** A generated structure: its kind, its start chunk and its pieces. */
public class StructureStart {
    private final Structure structure;
    private final ChunkPos chunkPos;
    private final List<StructurePiece> pieces;
    private final BoundingBox boundingBox;

    public StructureStart(Structure structure, ChunkPos chunkPos, List<StructurePiece> pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.pieces = List.copyOf(pieces);
        BoundingBox box = null;
        for (StructurePiece piece : this.pieces) {
            box = box == null ? piece.getBoundingBox() : box.encapsulate(piece.getBoundingBox());
        }
        this.boundingBox = box;
    }

    public boolean isValid() {
        return !pieces.isEmpty();
    }

    /** The box around all pieces. */
    public BoundingBox getBoundingBox() {
        if (boundingBox == null) {
            throw new IllegalStateException("Unable to calculate boundingbox without pieces");
        }
        return boundingBox;
    }

    public List<StructurePiece> getPieces() {
        return pieces;
    }

    public Structure getStructure() {
        return structure;
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }
}
