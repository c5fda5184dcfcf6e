package com.galdalix.v26_2.worldgen;

import com.mojang.datafixers.util.Pair;
import com.galdalix.v26_2.Config;
import com.galdalix.v26_2.GaldaLix;
import com.galdalix.v26_2.compat.Compat;
import com.galdalix.v26_2.mixin.StructurePoolAccessor;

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
 * Adds the police station and hospital to the vanilla village house pools as single piece
 * structures, so they generate like any other house with the configured weights.
 *
 * <p>Injection happens once per server; {@link #reset()} allows it again for the next one.
 */
public final class VillageBuildings {

    /**
     * Village types whose house pools get the oak or the spruce templates.
     */
    private static final List<String> OAK_VILLAGES = List.of("plains");
    /**
     * Pools are looked up as "minecraft:village/<type>/houses", for example village/snowy/houses.
     */
    private static final List<String> SPRUCE_VILLAGES = List.of("taiga", "snowy");

    /**
     * Static, so it outlives the server until reset() clears it.
     */
    private static boolean injected;

    private VillageBuildings() {
    }

    public static void addToVillages(MinecraftServer server) {
        Config cfg = Config.get();
        if (!cfg.generateVillageBuildings) return;
        // Checked after the config switch, so a run with the buildings disabled never sets the
        // flag.
        if (injected) return;
        // Set before any pool is touched, so even a run that adds nothing is not repeated.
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

    /**
     * Clears the injected flag so the next server adds the buildings again.
     */
    public static void reset() {
        injected = false;
    }

    /**
     * Adds {@code weight} copies of the structure to the pool's elements and records it in the
     * element counts, since vanilla reads both. Returns 1 if it was added, otherwise 0.
     */
    private static int add(Registry<StructureTemplatePool> pools, String village, String structure, int weight) {
        // A weight of zero or less leaves the pool untouched.
        if (weight <= 0) return 0;

        Identifier poolId = Identifier.withDefaultNamespace("village/" + village + "/houses");
        StructureTemplatePool pool = Compat.pool(pools, ResourceKey.create(Registries.TEMPLATE_POOL, poolId));
        if (pool == null) {
            // A data pack may have removed this pool; skip it.
            GaldaLix.LOGGER.warn("[GaldaLix] village pool {} is missing; skipping {}", poolId, structure);
            return 0;
        }

        StructurePoolElement element = StructurePoolElement.legacy(structure)
                .apply(StructureTemplatePool.Projection.RIGID);
        StructurePoolAccessor accessor = (StructurePoolAccessor) pool;
        for (int i = 0; i < weight; i++) {
            // The same element instance is added weight times; for example, weight 3 adds three
            // entries and so raises its share of random picks.
            accessor.galdalix$elements().add(element);
        }
        // The counts are copied into a new list and set back, so the list held by the pool is
        // never changed in place.
        List<Pair<StructurePoolElement, Integer>> counts = new ArrayList<>(accessor.galdalix$elementCounts());
        counts.add(Pair.of(element, weight));
        accessor.galdalix$setElementCounts(counts);

        GaldaLix.LOGGER.info("[GaldaLix] {} -> {} (weight {}, pool now {} entries)",
                poolId, structure, weight, accessor.galdalix$elements().size());
        // Counts pools changed, not entries, so the total logged is one per building per pool.
        return 1;
    }
}
