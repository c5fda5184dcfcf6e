package com.galdalix.v1_21_11_fabric.mixin;

import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.class_3784;
import net.minecraft.class_3785;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for private structure pool fields: the element list and the per-element weights.
 */
@Mixin(class_3785.class)
public interface StructurePoolAccessor {
    /** The pool's element list. */
    @Accessor("field_16680")
    ObjectArrayList<class_3784> galdalix$elements();

    /** The per-element weights used for spawn selection: (element, weight) pairs. */
    @Accessor("field_16864")
    List<Pair<class_3784, Integer>> galdalix$elementCounts();

    /** Replace the weight list. */
    @Mutable
    @Accessor("field_16864")
    void galdalix$setElementCounts(List<Pair<class_3784, Integer>> counts);
}
