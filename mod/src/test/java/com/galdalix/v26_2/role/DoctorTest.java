/*
 * Checks the doctor role on a running server by building a village with a doctor at an apothecary
 * table, setting the time of day, ticking, and then reading patients' health, the village stock
 * and the doctor's status line. Healing a hurt villager costs stock. Deaths of adult villagers and
 * iron golems in a known village leave graves, which the doctor revives after dawn for a stock
 * cost. The last tests pin down which deaths leave no grave, and which graves are dropped, kept or
 * left waiting.
 */
package com.galdalix.v26_2.role;

import static com.galdalix.v26_2.VillageLife.config;
import static com.galdalix.v26_2.VillageLife.kill;
import static standin.Scene.spawn;
import static com.galdalix.v26_2.VillageLife.status;
import static com.galdalix.v26_2.VillageLife.stock;
import static com.galdalix.v26_2.VillageLife.village;
import static com.galdalix.v26_2.VillageLife.worker;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalix.v26_2.ServerTest;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Scene;

class DoctorTest extends ServerTest {
    private static final BlockPos CENTER = new BlockPos(0, 64, 0);
    private static final BlockPos TABLE = new BlockPos(4, 64, 4);

    @BeforeEach
    void defaults() {
        // With no produce the stock never grows on its own, so every stock assertion is the
        // starting 64 minus what the doctor spent.
        config(server, "{ \"villageProduceAmount\": 0 }");
    }

    /** The living entities of the type within 3 blocks of {@code pos}, but for {@code except}. */
    private <T extends Entity> List<T> near(Class<T> type, BlockPos pos, Entity except) {
        // AABB(pos) is the unit cube at pos, and inflate(3) widens it to pos-3 through pos+4 on
        // each axis. Dead bodies are filtered out, and except keeps the doctor itself from being
        // counted as a revived villager.
        return level.getEntitiesOfClass(type, new AABB(pos).inflate(3), e -> e.isAlive() && e != except);
    }

    @Test
    void healsAHurtVillagerAtTheCostOfTheVillageStock() {
        village(level, CENTER, 40);
        worker(level, TABLE, "galdalix:apothecary_table", "galdalix:doctor");
        Villager patient = Scene.villager(level, new BlockPos(-8, 64, 6), null, 1);
        patient.setHealth(10);
        // Day time 3000 is morning, so the doctor is on its day shift.
        level.setDayTime(3000);

        server.tick(100);

        // doctorHealAmount 6 for doctorHealCost 2.
        assertEquals(16, patient.getHealth());
        assertEquals(62, stock(level, CENTER));
    }

    @Test
    void treatsOnlyTheBadlyHurtAndOnlyWithStock() {
        village(level, CENTER, 40);
        worker(level, TABLE, "galdalix:apothecary_table", "galdalix:doctor");
        Villager scratched = Scene.villager(level, new BlockPos(-8, 64, 6), null, 1);
        scratched.setHealth(18);
        level.setDayTime(3000);
        server.tick(100);
        // A villager at 18 of its 20 health is only scratched, so it is not treated and the stock
        // stays at 64.
        assertEquals(18, scratched.getHealth());
        assertEquals(64, stock(level, CENTER));

        // The second village at x = 300 is far from the first and starts with 1 stock, which is
        // less than the heal cost of 2.
        config(server, "{ \"villageProduceAmount\": 0, \"villageStartingStock\": 1 }");
        BlockPos poor = new BlockPos(300, 64, 0);
        village(level, poor, 40);
        worker(level, poor.offset(4, 0, 4), "galdalix:apothecary_table", "galdalix:doctor");
        Villager patient = Scene.villager(level, poor.offset(-8, 0, 6), null, 1);
        patient.setHealth(10);
        server.tick(100);
        // The patient stays at 10 health because the village cannot pay.
        assertEquals(10, patient.getHealth());
        assertEquals(1, stock(level, poor));
    }

    @Test
    void revivesTheVillagerAndTheGolemOfEachGraveInTheMorning() {
        village(level, CENTER, 40);
        // The doctor is kept so that near() can leave it out of the count at the villager's grave.
        Villager doctor = worker(level, TABLE, "galdalix:apothecary_table", "galdalix:doctor");
        BlockPos villagerGrave = new BlockPos(-6, 64, -6);
        BlockPos golemGrave = new BlockPos(-6, 64, 8);
        Villager builder = Scene.villager(level, villagerGrave, "galdalix:builder", 3);
        // The builder is given the taiga type so that the test can check the type survives
        // revival.
        builder.setVillagerData(builder.getVillagerData().withType(BuiltInRegistries.VILLAGER_TYPE.getOrThrow(VillagerType.TAIGA)));
        IronGolem golem = spawn(level, EntityType.IRON_GOLEM, golemGrave);
        level.setDayTime(18000);
        // The 60 ticks at midnight (18000) let the doctor look around before the deaths, so the
        // village is known when they happen.
        server.tick(60);
        kill(builder);
        kill(golem);
        // Both graves are recorded, and at night they wait for dawn.
        assertEquals("2 awaiting revival (waits for dawn)", status(level, CENTER, "doctor"));

        // 24000 is the next dawn, and the 1500 ticks give the doctor time to reach both graves.
        level.setDayTime(24000);
        server.tick(1500);

        List<Villager> back = near(Villager.class, villagerGrave, doctor);
        assertEquals(1, back.size());
        Villager revived = back.get(0);
        assertEquals("galdalix:builder", revived.getVillagerData().profession().unwrapKey().orElseThrow().identifier().toString());
        assertTrue(revived.getVillagerData().type().is(VillagerType.TAIGA));
        // The builder died at level 3 and comes back at level 2.
        assertEquals(2, revived.getVillagerData().level());
        assertEquals(1, near(IronGolem.class, golemGrave, null).size());
        // doctorRevivalCost 24 each.
        assertEquals(64 - 2 * 24, stock(level, CENTER));
        assertEquals("no one to revive", status(level, CENTER, "doctor"));
    }

