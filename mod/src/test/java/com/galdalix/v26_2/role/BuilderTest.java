package com.galdalix.v26_2.role;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalix.v26_2.ServerTest;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Scene;

/** A builder villager, ticked through the applied villager mixin, putting back what a player broke. */
class BuilderTest extends ServerTest {
    static final BlockPos CENTER = new BlockPos(0, 64, 0);
    static final BlockPos LOW = new BlockPos(6, 64, 6);
    static final BlockPos HIGH = new BlockPos(8, 69, 6);
    static final BlockPos MIDDLE = new BlockPos(8, 65, 6);

    /** Commands run at the bell. */
    CommandSourceStack atBell;
    Villager builder;

    /** A bell, a builder at its workbench, and a plank wall six high. */
    @BeforeEach
    void village() {
        Scene.ground(level, CENTER, 24);
        level.setBlock(CENTER, Blocks.BELL.defaultBlockState(), Block.UPDATE_ALL);
        BlockPos bench = new BlockPos(3, 64, 0);
        level.setBlock(bench, Scene.block("galdalix:builder_workbench").defaultBlockState(), Block.UPDATE_ALL);
        builder = Scene.villager(level, bench.north(), "galdalix:builder", 2);
        Scene.employ(builder, bench);
        atBell = new CommandSourceStack(level, new Vec3(0.5, 64, 0.5), null, 4);

        level.fill(new BlockPos(6, 64, 6), new BlockPos(10, 69, 6), Blocks.OAK_PLANKS.defaultBlockState());
    }

    /** A survival player breaks the blocks of the wall. */
    void breakWall(BlockPos... blocks) {
        ServerPlayer player = new ServerPlayer(level);
        for (BlockPos pos : blocks)
            player.destroyBlock(pos);
    }

    String stock() {
        return run(atBell, "galdalix village").get(3);
    }

    int dirtAboveGround() {
        int n = 0;
        for (int x = 0; x <= 16; x++)
            for (int y = 64; y <= 72; y++)
                for (int z = 0; z <= 12; z++)
                    if (level.getBlockState(new BlockPos(x, y, z)).is(Blocks.DIRT))
                        n++;
        return n;
    }

    @Test
    void restoresTheWallOnScaffolding() {
        breakWall(LOW, HIGH);
        assertEquals(List.of("=== 1 build sites ===", "  6, 64, 6: 2 blocks left [repair]"), run(atBell, "galdalix sites"));
        server.tick(20);
        // A load of 6 drawn from the village stock of 64 at the workbench.
        assertEquals("  stock: 58", stock());

        // The top block is out of reach from the ground: the builder puts up dirt posts, climbs them, then takes
        // them down again.
        int posts = 0;
        double top = 0;
        for (int i = 0; i < 800 && !Blocks.OAK_PLANKS.defaultBlockState().equals(level.getBlockState(HIGH)); i++) {
            server.tick();
            posts = Math.max(posts, dirtAboveGround());
            top = Math.max(top, builder.getY());
        }
        assertTrue(posts >= 2 && top >= 66, posts + " posts, up to " + top);
        // Finished sites are pruned every 600 ticks.
        server.tick(1200 - (int) level.getGameTime());

        assertEquals(Blocks.OAK_PLANKS.defaultBlockState(), level.getBlockState(LOW));
        assertEquals(Blocks.OAK_PLANKS.defaultBlockState(), level.getBlockState(HIGH));
        assertEquals(0, dirtAboveGround());
        assertEquals(List.of("No open build sites in this dimension."), run(atBell, "galdalix sites"));
        assertEquals("  stock: 58", stock());
    }

    @Test
    void dropsABlockThatStaysBlockedAndReleasesTheSite() {
        breakWall(LOW);
        // A villager stands in the gap and never moves off.
        Scene.villager(level, LOW, null, 1);
        // Finished sites are pruned every 600 ticks.
        server.tick(1200);
        assertEquals(Blocks.AIR.defaultBlockState(), level.getBlockState(LOW));
        assertEquals(List.of("No open build sites in this dimension."), run(atBell, "galdalix sites"));
    }

    @Test
    void worksOnlyRepairSitesAtNight() {
        // A mayor sets the village to repair while a repair site is open; with two villagers and no bed, it also
        // commissions a bunkhouse, a site that is not a repair.
        level.setDayTime(14000);
        BlockPos desk = new BlockPos(-3, 64, 0);
        level.setBlock(desk, Scene.block("galdalix:town_hall_desk").defaultBlockState(), Block.UPDATE_ALL);
        Villager mayor = Scene.villager(level, desk.north(), "galdalix:mayor", 2);
        Scene.employ(mayor, desk);
        breakWall(LOW, MIDDLE);

        server.tick(40);
        List<String> sites = run(atBell, "galdalix sites");
        assertEquals(3, sites.size());
        String bunkhouse = sites.stream().filter(line -> line.endsWith(" blocks left")).findFirst().orElseThrow();

        server.tick(600);
        assertEquals(Blocks.OAK_PLANKS.defaultBlockState(), level.getBlockState(LOW));
        assertEquals(Blocks.OAK_PLANKS.defaultBlockState(), level.getBlockState(MIDDLE));
        assertEquals(List.of("=== 1 build sites ===", bunkhouse), run(atBell, "galdalix sites"));

        level.setDayTime(24000 + 1000);
        server.tick(200);
        String claimed = run(atBell, "galdalix sites").get(1);
        assertTrue(claimed.startsWith(bunkhouse.substring(0, bunkhouse.indexOf(':'))) && claimed.endsWith(" (claimed)"), claimed);
    }
}
