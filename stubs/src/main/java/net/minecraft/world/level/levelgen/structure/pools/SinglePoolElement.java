// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.level.levelgen.structure.pools;

import net.minecraft.resources.Identifier;

/** A pool element made of one structure template. */
public class SinglePoolElement extends StructurePoolElement {
    private final Identifier template;

    public SinglePoolElement(String template, StructureTemplatePool.Projection projection) {
        super(projection);
        Identifier id = Identifier.tryParse(template);
        if (id == null) {
            throw new IllegalArgumentException("Invalid template id: " + template);
        }
        this.template = id;
    }

    public Identifier getTemplateLocation() {
        return template;
    }

    @Override
    public String toString() {
        return "Single[" + template + "]";
    }
}
