package com.galdalix.v26_2.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalix.v26_2.Config;
import com.galdalix.v26_2.GaldaLix;
import com.galdalix.v26_2.ModContent;
import com.galdalix.v26_2.ServerTest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Scene;

class VillageCarverTest extends ServerTest {
    static final List<Block> GUARANTEED = List.of(ModContent.TOWN_HALL_DESK, ModContent.BUILDER_WORKBENCH,
            ModContent.LAMPLIGHTER_POST, ModContent.FEED_TROUGH, ModContent.EXPEDITION_TABLE);

    CommandSourceStack console;

    @BeforeEach
    void config() {
        Config cfg = Config.get();
        cfg.unfinishedVillages = true;
        cfg.generateJobSites = true;
        cfg.guaranteedVillageBuildings = true;
        cfg.unfinishedChunkChance = 1.0;
        cfg.unfinishedBlocksPerChunk = 10;
        cfg.unfinishedFloorProtection = 1;
        cfg.jobSitesPerVillage = 1;
        console = server.createCommandSourceStack();
    }

    /**
     * A plains village whose houses stand in chunks (0,0), (1,0) and (0,1) shifted by {@code ox, oz}; its box also
     * touches chunk (1,1) and is centred at 12,12 (+ shift). Ground is laid and the chunks loaded before the houses
     * are built, so the carver (which works on the tick) sees them.
     */
    List<BoundingBox> village(int ox, int oz) {
        List<BoundingBox> houses = List.of(new BoundingBox(2 + ox, 63, 2 + oz, 7 + ox, 68, 7 + oz),
                new BoundingBox(18 + ox, 63, 2 + oz, 23 + ox, 68, 7 + oz), new BoundingBox(2 + ox, 63, 18 + oz, 7 + ox, 68, 23 + oz));
        Villages.structure(level, BuiltinStructures.VILLAGE_PLAINS, houses.toArray(BoundingBox[]::new));
        Scene.ground(level, new BlockPos(12 + ox, 64, 12 + oz), 24);
        for (BoundingBox house : houses)
            Villages.house(level, house);
        return houses;
    }

    @Test
    void carvesEachVillageChunkOnLoad() {
        List<BoundingBox> houses = village(0, 0);
        // Paths through the village and a shop template, so the building placer can put up a shop.
        level.fill(new BlockPos(-12, 63, 12), new BlockPos(36, 63, 12), Blocks.DIRT_PATH.defaultBlockState());
        level.fill(new BlockPos(12, 63, -12), new BlockPos(12, 63, 36), Blocks.DIRT_PATH.defaultBlockState());
        level.getStructureManager().add(GaldaLix.id("shop"), new StructureTemplate()
                .setBlock(BlockPos.ZERO, ModContent.SHOP_COUNTER.defaultBlockState()));
        assertEquals("  carve queue: 4", run(console, "galdalix stats").get(3));

        server.tick();
        assertEquals("  carve queue: 2", run(console, "galdalix stats").get(3));
        assertEquals("=== 2 build sites ===", run(console, "galdalix sites").get(0));
        server.tick(2);
        assertEquals("  carve queue: 0", run(console, "galdalix stats").get(3));
        // Chunk (1,1) holds no piece: nothing to cut there.
        List<String> sites = run(console, "galdalix sites");
        assertEquals(4, sites.size());
        assertEquals("=== 3 build sites ===", sites.get(0));
        for (String line : sites.subList(1, 4))
            assertTrue(line.endsWith(": 10 blocks left"), line);
        // 100 planks per house, 10 taken out of each; never from the floor or the protected layer above it.
        for (BoundingBox house : houses) {
            assertEquals(90, Villages.planks(level, house));
            assertEquals(20, Villages.planks(level, new BoundingBox(house.minX(), 64, house.minZ(), house.maxX(), 64, house.maxZ())));
        }

        // One of each guaranteed job site, on the ground within 10 blocks of the centre, in the centre's chunk.
        for (Block site : GUARANTEED) {
            List<BlockPos> found = find(site);
            assertEquals(1, found.size(), site + " " + found);
            BlockPos pos = found.get(0);
            assertTrue(level.getBlockState(pos.below()).isRedstoneConductor(level, pos.below()), pos.toShortString());
            assertTrue(pos.getX() >= 0 && pos.getX() < 16 && pos.getZ() >= 0 && pos.getZ() < 16, pos.toShortString());
            assertTrue(pos.distSqr(new BlockPos(12, 64, 12)) <= 11 * 11, pos.toShortString());
        }
        // The village went to the building placer, which put up its shop.
        assertEquals(1, find(ModContent.SHOP_COUNTER).size());
    }