    @Test
    void recordsNoGraveForBabiesAnimalsStrangersOrWithResurrectionOffYetStillHeals() {
        village(level, CENTER, 40);
        worker(level, TABLE, "galdalix:apothecary_table", "galdalix:doctor");
        level.setDayTime(3000);
        server.tick(60);
        // A baby villager, a cow, and a villager at x = 300 (where this test builds no village)
        // should each die without leaving a grave.
        Villager baby = Scene.villager(level, CENTER.offset(-5, 0, 0), null, 1);
        baby.setBaby(true);
        kill(baby);
        kill(spawn(level, EntityType.COW, CENTER.offset(-5, 0, 5)));
        // Far from any village the registry knows.
        kill(Scene.villager(level, new BlockPos(300, 64, 0), null, 1));
        assertEquals("no one to revive", status(level, CENTER, "doctor"));

        // With resurrection switched off, even an adult villager dying inside the village leaves
        // no grave.
        config(server, "{ \"doctorResurrection\": false }");
        kill(Scene.villager(level, CENTER.offset(-5, 0, -5), null, 1));
        assertEquals("no one to revive", status(level, CENTER, "doctor"));
        // Healing has a switch of its own.
        Villager patient = Scene.villager(level, new BlockPos(-8, 64, 6), null, 1);
        patient.setHealth(15);
        server.tick(300);
        // Healing still works here: 15 + 6 = 21 is capped at the 20 maximum.
        assertEquals(20, patient.getHealth());
    }

    @Test
    void forgetsGravesWithNoSafeSpotKeepsThoseInUnloadedLandAndWaitsForStock() {
        // Size 60 makes the village reach x = 55, so the second grave lies inside it.
        village(level, CENTER, 60);
        Villager doctor = worker(level, TABLE, "galdalix:apothecary_table", "galdalix:doctor");
        // One died on a glass floor (nothing solid to stand on), one where the land is then unloaded.
        BlockPos onGlass = new BlockPos(-10, 64, -10);
        // The glass replaces the floor one block under a 9 x 9 area around the first grave, so
        // that grave has no solid spot to stand on.
        level.fill(onGlass.offset(-4, -1, -4), onGlass.offset(4, -1, 4), Blocks.GLASS.defaultBlockState());
        BlockPos unloaded = new BlockPos(55, 64, 0);
        Villager a = Scene.villager(level, onGlass, null, 1);
        Villager b = Scene.villager(level, unloaded, null, 1);
        level.setDayTime(18000);
        server.tick(60);
        kill(a);
        kill(b);
        // Chunk coordinates are the block coordinates shifted right by 4, so 55 >> 4 = 3 and 0 >>
        // 4 = 0 give chunk (3, 0).
        level.unloadChunk(unloaded.getX() >> 4, unloaded.getZ() >> 4);
        level.setDayTime(24000);
        server.tick(1000);
        // The grave on glass is forgotten; the one in unloaded land waits for its chunk.
        assertEquals("1 awaiting revival (waits for dawn)", status(level, CENTER, "doctor"));
        // No stock was spent, and nobody appeared on the glass.
        assertEquals(64, stock(level, CENTER));
        assertEquals(List.of(), near(Villager.class, onGlass, doctor));

        // Without the revival cost (doctorRevivalCost 24) in stock the grave waits.
        config(server, "{ \"villageProduceAmount\": 0, \"villageStartingStock\": 10 }");
        BlockPos poor = new BlockPos(300, 64, 0);
        village(level, poor, 40);
        Villager poorDoctor = worker(level, poor.offset(4, 0, 4), "galdalix:apothecary_table", "galdalix:doctor");
        Villager c = Scene.villager(level, poor.offset(-6, 0, -6), null, 1);
        server.tick(60);
        kill(c);
        server.tick(600);
        // The grave stays pending while the doctor works on it, but the stock stays 10 and no
        // villager appears at the grave.
        assertEquals("1 awaiting revival (working on one)", status(level, poor, "doctor"));
        assertEquals(10, stock(level, poor));
        assertEquals(List.of(), near(Villager.class, poor.offset(-6, 0, -6), poorDoctor));
    }
}
