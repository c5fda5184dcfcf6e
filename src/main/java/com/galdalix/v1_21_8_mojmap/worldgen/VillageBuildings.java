package com.galdalix.v1_21_8_mojmap.worldgen;

import com.mojang.datafixers.util.Pair;
import com.galdalix.v1_21_8_mojmap.Config;
import com.galdalix.v1_21_8_mojmap.GaldaLix;
import com.galdalix.v1_21_8_mojmap.compat.Compat;
import com.galdalix.v1_21_8_mojmap.mixin.StructurePoolAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

/**
 * Grows Police Stations and Hospitals inside natural villages.
 *
 * <p>Each building is added to the village house pools with the weight the config holds; a
 * weight of zero or less leaves it out.
 */
public final class VillageBuildings {

    /** Village types whose house pools get the oak or the spruce buildings. */
    private static final List<String> OAK_VILLAGES = List.of("plains");
    private static final List<String> SPRUCE_VILLAGES = List.of("taiga", "snowy");

    /**
     * Set before any pool is touched, so a call that throws partway still counts as done until
     * reset().
     */
    private static boolean injected;

    private VillageBuildings() {}

    /** Adds our buildings to the village house pools. */
    public static void addToVillages(MinecraftServer server) {
        Config cfg = Config.get();
        if (!cfg.generateVillageBuildings) return;
        if (injected) return; // only once until reset()
        injected = true;

        Registry<StructureTemplatePool> pools = Compat.templatePools(server);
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

    /** Lets the next addToVillages call inject again. */
    public static void reset() {
        injected = false;
    }

    private static int add(Registry<StructureTemplatePool> pools, String village,
                           String structure, int weight) {
        // A weight of zero or less adds nothing and counts as no pool changed.
        if (weight <= 0) return 0;
        // For example village "plains" gives minecraft:village/plains/houses.
        ResourceLocation poolId = ResourceLocation.withDefaultNamespace("village/" + village + "/houses");
        StructureTemplatePool pool = Compat.pool(pools, ResourceKey.create(Registries.TEMPLATE_POOL, poolId));
        if (pool == null) {
            GaldaLix.LOGGER.warn("[GaldaLix] village pool {} is missing; skipping {}", poolId, structure);
            return 0;
        }
        StructurePoolElement element = StructurePoolElement
                .legacy(structure)
                .apply(StructureTemplatePool.Projection.RIGID);
        StructurePoolAccessor accessor = (StructurePoolAccessor) pool;
        // The same element instance goes into the flat list weight times, so weight 3 means three
        // entries.
        for (int i = 0; i < weight; i++) accessor.galdalix$elements().add(element);
        // The pool also keeps the weighted element list; both have to know about the entry.
        List<Pair<StructurePoolElement, Integer>> counts = new ArrayList<>(accessor.galdalix$elementCounts());
        // The element-count list is copied, extended and set back instead of being changed in
        // place.
        counts.add(Pair.of(element, weight));
        accessor.galdalix$setElementCounts(counts);
        GaldaLix.LOGGER.info("[GaldaLix] {} -> {} (weight {}, pool now {} entries)",
                poolId, structure, weight, accessor.galdalix$elements().size());
        // Counts pools changed, not copies added.
        return 1;
    }
}
