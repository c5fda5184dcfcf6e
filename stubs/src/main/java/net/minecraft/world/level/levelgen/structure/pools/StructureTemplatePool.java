// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

/**
 * A weighted pool of elements: {@code rawTemplates} holds (element, weight) pairs and {@code templates}
 * holds each element weight times. The mod's accessor mixin reads and replaces these fields.
 */
public class StructureTemplatePool {
    private final List<Pair<StructurePoolElement, Integer>> rawTemplates;
    private ObjectArrayList<StructurePoolElement> templates;

    public StructureTemplatePool(List<Pair<StructurePoolElement, Integer>> rawTemplates) {
        this.rawTemplates = List.copyOf(rawTemplates);
        this.templates = new ObjectArrayList<>();
        for (Pair<StructurePoolElement, Integer> entry : this.rawTemplates) {
            for (int i = 0; i < entry.getSecond(); i++) {
                templates.add(entry.getFirst());
            }
        }
    }

    /** The weighted entries (stand-in read access). */
    public List<StructurePoolElement> getTemplates() {
        return java.util.Collections.unmodifiableList(templates);
    }

    /** The (element, weight) pairs (stand-in read access). */
    public List<Pair<StructurePoolElement, Integer>> getRawTemplates() {
        return rawTemplates;
    }

    /** How an element is fitted to the terrain. */
    public enum Projection {
        TERRAIN_MATCHING,
        RIGID
    }
}
