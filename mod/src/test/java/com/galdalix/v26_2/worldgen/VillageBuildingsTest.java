/*
 * Checks that starting a server adds the mod's police station and hospital templates to some
 * village house pools, with the configured weights. Each test drives `restart`, which writes a
 * config and reloads it on the running server. `restart` then stops that server, starts a new one
 * in a fresh world folder and returns what was printed to stderr during startup. `added` then
 * reads a village's house pool from the new server's registry.
 */
package com.galdalix.v26_2.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalix.v26_2.ServerTest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The police station and hospital join the village house pools when a server starts. */
class VillageBuildingsTest extends ServerTest {
    /**
     * Each restart gets its own subfolder (world0, world1, …), so no server opens a folder an
     * earlier one used.
     */
    @TempDir
    Path worlds;
    /**
     * Number of servers started so far; it names the next world folder.
     */
    private int restarts;

    @Test
    void buildingsJoinTheHousePoolsOncePerServer() throws IOException {
        String config = "{ \"generateVillageBuildings\": true, \"policeStationWeight\": 3, \"hospitalWeight\": 2 }";
        restart(config);
        // The second start uses the same config, and the check still expects x3 rather than x6, so
        // entries from the first server must not pile up.
        restart(config);
        assertEquals(List.of("galdalix:police_station x3", "galdalix:hospital x2"), added("plains"));
        assertEquals(List.of("galdalix:police_station_spruce x3", "galdalix:hospital_spruce x2"), added("taiga"));
        assertEquals(List.of("galdalix:police_station_spruce x3", "galdalix:hospital_spruce x2"), added("snowy"));
        // Desert gets no entries, while snowy gets the spruce variants just as taiga does.
        assertEquals(List.of(), added("desert"));
    }

    @Test
    void aMissingPoolIsSkippedWithAWarning() throws IOException {
        // Only the taiga pool is removed, and the config gives no weights, so the checks below
        // expect 2 for each building.
        String log = restart("{ \"generateVillageBuildings\": true }", "village/taiga/houses");
        assertTrue(log.contains("village pool minecraft:village/taiga/houses is missing; skipping "
                + "galdalix:police_station_spruce"), log);
        assertEquals(List.of("galdalix:police_station x2", "galdalix:hospital x2"), added("plains"));
        assertEquals(List.of("galdalix:police_station_spruce x2", "galdalix:hospital_spruce x2"), added("snowy"));
    }

    @Test
    void aWeightOfZeroOrTheSwitchOffAddsNothing() throws IOException {
        restart("{ \"generateVillageBuildings\": true, \"policeStationWeight\": 0 }");
        // A weight of 0 drops the police station, while the hospital keeps its weight of 2.
        assertEquals(List.of("galdalix:hospital x2"), added("plains"));
        restart("{ \"generateVillageBuildings\": false }");
        assertEquals(List.of(), added("plains"));
        assertEquals(List.of(), added("snowy"));
    }

    /**
     * The admin edits the config, reloads it and restarts: the old server stops, a new one (without the named pools
     * in its data) starts. Returns what the mod logged meanwhile.
     */
    private String restart(String config, String... missingPools) throws IOException {
        Files.writeString(Host.configDir().resolve("galdalix.json"), config);
        // The reload runs on the old server, before it stops, so the new server starts with the
        // config just written.
        run(server.createCommandSourceStack(), "galdalix reload");
        server.stop();
        server = new MinecraftServer(worlds.resolve("world" + restarts++));
        // The pools are removed before start, so they are already gone when the pool entries are
        // added during startup.
        for (String pool : missingPools)
            ((MappedRegistry<?>) server.registryAccess().lookupOrThrow(Registries.TEMPLATE_POOL))
                    .remove(Identifier.withDefaultNamespace(pool));
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The autoflushing stream collects everything written to stderr while the server starts.
        System.setErr(new PrintStream(log, true));
        try {
            server.start();
        } finally {
            // Restoring stderr in finally keeps it correct even if start throws.
            System.setErr(err);
        }
        level = server.overworld();
        // The captured text is also echoed to the real stderr, so it still shows in the test
        // output.
        err.print(log);
        return log.toString();
    }

    /** The mod's entries of a village type's house pool, as "template xN", checked against the weighted list. */
    private List<String> added(String village) {
        StructureTemplatePool pool = server.registryAccess().lookupOrThrow(Registries.TEMPLATE_POOL)
                .getValue(Identifier.withDefaultNamespace("village/" + village + "/houses"));
        // A raw template is an (element, weight) pair. Each pair whose location starts with
        // galdalix: is checked against the expanded list, where weight 3 must mean three entries
        // identical (==) to that element.
        return pool.getRawTemplates().stream()
                .filter(pair -> template(pair.getFirst()).startsWith("galdalix:"))
                .map(pair -> {
                    long copies = pool.getTemplates().stream().filter(e -> e == pair.getFirst()).count();
                    assertEquals((long) pair.getSecond(), copies, "weighted copies of " + template(pair.getFirst()));
                    return template(pair.getFirst()) + " x" + pair.getSecond();
                })
                .toList();
    }

    private static String template(Object element) {
        // The cast throws ClassCastException for any element that is not a SinglePoolElement,
        // including the pool's own entries.
        return ((SinglePoolElement) element).getTemplateLocation().toString();
    }
}
