// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.function.Function;

/** One entry of a template pool. */
public abstract class StructurePoolElement {
    protected StructurePoolElement(StructureTemplatePool.Projection projection) {
    }

    /** A single-template element for the template id, given a projection. */
    public static Function<StructureTemplatePool.Projection, ? extends StructurePoolElement> legacy(String id) {
        return projection -> new SinglePoolElement(id, projection);
    }
}
