package com.galdalix.v26_2.role;

import static com.galdalix.v26_2.VillageLife.at;
import static com.galdalix.v26_2.VillageLife.config;
import static com.galdalix.v26_2.VillageLife.run;
import static com.galdalix.v26_2.VillageLife.status;
import static com.galdalix.v26_2.VillageLife.stock;
import static com.galdalix.v26_2.VillageLife.value;
import static com.galdalix.v26_2.VillageLife.village;
import static com.galdalix.v26_2.VillageLife.worker;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalix.v26_2.ServerTest;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ExplorerTest extends ServerTest {
    private static final BlockPos CENTER = new BlockPos(0, 64, 0);
    private static final BlockPos TABLE = new BlockPos(3, 64, 3);

    @BeforeEach
    void defaults() {
        // No upkeep regrowth, so the stock shows only what the roles took and brought.
        config(server, "{ \"villageProduceAmount\": 0 }");
    }

    @Test
    void travelsAtNightSurveysAndTurnsItsFindsIntoStock() {
        // Land as far as an expedition reaches (explorerMaxDistance 128 x 0.8), with iron ore two blocks under foot.
        village(level, CENTER, 110);
        level.fill(new BlockPos(-110, 62, -110), new BlockPos(110, 62, 110), Blocks.IRON_ORE.defaultBlockState());
        Villager explorer = worker(level, TABLE, "galdalix:expedition_table", "galdalix:explorer");
        level.setDayTime(11000);

        boolean left = false;
        for (int t = 0; t < 12000 && !"resting (rations 0, geared)".equals(status(level, CENTER, "explorer")); t += 100) {
            server.tick(100);
            left |= explorer.blockPosition().distSqr(CENTER) > 40 * 40;
        }

        assertTrue(left);
        assertEquals("resting (rations 0, geared)", status(level, CENTER, "explorer"));
        assertTrue(explorer.blockPosition().distSqr(CENTER) <= 20 * 20);
        List<String> village = run(at(level, CENTER), "galdalix village");
        assertTrue(village.stream().anyMatch(l -> l.startsWith("  found ore: ")), String.join("\n", village));
        // Rations (explorerSupplyCost 6) out, five surveys of explorerStockPerFind 3 in.
        assertEquals(64 - 6 + 5 * 3, Integer.parseInt(value(village, "stock")));
    }

    @Test
    void waitsForTheNightShiftAndRestsWithoutStockOrWhenHurt() {
        // By day it makes ready at the table but stays.
        village(level, CENTER, 60);
        Villager explorer = worker(level, TABLE, "galdalix:expedition_table", "galdalix:explorer");
        level.setDayTime(1000);
        server.tick(400);
        assertEquals("preparing (rations 5, geared)", status(level, CENTER, "explorer"));
        assertTrue(explorer.blockPosition().distSqr(TABLE) <= 9);

        // Hurt below 60 % it turns back as soon as it sets out, keeping its rations for the next trip.
        explorer.setHealth(10);
        level.setDayTime(13000);
        server.tick(400);
        assertEquals("resting (rations 5, geared)", status(level, CENTER, "explorer"));
        assertEquals(58, stock(level, CENTER));

        // A village without the stock for rations (explorerSupplyCost 6) sends nobody.
        config(server, "{ \"villageProduceAmount\": 0, \"villageStartingStock\": 5 }");
        BlockPos far = new BlockPos(400, 64, 0);
        village(level, far, 60);
        Villager poor = worker(level, far.offset(3, 0, 3), "galdalix:expedition_table", "galdalix:explorer");
        server.tick(400);
        assertEquals("resting (rations 0, no gear)", status(level, far, "explorer"));
        assertEquals(5, stock(level, far));
        assertFalse(poor.blockPosition().distSqr(far) > 20 * 20);
    }
}
