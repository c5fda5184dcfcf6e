/*
 * Checks that when a plains village is generated, the building placer adds the buildings it lacks,
 * using small templates the test registers under galdalix names. hold builds each template and
 * stores it in the structure manager. generateVillage adds a village structure start, the ground
 * and a grid of dirt paths. sites counts job-site points of interest within 64 blocks. After a few
 * ticks, one test expects every job site and a tenant for each placed building. The other expects
 * a missing template to be logged once and never placed, even after it is added.
 */
package com.galdalix.v26_2.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalix.v26_2.ServerTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

import standin.Scene;

/** A village the carver queues gets the buildings it lacks, placed from the templates the game holds. */
class VillageBuildingPlacerTest extends ServerTest {
    private static final BlockPos CENTER = new BlockPos(8, 64, 8);

    @Test
    void aQueuedVillageGetsEachMissingBuilding() {
        // Each call pairs a template name with the job-site block that the template contains.
        hold("police_station", "police_desk");
        hold("hospital", "apothecary_table");
        hold("shop", "shop_counter");
        generateVillage();
        server.tick(20);

        for (String site : List.of("police_desk", "apothecary_table", "shop_counter", "town_hall_desk"))
            assertTrue(sites(site) > 0, site);
        // One tenant moved in on each placed building's villager spot, whose jigsaw became its final block.
        assertEquals(3, level.getEntitiesOfClass(Villager.class, new AABB(CENTER).inflate(64)).size());
    }

    @Test
    void aMissingTemplateIsLoggedAndNotRetried() {
        hold("police_station", "police_desk");
        hold("shop", "shop_counter");
        generateVillage();
        // System.err is swapped for a buffer to capture the log. The finally block puts the real
        // stream back even if ticking throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            server.tick(20);
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("structure galdalix:hospital is missing from the mod jar"), log.toString());
        assertEquals(1, sites("police_desk"));
        assertEquals(1, sites("shop_counter"));

        // The hospital template is registered only after the failure, and the count stays 0
        // because the placer does not try again.
        hold("hospital", "apothecary_table");
        server.tick(20);
        assertEquals(0, sites("apothecary_table"));
    }

    /** The game holds a small building template: a cobblestone floor, the job site, and a villager spot. */
    private void hold(String template, String jobSite) {
        // The template is a 5 x 5 cobblestone floor at y 0, with the job block at (2, 1, 3) and a
        // jigsaw at (2, 0, 1) that becomes cobblestone once placed. Its size is 5 x 4 x 5.
        StructureTemplate building = new StructureTemplate();
        for (int x = 0; x < 5; x++)
            for (int z = 0; z < 5; z++)
                building.setBlock(new BlockPos(x, 0, z), Blocks.COBBLESTONE.defaultBlockState());
        building.setBlock(new BlockPos(2, 1, 3), Scene.block("galdalix:" + jobSite).defaultBlockState());
        building.setJigsaw(new BlockPos(2, 0, 1), Identifier.withDefaultNamespace("bottom"), "minecraft:cobblestone");
        building.setSize(5, 4, 5);
        level.getStructureManager().add(Identifier.fromNamespaceAndPath("galdalix", template), building);
    }

    /** A plains village generated around CENTER: its start, then its chunks load, with dirt paths every 8 blocks. */
    private void generateVillage() {
        // The bounding box spans -8 to 24 on x and z, so CENTER (8, 64, 8) is its middle.
        level.addStructureStart(new StructureStart(BuiltinStructures.get(BuiltinStructures.VILLAGE_PLAINS),
                new ChunkPos(0, 0), List.of(new PoolElementStructurePiece(new BoundingBox(-8, 60, -8, 24, 70, 24)))));
        Scene.ground(level, CENTER, 56);
        for (int x = -48; x <= 64; x++)
            for (int z = -48; z <= 64; z++)
                if (Math.floorMod(x, 8) == 0 || Math.floorMod(z, 8) == 0)
                    level.setBlock(new BlockPos(x, 63, z), Blocks.DIRT_PATH.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** Job sites of this kind within the village radius. */
    private long sites(String site) {
        // Occupancy.ANY counts both free and claimed job sites, so a site a tenant has taken still
        // counts.
        return level.getPoiManager().getCountInRange(type -> type.is(Identifier.fromNamespaceAndPath("galdalix", site)),
                CENTER, 64, PoiManager.Occupancy.ANY);
    }
}
