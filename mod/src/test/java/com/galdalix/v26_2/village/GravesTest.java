package com.galdalix.v26_2.village;

import static com.galdalix.v26_2.VillageLife.config;
import static com.galdalix.v26_2.VillageLife.kill;
import static standin.Scene.spawn;
import static com.galdalix.v26_2.VillageLife.status;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galdalix.v26_2.ServerTest;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.Villager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Scene;

class GravesTest extends ServerTest {
    @BeforeEach
    void defaults() {
        config(server, "{}");
    }

    @Test
    void recordsAGraveForAnAdultVillagerOrAGolemDyingInAKnownVillage() {
        GraveChecks.adultVillagerAndGolem(server, level);
    }

    @Test
    void recordsNoGraveForBabiesAnimalsStrangersOrWithResurrectionOff() {
        BlockPos center = new BlockPos(0, 64, 0);
        GraveChecks.doctorsVillage(server, level, center);
        Villager baby = Scene.villager(level, center.offset(-5, 0, 0), null, 1);
        baby.setBaby(true);
        kill(baby);
        kill(spawn(level, EntityType.COW, center.offset(-5, 0, 5)));
        // Far from any village the registry knows.
        kill(Scene.villager(level, new BlockPos(300, 64, 0), null, 1));
        assertEquals("no one to revive", status(level, center, "doctor"));

        config(server, "{ \"doctorResurrection\": false }");
        kill(Scene.villager(level, center.offset(-5, 0, -5), null, 1));
        assertEquals("no one to revive", status(level, center, "doctor"));
    }
}
