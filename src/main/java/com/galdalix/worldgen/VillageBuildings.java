package com.galdalix.worldgen;

import com.mojang.datafixers.util.Pair;
import com.galdalix.Config;
import com.galdalix.GaldaLix;
import com.galdalix.mixin.StructurePoolAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3784;
import net.minecraft.class_3785;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Adds the police station and hospital to vanilla's village house pools, alongside
 * the existing houses rather than instead of them.
 *
 * <p>Houses stay in the pool so villages keep their normal shape; the buildings are
 * separately <em>guaranteed</em> by {@link VillageBuildingPlacer}, which levels ground
 * and places them instead of relying on the weighted roll.</p>
 */
public final class VillageBuildings {

    /** The oak-house pools. Taiga and snowy use the spruce variants. */
    private static final List<String> OAK_VILLAGES = List.of("plains");
    /**
     * Must agree with the substring check in VillageBuildingPlacer.templateId.
     */
    private static final List<String> SPRUCE_VILLAGES = List.of("taiga", "snowy");

    /**
     * This static flag lasts until reset(), so a second call in the same run adds nothing.
     */
    private static boolean injected;

    private VillageBuildings() {}

    /** Adds the buildings to the village house pools, once until {@link #reset()}. */
    public static void addToVillages(MinecraftServer server) {
        Config cfg = Config.get();
        // This is checked before the flag is set, so a call made while disabled does not block a
        // later call made while enabled.
        if (!cfg.generateVillageBuildings) return;
        // Injecting twice would double the weight.
        if (injected) return;
        injected = true;

        class_2378<class_3785> pools = server.method_30611()
            .method_30530(class_7924.field_41249);

        int added = 0;
        for (String village : OAK_VILLAGES) {
            added += add(pools, village, "galdalix:police_station", cfg.policeStationWeight);
            added += add(pools, village, "galdalix:hospital", cfg.hospitalWeight);
        }
        for (String village : SPRUCE_VILLAGES) {
            added += add(pools, village, "galdalix:police_station_spruce", cfg.policeStationWeight);
            added += add(pools, village, "galdalix:hospital_spruce", cfg.hospitalWeight);
        }
        GaldaLix.LOGGER.info("[GaldaLix] added {} building(s) to the village house pools", added);
    }

    public static void reset() { injected = false; }

    private static int add(class_2378<class_3785> pools, String village, String structure, int weight) {
        // A weight of zero or less skips the structure and is not counted as added.
        if (weight <= 0) return 0;
        // For example, "plains" gives the pool path "village/plains/houses".
        class_2960 poolId = class_2960.method_60656("village/" + village + "/houses");
        class_3785 pool = pools.method_29107(class_5321.method_29179(class_7924.field_41249, poolId));
        if (pool == null) {
            GaldaLix.LOGGER.warn("[GaldaLix] village pool {} is missing; skipping {}", poolId, structure);
            return 0;
        }
        class_3784 element = class_3784.method_30425(structure)
            .apply(class_3785.class_3786.field_16687);

        // The element is added weight times; the counts list is kept in step with it.
        StructurePoolAccessor accessor = (StructurePoolAccessor) pool;
        // The elements list gets weight copies, and counts gets a single (element, weight) pair.
        // With weight 3, for example, that is three copies and one pair.
        for (int i = 0; i < weight; i++) accessor.galdalix$elements().add(element);
        List<Pair<class_3784, Integer>> counts =
            new ArrayList<>(accessor.galdalix$elementCounts());
        counts.add(Pair.of(element, weight));
        accessor.galdalix$setElementCounts(counts);
        GaldaLix.LOGGER.info("[GaldaLix] {} -> {} (weight {}, pool now {} entries)",
            poolId, structure, weight, accessor.galdalix$elements().size());
        // Counts one per structure added, not per copy.
        return 1;
    }
}
