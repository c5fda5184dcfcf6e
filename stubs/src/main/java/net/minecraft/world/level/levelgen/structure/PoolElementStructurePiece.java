// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;

/** A piece made from a pool element (a village house, a street, ...). */
public class PoolElementStructurePiece extends StructurePiece {
    public PoolElementStructurePiece(StructurePoolElement element, BoundingBox boundingBox) {
        super(boundingBox);
    }

    /** A piece with no element, for tests. */
    public PoolElementStructurePiece(BoundingBox boundingBox) {
        this(null, boundingBox);
    }
}
