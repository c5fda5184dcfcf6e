/*
 * Tests a breeder villager end to end: each test founds a village at a centre, employs a breeder
 * at a feed trough, spawns animals and runs the server for a set number of ticks. The checks then
 * read animal love state, the village's stock, the breeder's status line and the village's pen
 * count through the shared VillageLife helpers. Because the trough and the cows sit only a few
 * blocks apart, one trip of feed is enough for a breeding round within 100 ticks.
 */
package com.galdalix.v26_2.role;

import static com.galdalix.v26_2.VillageLife.at;
import static com.galdalix.v26_2.VillageLife.config;
import static com.galdalix.v26_2.VillageLife.kill;
import static com.galdalix.v26_2.VillageLife.run;
import static standin.Scene.spawn;
import static com.galdalix.v26_2.VillageLife.status;
import static com.galdalix.v26_2.VillageLife.stock;
import static com.galdalix.v26_2.VillageLife.value;
import static com.galdalix.v26_2.VillageLife.village;
import static com.galdalix.v26_2.VillageLife.worker;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalix.v26_2.ServerTest;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Scene;

class BreederTest extends ServerTest {
    /**
     * CENTER is the village centre passed to village, stock and status; TROUGH sits near the cows
     * spawned at x 8, z 10 to 12.
     */
    private static final BlockPos CENTER = new BlockPos(0, 64, 0);
    private static final BlockPos TROUGH = new BlockPos(4, 64, 10);

    @BeforeEach
    void defaults() {
        // Each test begins from an empty config object; the stock test applies its own later.
        config(server, "{}");
    }

    /** A fence ring from (6, 6) to (14, 14) with a gate in its west side. */
    private void pen() {
        // Each i sets one post on all four sides, so posts cover x and z 6 to 14, and the four
        // corners are set twice.
        for (int i = 6; i <= 14; i++) {
            for (BlockPos p : List.of(new BlockPos(i, 64, 6), new BlockPos(i, 64, 14), new BlockPos(6, 64, i), new BlockPos(14, 64, i)))
                level.setBlock(p, Blocks.OAK_FENCE.defaultBlockState(), Block.UPDATE_ALL);
        }
        // The gate replaces the west post at z 10, giving the stray a way in.
        level.setBlock(new BlockPos(6, 64, 10), Blocks.OAK_FENCE_GATE.defaultBlockState(), Block.UPDATE_ALL);
    }

    /**
     * The bounds include the fence line itself, so an animal standing in the gateway at x 6 also
     * counts as penned.
     */
    private static boolean inPen(Animal animal) {
        BlockPos p = animal.blockPosition();
        return p.getX() >= 6 && p.getX() <= 14 && p.getZ() >= 6 && p.getZ() <= 14;
    }

    @Test
    void breedsAPairWithFeedFromTheVillageStock() {
        village(level, CENTER, 40);
        worker(level, TROUGH, "galdalix:feed_trough", "galdalix:breeder");
        Cow a = spawn(level, EntityType.COW, new BlockPos(8, 64, 10));
        Cow b = spawn(level, EntityType.COW, new BlockPos(8, 64, 12));

        server.tick(100);

        assertTrue(a.isInLove() && b.isInLove());
        // One trip's feed (4) came out of the starting stock (64); one of it was spent on the pair.
        assertEquals(60, stock(level, CENTER));
        // With no fence ring in this test, the status line shows pens 0; feed 3 is the trip's 4
        // less the one spent.
        assertEquals("tending livestock (feed 3, pens 0)", status(level, CENTER, "breeder"));
    }

    @Test
    void findsFencedPensAndHerdsStraysIntoThem() {
        village(level, CENTER, 40);
        worker(level, TROUGH, "galdalix:feed_trough", "galdalix:breeder");
        pen();
        // Three fence posts are a prop, not a pen.
        for (int z = -20; z <= -16; z += 2)
            level.setBlock(new BlockPos(-20, 64, z), Blocks.OAK_FENCE.defaultBlockState(), Block.UPDATE_ALL);
        Cow stray = spawn(level, EntityType.COW, new BlockPos(-10, 64, -6));

        // 600 ticks give the breeder time to find the ring and walk the stray from (-10, -6)
        // through the gate.
        server.tick(600);

        // Only the closed ring counts, so the three loose posts at x -20 leave the total at 1.
        assertEquals("1", value(run(at(level, CENTER), "galdalix village"), "pens"));
        assertTrue(inPen(stray), "stray at " + stray.blockPosition());
    }