    @Test
    void carvesOnlyAllowedBlocksAboveTheFloor() {
        Config cfg = Config.get();
        cfg.generateJobSites = false;
        cfg.unfinishedBlocksPerChunk = 1000;
        BoundingBox box = new BoundingBox(2, 63, 2, 13, 70, 13);
        Villages.structure(level, BuiltinStructures.VILLAGE_TAIGA, box);
        Scene.ground(level, new BlockPos(8, 64, 8), 8);
        level.fill(new BlockPos(2, 63, 2), new BlockPos(13, 64, 13), Blocks.COBBLESTONE.defaultBlockState());
        // One block per rule: an allowed tag, the allowed list; a block entity, a job site, and any other block stay.
        List<BlockState> allowed = Stream.of(Blocks.OAK_PLANKS, Blocks.COBBLESTONE)
                .map(Block::defaultBlockState).toList();
        List<BlockState> kept = Stream.of(Blocks.CHEST, ModContent.POLICE_DESK, Blocks.STONE)
                .map(Block::defaultBlockState).toList();
        Map<BlockPos, BlockState> placed = new LinkedHashMap<>();
        for (int i = 0; i < allowed.size(); i++)
            placed.put(new BlockPos(2 + i, 65, 4), allowed.get(i));
        for (int i = 0; i < kept.size(); i++)
            placed.put(new BlockPos(2 + i, 65, 8), kept.get(i));
        placed.forEach((pos, state) -> level.setBlock(pos, state, Block.UPDATE_ALL));

        server.tick();

        List<String> sites = run(console, "galdalix sites");
        assertEquals("=== 1 build sites ===", sites.get(0));
        assertTrue(sites.get(1).endsWith(": " + allowed.size() + " blocks left"), sites.get(1));
        placed.forEach((pos, state) -> assertEquals(allowed.contains(state) ? Blocks.AIR.defaultBlockState() : state,
                level.getBlockState(pos), pos.toShortString()));
        assertEquals(12 * 12 * 2, count(Blocks.COBBLESTONE, new BoundingBox(2, 63, 2, 13, 64, 13)));
    }

    @Test
    void carvesAVillageChunkOnceWhileItIsLoaded() {
        List<BoundingBox> houses = village(0, 0);
        // An outpost is not a village: it is neither carved nor given job sites.
        BoundingBox outpost = new BoundingBox(66, 63, 2, 71, 68, 7);
        Villages.structure(level, BuiltinStructures.PILLAGER_OUTPOST, outpost);
        Scene.ground(level, new BlockPos(69, 64, 5), 4);
        Villages.house(level, outpost);
        // Chunk (1,0) unloads before the queue reaches it: it waits for its next load.
        level.unloadChunk(1, 0);
        server.tick(3);
        assertEquals(100, Villages.planks(level, houses.get(1)));
        assertEquals(100, Villages.planks(level, outpost));
        assertEquals("=== 2 build sites ===", run(console, "galdalix sites").get(0));

        level.loadChunk(1, 0);
        server.tick();
        assertEquals(90, Villages.planks(level, houses.get(1)));
        // Loaded again later, a carved chunk is left as it is.
        for (int[] chunk : new int[][] {{0, 0}, {1, 0}}) {
            level.unloadChunk(chunk[0], chunk[1]);
            level.loadChunk(chunk[0], chunk[1]);
        }
        server.tick(2);
        assertEquals("=== 3 build sites ===", run(console, "galdalix sites").get(0));
        for (BoundingBox house : houses)
            assertEquals(90, Villages.planks(level, house));
        for (Block site : GUARANTEED)
            assertEquals(1, find(site).size());
    }

    @Test
    void followsTheConfigSwitches() {
        Config cfg = Config.get();
        // Both features off: chunks are not even queued, so turning them on later changes nothing.
        cfg.unfinishedVillages = false;
        cfg.generateJobSites = false;
        List<BoundingBox> first = village(0, 0);
        assertEquals("  carve queue: 0", run(console, "galdalix stats").get(3));
        cfg.unfinishedVillages = true;
        cfg.generateJobSites = true;
        server.tick();
        assertEquals(100, Villages.planks(level, first.get(0)));

        // No carving chance: job sites only. Without guaranteed buildings the police desk and apothecary table join
        // them, and a quota of 0 still places one of each.
        cfg.unfinishedChunkChance = 0;
        cfg.guaranteedVillageBuildings = false;
        cfg.jobSitesPerVillage = 0;
        List<BoundingBox> second = village(160, 0);
        server.tick(2);
        assertEquals("No open build sites in this dimension.", run(console, "galdalix sites").get(0));
        for (BoundingBox house : second)
            assertEquals(100, Villages.planks(level, house));
        List<Block> all = new ArrayList<>(GUARANTEED);
        all.addAll(List.of(ModContent.POLICE_DESK, ModContent.APOTHECARY_TABLE));
        for (Block site : all)
            assertEquals(1, find(site).size(), site.toString());
    }

    List<BlockPos> find(Block block) {
        List<BlockPos> found = new ArrayList<>();
        for (int x = -30; x <= 200; x++)
            for (int z = -30; z <= 50; z++)
                for (int y = 60; y <= 75; y++)
                    if (level.getBlockState(new BlockPos(x, y, z)).is(block))
                        found.add(new BlockPos(x, y, z));
        return found;
    }

    int count(Block block, BoundingBox box) {
        int n = 0;
        for (int x = box.minX(); x <= box.maxX(); x++)
            for (int y = box.minY(); y <= box.maxY(); y++)
                for (int z = box.minZ(); z <= box.maxZ(); z++)
                    if (level.getBlockState(new BlockPos(x, y, z)).is(block))
                        n++;
        return n;
    }
}
