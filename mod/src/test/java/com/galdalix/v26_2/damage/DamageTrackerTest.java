package com.galdalix.v26_2.damage;

import static com.galdalix.v26_2.VillageLife.logged;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalix.v26_2.Config;
import com.galdalix.v26_2.ModContent;
import com.galdalix.v26_2.ServerTest;
import com.galdalix.v26_2.build.RepairFilter;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.level.Explosion;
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
        // One block per rule: an allowed tag, the allowed list, and each refusal in the filter's order.
        assertTrue(RepairFilter.isRepairable(Blocks.OAK_PLANKS.defaultBlockState()));
        assertTrue(RepairFilter.isRepairable(Blocks.COBBLESTONE.defaultBlockState()));
        BlockState waterlogged = Blocks.OAK_STAIRS.defaultBlockState().setValue(BlockStateProperties.WATERLOGGED, true);
        for (BlockState state : List.of(Blocks.AIR.defaultBlockState(), waterlogged, Blocks.CHEST.defaultBlockState(),
                ModContent.POLICE_DESK.defaultBlockState(), Blocks.DIRT.defaultBlockState(),
                Blocks.GRAVEL.defaultBlockState()))
            assertFalse(RepairFilter.isRepairable(state), state.toString());
        assertFalse(RepairFilter.isRepairable(null));
    }
}
