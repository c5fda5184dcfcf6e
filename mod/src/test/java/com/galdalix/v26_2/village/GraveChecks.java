package com.galdalix.v26_2.village;

import static com.galdalix.v26_2.VillageLife.kill;
import static standin.Scene.spawn;
import static com.galdalix.v26_2.VillageLife.status;
import static com.galdalix.v26_2.VillageLife.village;
import static com.galdalix.v26_2.VillageLife.worker;
import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;

import standin.Scene;

/** Graves as each loader's death event delivers them. */
public final class GraveChecks {
    private GraveChecks() {
    }

    /** An adult villager and a golem die in a village the mod knows (its doctor has looked around): two graves. */
    public static void adultVillagerAndGolem(MinecraftServer server, ServerLevel level) {
        BlockPos center = new BlockPos(0, 64, 0);
        village(level, center, 40);
        worker(level, center.offset(4, 0, 4), "galdalix:apothecary_table", "galdalix:doctor");
        level.setDayTime(3000);
        server.tick(60);
        kill(Scene.villager(level, center.offset(-5, 0, 0), "galdalix:builder", 2));
        kill(spawn(level, EntityType.IRON_GOLEM, center.offset(-5, 0, 5)));
        assertEquals("2 awaiting revival (waits for dawn)", status(level, center, "doctor"));
    }
}
