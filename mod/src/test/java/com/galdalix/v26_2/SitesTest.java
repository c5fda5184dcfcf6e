/*
 * Tests build sites opened when a player breaks a block. bell places ground, a bell and a player
 * with permission, and breakWall sets cobblestone and has that player destroy it, opening a
 * one-block repair site. The tests run /galdalix sites, finish and village through run and compare
 * the reply lines. They also follow the site file in the world's data folder across autosaves,
 * stops and restarts, give it a changed version field, and watch village stock grow over ticks.
 */
package com.galdalix.v26_2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;

import standin.Scene;

/** Build sites from a player's breaks: /galdalix sites and finish, the site store on disk, and village upkeep. */
class SitesTest extends ServerTest {
    private static final BlockPos CENTER = new BlockPos(0, 64, 0);

    private ServerPlayer player;
    private CommandSourceStack source;

    /** Ground and a bell in loaded chunks, and a gamemaster standing by the bell. */
    private void bell() {
        Scene.ground(level, CENTER, 24);
        level.setBlock(CENTER, Blocks.BELL.defaultBlockState(), Block.UPDATE_ALL);
        player = new ServerPlayer(level);
        player.snapTo(2.5, 64, 2.5, 0, 0);
        player.setPermissionLevel(2);
        source = player.createCommandSourceStack();
    }

    /** The player breaks a cobblestone block at {@code pos}: a repair task. */
    private void breakWall(BlockPos pos) {
        level.setBlock(pos, Blocks.COBBLESTONE.defaultBlockState(), Block.UPDATE_ALL);
        // The block is set to cobblestone first so the player has something to destroy, and the
        // break goes through the player so that a repair site is opened.
        player.destroyBlock(pos);
    }

    @Test
    void finishPlacesTheRemainingBlocksAndTakesDownScaffolding() {
        bell();
        BlockPos bench = CENTER.offset(4, 0, 0);
        level.setBlock(bench, Scene.block("galdalix:builder_workbench").defaultBlockState(), Block.UPDATE_ALL);
        BlockPos feet = bench.north();
        Villager builder = Scene.villager(level, feet, "galdalix:builder", 2);
        Scene.employ(builder, bench);
        // A builder who cannot walk up to a broken block five above him raises scaffolding instead.
        builder.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
        BlockPos high = feet.above(5);
        breakWall(high);
        // A second repair in a chunk that then unloads.
        level.loadChunk(2, 2);
        breakWall(new BlockPos(40, 64, 40));
        level.unloadChunk(2, 2);
        server.tick(400);

        // Scaffolding shows up as dirt on the blocks beside the builder's feet, and at least one
        // must be there.
        List<BlockPos> posts = Stream.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST)
                .map(feet::relative).filter(pos -> level.getBlockState(pos).is(Blocks.DIRT)).toList();
        assertFalse(posts.isEmpty());
        // The high break is claimed by the builder; the far one is listed but unclaimed.
        assertEquals(List.of("=== 2 build sites ===", "  4, 69, -1: 1 blocks left [repair] (claimed)",
                "  40, 64, 40: 1 blocks left [repair]"), run(source, "galdalix sites"));

        // Only the site in a loaded chunk is placed, so 1 block; the posts must be air again, and
        // the far site stays open.
        assertEquals(List.of("Placed 1 blocks in loaded chunks."), run(source, "galdalix finish"));
        assertTrue(level.getBlockState(high).is(Blocks.COBBLESTONE));
        for (BlockPos post : posts)
            assertTrue(level.getBlockState(post).isAir(), post.toShortString());
        assertEquals(List.of("=== 1 build sites ===", "  40, 64, 40: 1 blocks left [repair]"),
                run(source, "galdalix sites"));
    }

    @Test
    void sitesAreSavedEvery2400TicksWhenChangedAndOnStopping() throws Exception {
        bell();
        Path file = server.getWorldPath(LevelResource.ROOT).resolve("data/galdalix_sites.nbt");
        breakWall(CENTER.offset(3, 0, -2));
        // Breaking alone writes no file; the first 2400-tick autosave does.
        assertFalse(Files.exists(file));
        server.tick(2400);
        assertTrue(Files.exists(file));

        // Nothing changed since: the next autosave writes nothing.
        Files.delete(file);
        server.tick(2400);
        assertFalse(Files.exists(file));

        breakWall(CENTER.offset(-3, 0, -12));
        List<String> sites = run(source, "galdalix sites");
        // Stopping saves the changed store; sites holds the header and both sites, 3 lines.
        server.stop();
        assertTrue(Files.exists(file));

        // A server on another world starts with no sites; a second one on this world finds the same sites.
        Path world = server.getWorldPath(LevelResource.ROOT);
        // A world folder under the class-wide game directory, apart from this test's world, so it
        // starts with no sites.
        server = Scene.server(gameDir.resolve("other-world"));
        assertEquals(List.of("No open build sites in this dimension."),
                run(server.createCommandSourceStack(), "galdalix sites"));
        server.stop();
        server = Scene.server(world);
        assertEquals(sites, run(server.createCommandSourceStack(), "galdalix sites"));
        assertEquals(3, sites.size());
    }

    @Test
    void aSiteFileOfAnotherDataVersionIsIgnored() throws Exception {
        bell();
        breakWall(CENTER.offset(3, 0, -2));
        server.stop();
        Path world = server.getWorldPath(LevelResource.ROOT);
        Path file = world.resolve("data/galdalix_sites.nbt");
        // Reads the saved NBT with a 64 MiB size allowance and raises the integer V by one (from 0
        // if absent), so the stored data version no longer matches.
        CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.create(64L * 1024 * 1024));
        root.putInt("V", root.getIntOr("V", 0) + 1);
        NbtIo.writeCompressed(root, file);

        // Starting the server inside logged captures the load warning printed to standard error.
        List<String> log = VillageLife.logged(() -> server = Scene.server(world));
        assertTrue(log.contains("[main] WARN GaldaLix - [GaldaLix] site data version mismatch, ignoring it"),
                log.toString());
        assertEquals(List.of("No open build sites in this dimension."),
                run(server.createCommandSourceStack(), "galdalix sites"));
    }

    @Test
    void upkeepGrowsVillageStock() {
        bell();
        // Stock starts at 64 and must read 72 after 1800 ticks.
        assertTrue(run(source, "galdalix village").contains("  stock: 64"));
        server.tick(1800);
        assertTrue(run(source, "galdalix village").contains("  stock: 72"));
    }
}
