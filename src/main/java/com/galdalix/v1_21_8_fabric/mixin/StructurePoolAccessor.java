package com.galdalix.v1_21_8_fabric.mixin;

import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.class_3784;
import net.minecraft.class_3785;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes a structure pool's element list and its weighted element counts. The element counts
 * are mutable so they can be replaced.
 */
@Mixin(class_3785.class)
public interface StructurePoolAccessor {

    @Accessor("field_16680")
    ObjectArrayList<class_3784> galdalix$elements();

    /**
     * The getter and the setter below both use the same field.
     */
    @Accessor("field_16864")
    List<Pair<class_3784, Integer>> galdalix$elementCounts();

    @Accessor("field_16864")
    @Mutable
    void galdalix$setElementCounts(List<Pair<class_3784, Integer>> elementCounts);
}
