/*
 * Checks the mayor role on a running server: taking and holding office, choosing the village
 * priority, hiring jobless adults into roles, and commissioning buildings. Each test places
 * villagers, beds and job-site blocks, ticks the server, and reads the results from villager
 * professions, the "galdalix village" command output and the build sites held by SiteStore.
 * siteJobBlocks tells apart three cases: no site at all (null), a site with no job block (an empty
 * list, the bunkhouse), and a site for a particular job block.
 */
package com.galdalix.v26_2.role;

import static com.galdalix.v26_2.VillageLife.at;
import static com.galdalix.v26_2.VillageLife.config;
import static com.galdalix.v26_2.VillageLife.kill;
import static com.galdalix.v26_2.VillageLife.run;
import static standin.Scene.spawn;
import static com.galdalix.v26_2.VillageLife.stock;
import static com.galdalix.v26_2.VillageLife.value;
import static com.galdalix.v26_2.VillageLife.village;
import static com.galdalix.v26_2.VillageLife.worker;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalix.v26_2.ServerTest;
import com.galdalix.v26_2.build.BuildSite;
import com.galdalix.v26_2.build.SiteStore;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Scene;

class MayorTest extends ServerTest {
    private static final BlockPos CENTER = new BlockPos(0, 64, 0);

    @BeforeEach
    void defaults() {
        // An empty config object, so each test starts without overrides unless it sets its own.
        config(server, "{}");
    }

    private static String profession(Villager villager) {
        // Gives the profession key as text, such as "galdalix:police", or "minecraft:none" for a
        // villager without a job.
        return villager.getVillagerData().profession().unwrapKey().orElseThrow().identifier().toString();
    }

    private static String mayorShown(List<String> village) {
        // The village report shows the mayor as the first 8 characters of its UUID, which the
        // tests compare against.
        return value(village, "mayor");
    }

    /** The job-site blocks of the one open build site within 48 blocks of {@code center}, or null for none. */
    private List<Block> siteJobBlocks(BlockPos center) {
        // Comparing squared distances against 48 * 48 = 2304 avoids a square root. More than one
        // site nearby fails the assertion below.
        List<BuildSite> near = SiteStore.INSTANCE.sites(level).stream()
                .filter(s -> s.anchor().distSqr(center) <= 48 * 48).toList();
        if (near.isEmpty())
            return null;
        assertEquals(1, near.size());
        // Only blocks not yet placed and in the galdalix namespace are kept, which leaves the
        // job-site blocks. A plain house therefore gives an empty list.
        return near.get(0).remaining().stream().map(t -> t.state().getBlock())
                .filter(b -> BuiltInRegistries.BLOCK.getKey(b).getNamespace().equals("galdalix")).toList();
    }

    private void beds(BlockPos center, int n) {
        // The beds go in a row at z + 12, 3 blocks apart, starting at x - 10. For n = 4 they stand
        // at x -10, -7, -4 and -1.
        for (int i = 0; i < n; i++)
            Scene.bed(level, center.offset(-10 + 3 * i, 0, 12));
    }

    @Test
    void takesOfficeSetsPriorityHiresAndCommissionsABunkhouse() {
        village(level, CENTER, 60);
        Villager mayor = Scene.villager(level, CENTER.offset(2, 0, 2), "galdalix:mayor", 2);
        Villager jobless = Scene.villager(level, CENTER.offset(-3, 0, 0), null, 1);

        server.tick(100);

        List<String> village = run(at(level, CENTER), "galdalix village");
        assertEquals(mayor.getUUID().toString().substring(0, 8), mayorShown(village));
        // Stock 64 is above a quarter of the cap (128): the village explores.
        assertEquals("explore", value(village, "priority"));
        // Police (quota 5, no workstation needed) is the role furthest below its quota.
        assertEquals("galdalix:police", profession(jobless));
        assertEquals("1", value(village, "police"));
        assertTrue(village.contains("  mayor: 1"), String.join("\n", village));
        // Two adults and no beds: a bunkhouse (no job site) for buildingCommissionCost 32.
        assertEquals(List.of(), siteJobBlocks(CENTER));
        assertEquals("32", value(village, "stock"));
    }

    @Test
    void holdsOneOfficePerVillageUntilItLapses() {
        village(level, CENTER, 60);
        beds(CENTER, 4);
        Villager a = Scene.villager(level, CENTER.offset(2, 0, 2), "galdalix:mayor", 2);
        Villager b = Scene.villager(level, CENTER.offset(-2, 0, 2), "galdalix:mayor", 2);
        server.tick(100);

        // Both villagers start as mayor, and the test does not fix which one wins, so the holder
        // is found afterwards by profession.
        List<Villager> mayors = List.of(a, b).stream().filter(v -> profession(v).equals("galdalix:mayor")).toList();
        assertEquals(1, mayors.size());
        Villager holder = mayors.get(0);
        Villager resigned = holder == a ? b : a;
        assertTrue(resigned.getVillagerData().profession().is(VillagerProfession.NONE));
        assertEquals(holder.getUUID().toString().substring(0, 8), mayorShown(run(at(level, CENTER), "galdalix village")));

        // The office holder dies; more than 600 ticks later a newcomer may take the office.
        kill(holder);
        // 700 ticks is more than the 600-tick lapse, so the office is free again.
        server.tick(700);
        Villager c = Scene.villager(level, CENTER.offset(0, 0, -3), "galdalix:mayor", 2);
        server.tick(100);
        assertEquals("galdalix:mayor", profession(c));
        assertEquals(c.getUUID().toString().substring(0, 8), mayorShown(run(at(level, CENTER), "galdalix village")));
    }

