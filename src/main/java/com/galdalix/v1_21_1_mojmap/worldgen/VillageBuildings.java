/*
 * Adds the police station and hospital templates to the vanilla plains, taiga and snowy village
 * house pools, so they can appear in normal village generation. addToVillages picks the plain or
 * spruce template for each village type and calls add, which appends the element weight times to
 * the pool's element list and records a matching weight pair. The injected flag stops a second run
 * from adding duplicates until reset clears it.
 */
package com.galdalix.v1_21_1_mojmap.worldgen;

import com.mojang.datafixers.util.Pair;
import com.galdalix.v1_21_1_mojmap.Config;
import com.galdalix.v1_21_1_mojmap.GaldaLix;
import com.galdalix.v1_21_1_mojmap.compat.Compat;
import com.galdalix.v1_21_1_mojmap.mixin.StructurePoolAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

public final class VillageBuildings {

    private static final List<String> OAK_VILLAGES = List.of("plains");
    private static final List<String> SPRUCE_VILLAGES = List.of("taiga", "snowy");

    /**
     * Static, so it outlives a single server. reset has to run before another server can inject.
     */
    private static boolean injected;

    private VillageBuildings() {
    }

    public static void addToVillages(MinecraftServer server) {
        Config cfg = Config.get();
        if (!cfg.generateVillageBuildings) return;
        // inject only once until reset() is called
        if (injected) return;
        injected = true;

        Registry<StructureTemplatePool> poolRegistry = Compat.templatePools(server);

        int added = 0;

        for (String v : OAK_VILLAGES) {
            added += add(poolRegistry, v, "galdalix:police_station", cfg.policeStationWeight);
            added += add(poolRegistry, v, "galdalix:hospital", cfg.hospitalWeight);
        }
        for (String v : SPRUCE_VILLAGES) {
            added += add(poolRegistry, v, "galdalix:police_station_spruce", cfg.policeStationWeight);
            added += add(poolRegistry, v, "galdalix:hospital_spruce", cfg.hospitalWeight);
        }

        GaldaLix.LOGGER.info("[GaldaLix] added {} building(s) to the village house pools", added);
    }

    public static void reset() {
        injected = false;
    }

    private static int add(Registry<StructureTemplatePool> poolRegistry, String village, String structure, int weight) {
        if (weight <= 0) return 0;

        // Example: village "taiga" gives minecraft:village/taiga/houses.
        ResourceLocation poolId = ResourceLocation.withDefaultNamespace("village/" + village + "/houses");
        StructureTemplatePool pool = Compat.pool(poolRegistry, ResourceKey.create(Registries.TEMPLATE_POOL, poolId));

        if (pool == null) {
            GaldaLix.LOGGER.warn("[GaldaLix] village pool {} is missing; skipping {}", poolId, structure);
            return 0;
        }

        // A single rigid legacy element is built and shared by every weighted copy.
        StructurePoolElement element = StructurePoolElement.legacy(structure).apply(StructureTemplatePool.Projection.RIGID);
        StructurePoolAccessor acc = (StructurePoolAccessor) pool;

        // The element list holds one entry per unit of weight, so weight 3 adds three copies of
        // the same element.
        for (int i = 0; i < weight; i++) {
            acc.galdalix$elements().add(element);
        }

        List<Pair<StructurePoolElement, Integer>> weighted = new ArrayList<>(acc.galdalix$elementCounts());
        weighted.add(Pair.of(element, weight));
        acc.galdalix$setElementCounts(weighted);

        GaldaLix.LOGGER.info("[GaldaLix] {} -> {} (weight {}, pool now {} entries)",
                poolId, structure, weight, acc.galdalix$elements().size());
        // Counts one per pool changed, so the logged total is a number of pools, not of copies.
        return 1;
    }
}
