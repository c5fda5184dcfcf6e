// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/** The templates a level knows by id. The stand-in holds none until add(...) puts one in. */
public class StructureTemplateManager {
    private final Map<Identifier, StructureTemplate> templates = new LinkedHashMap<>();

    public Optional<StructureTemplate> get(Identifier id) {
        return Optional.ofNullable(templates.get(id));
    }

    /** Stand-in: makes a template available under the id. */
    public void add(Identifier id, StructureTemplate template) {
        templates.put(id, template);
    }
}
