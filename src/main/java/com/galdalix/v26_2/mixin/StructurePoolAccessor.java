/*
 * Mixin accessor that reaches into StructureTemplatePool's private templates and rawTemplates
 * fields. The getters return the pool's own list objects, so changes made through them affect the
 * pool directly. The setter replaces rawTemplates outright.
 */
package com.galdalix.v26_2.mixin;

import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the live element list + count pairs behind a {@link StructureTemplatePool}. */
@Mixin(StructureTemplatePool.class)
public interface StructurePoolAccessor {

    @Accessor("templates")
    ObjectArrayList<StructurePoolElement> galdalix$elements();

    @Accessor("rawTemplates")
    List<Pair<StructurePoolElement, Integer>> galdalix$elementCounts();

    @Accessor("rawTemplates")
    @Mutable
    void galdalix$setElementCounts(List<Pair<StructurePoolElement, Integer>> elementCounts);
}
