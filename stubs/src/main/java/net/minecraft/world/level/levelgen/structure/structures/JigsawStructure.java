// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.Structure;

/** A structure assembled from a start template pool (villages, outposts). */
public class JigsawStructure extends Structure {
    private final Identifier startPool;

    public JigsawStructure(Identifier startPool) {
        this.startPool = startPool;
    }

    @Override
    public String toString() {
        return "JigsawStructure{" + startPool + "}";
    }
}
