/*
 * Gives access to a structure template pool's weighted element list and its expanded element list.
 * A setter can replace the weighted list even though the field is final.
 */
package com.galdalix.v1_21_11_mojmap.mixin;

import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes {@link StructureTemplatePool}'s internal element lists.
 */
@Mixin(StructureTemplatePool.class)
public interface StructurePoolAccessor {
    @Accessor("templates")
    ObjectArrayList<StructurePoolElement> galdalix$elements();

    @Accessor("rawTemplates")
    List<Pair<StructurePoolElement, Integer>> galdalix$elementCounts();

    @Accessor("rawTemplates")
    @Mutable
    void galdalix$setElementCounts(List<Pair<StructurePoolElement, Integer>> value);
}
