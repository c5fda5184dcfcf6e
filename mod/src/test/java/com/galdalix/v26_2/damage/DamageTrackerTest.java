package com.galdalix.v26_2.damage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalix.v26_2.Config;
import com.galdalix.v26_2.ModContent;
import com.galdalix.v26_2.ServerTest;
import com.galdalix.v26_2.build.RepairFilter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Damage in a village turned into repair sites, booted through Fabric (Forge and NeoForge have classes of their own).
 * The cause of the damage is only told in the mod's debug log, turned on in the tests' simplelogger.properties.
 */
class DamageTrackerTest extends ServerTest {
    @BeforeEach
    void config() {
        Config.get().repairVillageDamage = true;
        Config.get().maxRepairBlocksPerEvent = 64;
    }

    @Test
    void playerBreaksOpenRepairSites() {
        Breaks.check(server);
    }

    @Test
    void explosionsOpenRepairSites() {
        Breaks.village(level);
        level.fill(new BlockPos(-5, 64, -20), new BlockPos(5, 66, -20), Blocks.OAK_PLANKS.defaultBlockState());
        Creeper creeper = EntityType.CREEPER.create(level, EntitySpawnReason.COMMAND);
        creeper.snapTo(10.5, 65, 5.5, 0, 0);
        level.addFreshEntity(creeper);

        // 15 planks of the wall lie in the blast; the grass and dirt under it are left out.
        List<String> log = logged(creeper::explode);
        assertTrue(log.contains("[main] DEBUG GaldaLix - [GaldaLix] creeper damaged 15 block(s) near 0, 64, 0"), log.toString());
        assertEquals(Blocks.AIR.defaultBlockState(), level.getBlockState(new BlockPos(10, 63, 5)));
        // An explosion that keeps the blocks records nothing; one without a source is an "explosion", recorded up to
        // the cap.
        level.explode(null, 0.5, 65, -18.5, 3, Explosion.BlockInteraction.KEEP);
        Config.get().maxRepairBlocksPerEvent = 4;
        log = logged(() -> level.explode(null, 0.5, 65, -18.5, 3, Explosion.BlockInteraction.DESTROY));
        assertTrue(log.contains("[main] DEBUG GaldaLix - [GaldaLix] explosion damaged 4 block(s) near 0, 64, 0"), log.toString());

        assertEquals(List.of("=== 2 build sites ===", "  8, 64, 4: 15 blocks left [repair]", "  -2, 64, -20: 4 blocks left [repair]"),
                Breaks.sites(server));
    }

    @Test
    void leavesOutDamageAwayFromVillagesOrWhenRepairIsOff() {
        Breaks.village(level);
        level.fill(new BlockPos(100, 64, 0), new BlockPos(104, 66, 0), Blocks.OAK_PLANKS.defaultBlockState());
        // No bell or bed within the village radius.
        Breaks.player(level, false).destroyBlock(new BlockPos(100, 65, 0));
        level.explode(null, 102.5, 65, 1.5, 3, Explosion.BlockInteraction.DESTROY);

        Config.get().repairVillageDamage = false;
        Breaks.player(level, false).destroyBlock(new BlockPos(5, 65, 4));
        level.explode(null, 10.5, 65, 5.5, 3, Explosion.BlockInteraction.DESTROY);

        assertEquals(List.of("No open build sites in this dimension."), Breaks.sites(server));
    }

    @Test
    void filterKeepsBuildingBlocksOnly() {
        for (Block block : List.of(Blocks.OAK_PLANKS, Blocks.SPRUCE_LOG, Blocks.OAK_STAIRS, Blocks.OAK_SLAB,
                Blocks.OAK_FENCE, Blocks.OAK_FENCE_GATE, Blocks.COBBLESTONE_WALL, Blocks.WOOL.pick(DyeColor.RED),
                Blocks.CARPET.pick(DyeColor.BLUE), Blocks.OAK_TRAPDOOR, Blocks.COBBLESTONE, Blocks.STONE, Blocks.BRICKS,
                Blocks.GLASS_PANE, Blocks.STAINED_GLASS_PANE.pick(DyeColor.WHITE), Blocks.BOOKSHELF, Blocks.LANTERN,
                Blocks.TORCH, Blocks.WALL_TORCH, Blocks.LADDER, Blocks.DIRT_PATH, Blocks.HAY_BLOCK, Blocks.SCAFFOLDING))
            assertTrue(RepairFilter.isRepairable(block.defaultBlockState()), block.toString());

        BlockState waterlogged = Blocks.OAK_STAIRS.defaultBlockState().setValue(BlockStateProperties.WATERLOGGED, true);
        for (BlockState state : List.of(waterlogged, Blocks.AIR.defaultBlockState(), Blocks.WATER.defaultBlockState(),
                Blocks.CHEST.defaultBlockState(), Blocks.BELL.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState(),
                Blocks.BED.pick(DyeColor.RED).defaultBlockState(), Blocks.TALL_GRASS.defaultBlockState(),
                ModContent.POLICE_DESK.defaultBlockState(), ModContent.TOWN_HALL_DESK.defaultBlockState(),
                Blocks.WHEAT.defaultBlockState(), Blocks.OAK_SAPLING.defaultBlockState(), Blocks.OAK_LEAVES.defaultBlockState(),
                Blocks.POPPY.defaultBlockState(), Blocks.GRASS_BLOCK.defaultBlockState(), Blocks.DIRT.defaultBlockState(),
                Blocks.SAND.defaultBlockState(), Blocks.STAINED_GLASS_PANE.pick(DyeColor.RED).defaultBlockState(),
                Blocks.GRAVEL.defaultBlockState()))
            assertFalse(RepairFilter.isRepairable(state), state.toString());
        assertFalse(RepairFilter.isRepairable(null));
    }

    /** What the mod logged to the console while {@code action} ran. */
    static List<String> logged(Runnable action) {
        PrintStream console = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setErr(console);
        }
        return out.toString(StandardCharsets.UTF_8).lines().toList();
    }
}
