package com.galdalix.v1_21_1_mojmap.mixin;

import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes a jigsaw pool's element list and its {@code rawTemplates} element/weight pairs,
 * including a setter for replacing the latter.
 */
@Mixin(StructureTemplatePool.class)
public interface StructurePoolAccessor {
    /**
     * templates is the element list that picks are drawn from. rawTemplates holds element/weight
     * pairs.
     */
    @Accessor("templates")
    ObjectArrayList<StructurePoolElement> galdalix$elements();

    @Accessor("rawTemplates")
    List<Pair<StructurePoolElement, Integer>> galdalix$elementCounts();

    @Accessor("rawTemplates")
    @Mutable
    void galdalix$setElementCounts(List<Pair<StructurePoolElement, Integer>> elementCounts);
}
