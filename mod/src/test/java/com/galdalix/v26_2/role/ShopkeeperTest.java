/*
 * Checks that a shopkeeper with a shop counter walks to it by day and adds shopkeeperStockPerDay
 * (6) to the village stock once each morning. No stock is added at night, while asleep, or without
 * a counter. The helper puts the keeper away from its counter, so that the walk itself is tested.
 * The defaults switch off produce so that the stock moves only by the shopkeeper's 6.
 */
package com.galdalix.v26_2.role;

import static com.galdalix.v26_2.VillageLife.config;
import static com.galdalix.v26_2.VillageLife.stock;
import static com.galdalix.v26_2.VillageLife.village;
import static com.galdalix.v26_2.VillageLife.worker;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalix.v26_2.ServerTest;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.npc.villager.Villager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Scene;

class ShopkeeperTest extends ServerTest {
    private static final BlockPos CENTER = new BlockPos(0, 64, 0);
    private static final BlockPos COUNTER = new BlockPos(5, 64, 5);

    @BeforeEach
    void defaults() {
        // No upkeep regrowth, so the stock shows only what the shopkeeper adds.
        config(server, "{ \"villageProduceAmount\": 0 }");
    }

    /** A shopkeeper who has taken the counter but stands 17 blocks from it. */
    private Villager shopkeeper() {
        Villager keeper = worker(level, COUNTER, "galdalix:shop_counter", "galdalix:shopkeeper");
        // This places the keeper at block (-9, 64, -9), the spot that the night test expects it to
        // keep.
        keeper.snapTo(-8.5, 64, -8.5, 0, 0);
        return keeper;
    }

    @Test
    void goesToItsCounterByDayAndAddsStockOnceEachMorning() {
        village(level, CENTER, 40);
        Villager keeper = shopkeeper();

        server.tick(300);
        // A squared distance of at most 25 means within 5 blocks of the counter.
        assertTrue(keeper.blockPosition().distSqr(COUNTER) <= 25, "keeper at " + keeper.blockPosition());
        // shopkeeperStockPerDay 6 on top of the starting 64.
        assertEquals(70, stock(level, CENTER));

        // After 300 + 23500 = 23800 ticks a full 24000-tick day has not yet passed, so there is no
        // second morning. The 700 ticks after that cross into the next morning and add 6 again: 70
        // + 6 = 76.
        server.tick(23500);
        assertEquals(70, stock(level, CENTER));
        server.tick(700);
        assertEquals(76, stock(level, CENTER));
    }

    @Test
    void addsNothingAtNightAsleepOrWithoutACounter() {
        village(level, CENTER, 40);
        Villager keeper = shopkeeper();
        // The counterless villager has the profession but no workstation. The sleeper has a
        // counter but lies asleep.
        Villager counterless = Scene.villager(level, CENTER.offset(-3, 0, 3), "galdalix:shopkeeper", 2);
        Villager sleeper = worker(level, CENTER.offset(-5, 0, -5), "galdalix:shop_counter", "galdalix:shopkeeper");
        sleeper.startSleeping(CENTER.offset(-5, 0, -8));
        // Day time 14000 is night, so the stock stays at 64 and the keeper does not walk to its
        // counter.
        level.setDayTime(14000);
        server.tick(300);
        assertEquals(64, stock(level, CENTER));
        assertEquals(new BlockPos(-9, 64, -9), keeper.blockPosition());

        // Morning: only the keeper who is awake and has a counter adds the day's stock.
        level.setDayTime(24000);
        server.tick(300);
        // Only one of the three keepers adds stock: 64 + 6 = 70.
        assertEquals(70, stock(level, CENTER));
        assertEquals(new BlockPos(-3, 64, 3), counterless.blockPosition());
    }
}
