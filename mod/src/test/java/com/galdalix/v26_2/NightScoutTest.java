/*
 * Stages a night scout beside a lamplighter post, with a bell and a bed, sets the day time and
 * ticks the server. It then scans a 97 by 11 by 97 box around the centre for torches. The tests
 * check how many torches are placed in a night and where they stand relative to the floor, the
 * post, lanterns and each other. They also check that day, a nearby hostile or the lack of a post
 * leaves every torch unplaced.
 */
package com.galdalix.v26_2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.galdalix.v26_2.role.RoleHolder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import standin.Scene;

/** The night scout, run by the villager mixin: torches on dark spots at night, restocked at its post. */
class NightScoutTest extends ServerTest {
    static final BlockPos CENTER = new BlockPos(0, 64, 0);
    /**
     * The post sits 3 blocks east of the bell.
     */
    static final BlockPos POST = CENTER.offset(3, 0, 0);
    /**
     * Day times used with setDayTime: 13000 starts the night and 6000 is midday.
     */
    static final long DUSK_END = 13000;
    static final long NOON = 6000;

    /** Ground, a bell, a bed, and with {@code post} a lamplighter post at POST; the scout stands beside it. */
    private Villager scout(boolean post) {
        Scene.ground(level, CENTER, 56);
        level.setBlock(CENTER, Blocks.BELL.defaultBlockState(), Block.UPDATE_ALL);
        Scene.bed(level, CENTER.offset(10, 0, 10));
        // The scout stands one block up and one block north of the post, so it begins next to its
        // site.
        Villager scout = Scene.villager(level, POST.offset(0, 1, -1), "galdalix:night_scout", 1);
        if (post) {
            level.setBlock(POST, Scene.block("galdalix:lamplighter_post").defaultBlockState(), Block.UPDATE_ALL);
            // Without employ the scout has a post block nearby but no post of its own, which is
            // the case the last test stages differently.
            Scene.employ(scout, POST);
        }
        return scout;
    }

    /** Every torch within the scout's reach of the centre. */
    private List<BlockPos> torches() {
        List<BlockPos> found = new ArrayList<>();
        // Scanning from -48 to 48 covers the 41-block scout radius with margin, and y from -4 to 6
        // covers small height changes.
        for (int x = -48; x <= 48; x++)
            for (int y = -4; y <= 6; y++)
                for (int z = -48; z <= 48; z++)
                    if (level.getBlockState(CENTER.offset(x, y, z)).is(Blocks.TORCH))
                        found.add(CENTER.offset(x, y, z));
        return found;
    }

    private void night() {
        level.setDayTime(DUSK_END);
        // 11000 ticks from 13000 run to 24000, the start of the next day, so one full night
        // passes.
        server.tick(11000);
    }

    @Test
    void atNightTheScoutLightsTheVillageAndRestocksAtItsPost() {
        scout(true);
        night();
        List<BlockPos> torches = torches();
        // One trip carries 8 torches, so more than 8 proves a restock, and 24 is the cap for one
        // night.
        assertTrue(torches.size() > 8, "more than one trip's 8 torches means it restocked: " + torches.size());
        assertTrue(torches.size() <= 24, "at most 24 a night: " + torches.size());
        for (BlockPos torch : torches)
            assertTrue(torch.distSqr(CENTER) <= 41 * 41 + 2, torch + " is within the scout radius");
    }

    @Test
    void torchesGoOnlyOnDarkSolidGroundWithoutBlockEntitiesAwayFromOtherLights() {
        scout(true);
        // Four quarters: barrels (block entities) where the house is, glass (nothing stands on it), lanterns every
        // 6 blocks (all lit), and plain grass.
        List<BlockPos> lanterns = new ArrayList<>();
        for (int x = -50; x <= 50; x++)
            for (int z = -50; z <= 50; z++) {
                BlockPos floor = CENTER.offset(x, -1, z);
                // Barrels cover the +x +z quarter except the two floor blocks at 10, 10 and 10,
                // 11, which are left for the bed placed there.
                if (x > 0 && z > 0 && !floor.equals(CENTER.offset(10, -1, 10)) && !floor.equals(CENTER.offset(10, -1, 11)))
                    level.setBlock(floor, Blocks.BARREL.defaultBlockState(), Block.UPDATE_ALL);
                else if (x < 0 && z > 0)
                    level.setBlock(floor, Blocks.GLASS.defaultBlockState(), Block.UPDATE_ALL);
                else if (x > 0 && z < 0 && x % 6 == 0 && z % 6 == 0) {
                    level.setBlock(floor.above(), Blocks.LANTERN.defaultBlockState(), Block.UPDATE_ALL);
                    lanterns.add(floor.above());
                }
            }
        night();

        List<BlockPos> torches = torches();
        assertTrue(torches.size() >= 4, "the grass quarter still got torches: " + torches.size());
        for (BlockPos torch : torches) {
            assertTrue(level.getBlockState(torch.below()).is(Blocks.GRASS_BLOCK), torch + " stands on grass");
            // Torches must stay at least 3 blocks from the post, at least 8 from any lantern and
            // at least 7 from each other, all by Manhattan distance.
            assertTrue(torch.distManhattan(POST) >= 3, torch + " was lit by the post");
            for (BlockPos lantern : lanterns)
                assertTrue(torch.distManhattan(lantern) >= 8, torch + " was lit by the lantern at " + lantern);
            for (BlockPos other : torches) {
                if (other.equals(torch))
                    continue;
                int dx = Math.abs(other.getX() - torch.getX());
                int dz = Math.abs(other.getZ() - torch.getZ());
                assertTrue(torch.distManhattan(other) >= 7, torch + " was lit by the torch at " + other);
                // This also rules out pairs at odd x and z offsets up to 5 within one block of
                // height, such as offsets 5 and 3 (Manhattan 8), which the distance check alone
                // allows.
                assertFalse(dx <= 5 && dz <= 5 && dx % 2 == 1 && dz % 2 == 1
                        && Math.abs(other.getY() - torch.getY()) <= 1, torch + " is next to the torch at " + other);
            }
        }
    }

    @Test
    void byDayOrNearAHostileOrWithoutAPostNoTorchIsPlaced() {
        Villager scout = scout(true);
        // By midday the scout must neither place a torch nor collect any, so its torch count stays
        // 0.
        level.setDayTime(NOON);
        server.tick(1500);
        assertEquals(0, torches().size(), "by day the scout rests");
        assertEquals(0, ((RoleHolder) scout).galdalix$state().torches, "and does not restock");

        level.setDayTime(DUSK_END);
        Zombie zombie = EntityType.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
        // The zombie stands 2 blocks west of the scout, well inside the 8-block range that makes
        // it fall back.
        zombie.snapTo(scout.getX() - 2, scout.getY(), scout.getZ(), 0, 0);
        level.addFreshEntity(zombie);
        server.tick(1500);
        assertEquals(0, torches().size(), "a hostile within 8 blocks: the scout falls back");
        zombie.discard();

        scout.discard();
        // This new scout has no post of its own, so it never gets torches, even though the first
        // scout's post block remains.
        Scene.villager(level, CENTER.offset(-3, 1, 0), "galdalix:night_scout", 1);
        server.tick(1500);
        assertEquals(0, torches().size(), "a scout without a lamplighter post has no torches");
    }
}
