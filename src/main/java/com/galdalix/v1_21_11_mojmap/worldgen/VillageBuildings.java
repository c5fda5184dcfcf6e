package com.galdalix.v1_21_11_mojmap.worldgen;

import com.mojang.datafixers.util.Pair;
import com.galdalix.v1_21_11_mojmap.Config;
import com.galdalix.v1_21_11_mojmap.GaldaLix;
import com.galdalix.v1_21_11_mojmap.compat.Compat;
import com.galdalix.v1_21_11_mojmap.mixin.StructurePoolAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

/**
 * Adds the custom buildings to the vanilla village house pools so they can generate as part
 * of a village.
 */
public final class VillageBuildings {

    // Village house pools that get the oak templates.
    private static final List<String> OAK_VILLAGES = List.of("plains");

    // Village house pools that get the spruce templates.
    private static final List<String> SPRUCE_VILLAGES = List.of("taiga", "snowy");

    // Set once the pools have been extended; cleared by reset().
    private static boolean injected;

    private VillageBuildings() {}

    /**
     * Inserts the custom buildings into the house pools, once until {@link #reset()}.
     * {@code StructurePoolElement.legacy} resolves the template by string.
     */
    public static void addToVillages(MinecraftServer server) {
        Config cfg = Config.get();
        if (!cfg.generateVillageBuildings) {
            return;
        }
        // Checked after the config flag, so a call while generation is disabled leaves the guard
        // clear.
        if (injected) {
            return;
        }
        // Set before any pool is touched, so missing pools or a failing add are not retried until
        // reset().
        injected = true;

        Registry<StructureTemplatePool> pools = Compat.templatePools(server);
        int added = 0;
        // Only the police station and hospital go into the pools. Oak and spruce share the same
        // weights.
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

    /** Clears the guard so the next addToVillages call extends the pools again. */
    public static void reset() {
        injected = false;
    }

    /**
     * Appends a structure to the pool {@code minecraft:village/<village>/houses} through the
     * pool accessor. A weight of 0 disables it. Returns 1 when it was added, otherwise 0.
     */
    private static int add(Registry<StructureTemplatePool> pools, String village,
                           String structure, int weight) {
        if (weight <= 0) {
            return 0;
        }
        // For "plains" this is minecraft:village/plains/houses.
        Identifier poolId = Identifier.withDefaultNamespace("village/" + village + "/houses");
        StructureTemplatePool pool = Compat.pool(pools, ResourceKey.create(Registries.TEMPLATE_POOL, poolId));
        if (pool == null) {
            GaldaLix.LOGGER.warn("[GaldaLix] village pool {} is missing; skipping {}", poolId, structure);
            return 0;
        }

        // RIGID places the template as it is, without bending it to the terrain. One element
        // object is shared by all its copies.
        StructurePoolElement element = StructurePoolElement.legacy(structure)
                .apply(StructureTemplatePool.Projection.RIGID);

        StructurePoolAccessor accessor = (StructurePoolAccessor) pool;
        // One copy in the flat element list per unit of weight.
        for (int i = 0; i < weight; i++) {
            accessor.galdalix$elements().add(element);
        }
        // Record the element and its weight in the weighted list as well.
        List<Pair<StructurePoolElement, Integer>> counts = new ArrayList<>(accessor.galdalix$elementCounts());
        counts.add(Pair.of(element, weight));
        accessor.galdalix$setElementCounts(counts);
        GaldaLix.LOGGER.info("[GaldaLix] {} -> {} (weight {}, pool now {} entries)",
                poolId, structure, weight, accessor.galdalix$elements().size());
        return 1;
    }
}