    @Test
    void hiresTheNearestJoblessAdultForTheShortestRoleWithAFreeWorkstation() {
        village(level, CENTER, 60);
        beds(CENTER, 6);
        Scene.villager(level, CENTER.offset(2, 0, 2), "galdalix:mayor", 2);
        // Five police at x -8, -6, -4, -2 and 0 fill the police quota of 5, so police is no longer
        // the role furthest below its quota.
        for (int i = 0; i < 5; i++)
            Scene.villager(level, CENTER.offset(-8 + 2 * i, 0, -6), "galdalix:police", 2);
        // The builder's workbench is taken (no space left); the feed trough is free, and farther than 48 blocks
        // from the jobless villagers, so none of them takes it on its own before the mayor's census.
        BlockPos bench = CENTER.offset(8, 0, 0);
        level.setBlock(bench, Scene.block("galdalix:builder_workbench").defaultBlockState(), Block.UPDATE_ALL);
        // Taking the workbench's point of interest marks it occupied, so the builder role has no
        // free workstation.
        level.getPoiManager().take(bench);
        level.setBlock(CENTER.offset(-55, 0, 0), Scene.block("galdalix:feed_trough").defaultBlockState(), Block.UPDATE_ALL);
        Villager baby = Scene.villager(level, CENTER.offset(1, 0, 0), null, 1);
        baby.setBaby(true);
        // The villager 3 blocks from the center is nearer than the one 12 away, so only it is
        // hired. The baby is never hired.
        Villager near = Scene.villager(level, CENTER.offset(3, 0, 0), null, 1);
        Villager far = Scene.villager(level, CENTER.offset(12, 0, 0), null, 1);

        server.tick(100);

        assertEquals("galdalix:breeder", profession(near));
        // The new breeder is hired at level 2.
        assertEquals(2, near.getVillagerData().level());
        assertEquals("minecraft:none", profession(far));
        assertEquals("minecraft:none", profession(baby));
        assertEquals("1", value(run(at(level, CENTER), "galdalix village"), "breeder"));
    }

    @Test
    void commissionsTheBuildingTheVillageLacks() {
        // The four villages lie 300 blocks apart so that each is its own village. Each adds one
        // more building: village 0 has no beds, village 1 has beds, village 2 has beds and a
        // hospital job block, and village 3 also has a police desk.
        BlockPos[] centers = {CENTER, new BlockPos(300, 64, 0), new BlockPos(600, 64, 0), new BlockPos(900, 64, 0)};
        for (int i = 0; i < centers.length; i++) {
            BlockPos c = centers[i];
            village(level, c, 50);
            Scene.villager(level, c.offset(2, 0, 2), "galdalix:mayor", 2);
            if (i == 0)
                continue; // no beds
            beds(c, 2);
            if (i >= 2)
                level.setBlock(c.offset(-5, 0, -5), Scene.block("galdalix:apothecary_table").defaultBlockState(), Block.UPDATE_ALL);
            if (i >= 3)
                level.setBlock(c.offset(5, 0, -5), Scene.block("galdalix:police_desk").defaultBlockState(), Block.UPDATE_ALL);
        }

        server.tick(100);

        assertEquals(List.of(), siteJobBlocks(centers[0]));
        assertEquals(List.of(Scene.block("galdalix:apothecary_table")), siteJobBlocks(centers[1]));
        assertEquals(List.of(Scene.block("galdalix:police_desk")), siteJobBlocks(centers[2]));
        assertEquals(null, siteJobBlocks(centers[3]));
        // Village 3 lacks nothing, so nothing is commissioned and its stock stays at 64.
        assertEquals(64, stock(level, centers[3]));
    }

    @Test
    void commissionsNothingItCannotPlaceOrPayFor() {
        // An island too small for a 7 x 7 house: the cost is refunded.
        village(level, CENTER, 6);
        Scene.villager(level, CENTER.offset(2, 0, 2), "galdalix:mayor", 2);
        server.tick(100);
        assertEquals(null, siteJobBlocks(CENTER));
        assertEquals(64, stock(level, CENTER));

        // A village with less than buildingCommissionCost (32) in stock commissions nothing.
        config(server, "{ \"villageStartingStock\": 20 }");
        BlockPos poor = new BlockPos(300, 64, 0);
        village(level, poor, 50);
        Scene.villager(level, poor.offset(2, 0, 2), "galdalix:mayor", 2);
        server.tick(100);
        assertEquals(null, siteJobBlocks(poor));
        assertEquals(20, stock(level, poor));
    }

    @Test
    void priorityFollowsWhatTheVillageNeedsMost() {
        // A census every 100 ticks makes sure the priority is recomputed within each 150-tick
        // step.
        config(server, "{ \"mayorCensusInterval\": 100 }");
        village(level, CENTER, 60);
        beds(CENTER, 4);
        Scene.villager(level, CENTER.offset(2, 0, 2), "galdalix:mayor", 2);
        worker(level, CENTER.offset(-4, 0, 4), "galdalix:lamplighter_post", "galdalix:night_scout");
        List<String> seen = new java.util.ArrayList<>();
        server.tick(150);
        seen.add(value(run(at(level, CENTER), "galdalix village"), "priority"));
        // At night a village with a night scout wants light.
        level.setDayTime(13000);
        server.tick(150);
        seen.add(value(run(at(level, CENTER), "galdalix village"), "priority"));
        // A zombie inside the village beats everything.
        spawn(level, EntityType.ZOMBIE, CENTER.offset(-6, 0, -6));
        server.tick(150);
        seen.add(value(run(at(level, CENTER), "galdalix village"), "priority"));
        // The test expects the priority to go from explore by day, to light at night, to
        // under_attack once a zombie is inside.
        assertEquals(List.of("explore", "light", "under_attack"), seen);
    }
}