    @Test
    void staysByAPenAtNightAndBreedsNothing() {
        village(level, CENTER, 40);
        // The breeder starts about 40 blocks from the pen, so ending near it shows it walked
        // there.
        Villager breeder = worker(level, new BlockPos(-20, 64, -20), "galdalix:feed_trough", "galdalix:breeder");
        pen();
        Cow a = spawn(level, EntityType.COW, new BlockPos(8, 64, 8));
        Cow b = spawn(level, EntityType.COW, new BlockPos(8, 64, 9));
        // Day time 14000 falls in the night part of the 24000-tick day.
        level.setDayTime(14000);

        server.tick(400);

        // (10, 65, 10) is the middle of the ring; a squared distance of at most 100 means within
        // 10 blocks.
        assertTrue(breeder.blockPosition().distSqr(new BlockPos(10, 65, 10)) <= 100, "breeder at " + breeder.blockPosition());
        assertFalse(a.isInLove() || b.isInLove());
    }

    @Test
    void breedsASpeciesOnlyBelowItsCapAndOnlyAdultPairs() {
        village(level, CENTER, 40);
        worker(level, TROUGH, "galdalix:feed_trough", "galdalix:breeder");
        List<Animal> animals = new ArrayList<>();
        // Ten cows are the cap (breederMaxPerSpecies); a lone sheep has no mate; a hen's only partner is a chick.
        for (int i = 0; i < 10; i++)
            animals.add(spawn(level, EntityType.COW, new BlockPos(6 + i % 5, 64, 8 + i / 5)));
        animals.add(spawn(level, EntityType.SHEEP, new BlockPos(5, 64, 12)));
        animals.add(spawn(level, EntityType.CHICKEN, new BlockPos(7, 64, 12)));
        Chicken chick = spawn(level, EntityType.CHICKEN, new BlockPos(8, 64, 12));
        chick.setBaby(true);
        animals.add(chick);

        server.tick(100);
        assertTrue(animals.stream().noneMatch(Animal::isInLove));
        // Nothing could breed, so no feed was drawn and the stock stays at its starting 64.
        assertEquals(64, stock(level, CENTER));

        // One cow fewer is below the cap: at the next breeding round a pair of cows is bred.
        kill(animals.get(0));
        server.tick(2400);
        // Exactly two animals in love means one pair was bred, even though nine cows remain.
        assertEquals(2, animals.stream().filter(Animal::isInLove).count());
        assertTrue(animals.stream().filter(Animal::isInLove).allMatch(Cow.class::isInstance));
    }

    @Test
    void breedsNothingWithoutATroughOrEnoughStock() {
        // No job site: the breeder has nowhere to fetch feed from.
        village(level, CENTER, 40);
        // The breeder has its profession but no job site, so it has no trough to fetch feed from.
        Scene.villager(level, TROUGH.north(), "galdalix:breeder", 2);
        Cow a = spawn(level, EntityType.COW, new BlockPos(8, 64, 10));
        Cow b = spawn(level, EntityType.COW, new BlockPos(8, 64, 12));
        server.tick(60);

        // A second village, founded with less stock than one trip of feed (breederFeedPerTrip 4).
        config(server, "{ \"villageStartingStock\": 3 }");
        BlockPos far = new BlockPos(400, 64, 0);
        village(level, far, 40);
        worker(level, far.offset(4, 0, 10), "galdalix:feed_trough", "galdalix:breeder");
        Cow c = spawn(level, EntityType.COW, far.offset(8, 0, 10));
        Cow d = spawn(level, EntityType.COW, far.offset(8, 0, 12));
        server.tick(100);

        assertFalse(a.isInLove() || b.isInLove() || c.isInLove() || d.isInLove());
        assertEquals(64, stock(level, CENTER));
        // A stock of 3 is below one trip of 4, so nothing is drawn and the status shows feed 0.
        assertEquals(3, stock(level, far));
        assertEquals("tending livestock (feed 0, pens 0)", status(level, far, "breeder"));
    }
}
