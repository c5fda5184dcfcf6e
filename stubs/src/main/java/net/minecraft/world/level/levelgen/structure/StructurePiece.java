// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.level.levelgen.structure;

/** One piece of a structure start, with its box. */
public abstract class StructurePiece {
    protected BoundingBox boundingBox;

    protected StructurePiece(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }
}
