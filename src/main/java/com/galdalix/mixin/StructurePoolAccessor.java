package com.galdalix.mixin;

import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.class_3784;
import net.minecraft.class_3785;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Access to a {@link class_3785}'s element lists: the raw {@link #galdalix$elements} list and the
 * {@link #galdalix$elementCounts weighted} list, which can also be replaced.
 */
@Mixin(class_3785.class)
public interface StructurePoolAccessor {

    @Accessor("field_16680")
    ObjectArrayList<class_3784> galdalix$elements();

    /**
     * The getter and the setter both target field_16864.
     */
    @Accessor("field_16864")
    List<Pair<class_3784, Integer>> galdalix$elementCounts();

    @Accessor("field_16864")
    @Mutable
    void galdalix$setElementCounts(List<Pair<class_3784, Integer>> elementCounts);
}
