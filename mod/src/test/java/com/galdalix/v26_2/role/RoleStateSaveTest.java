package com.galdalix.v26_2.role;

import static standin.Scene.spawn;
import static com.galdalix.v26_2.VillageLife.status;
import static com.galdalix.v26_2.VillageLife.stock;
import static com.galdalix.v26_2.VillageLife.village;
import static com.galdalix.v26_2.VillageLife.worker;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galdalix.v26_2.ServerTest;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.Villager;

import org.junit.jupiter.api.Test;

class RoleStateSaveTest extends ServerTest {
    private static final BlockPos CENTER = new BlockPos(0, 64, 0);

    /** The villager as the host saves it, unloaded, and loaded again as a new entity. */
    private Villager reload(Villager villager) {
        CompoundTag saved = villager.saveWithoutId();
        villager.discard();
        Villager loaded = EntityType.VILLAGER.create(level, EntitySpawnReason.COMMAND);
        loaded.load(saved);
        level.addFreshEntity(loaded);
        return loaded;
    }

    @Test
    void breederFeedAndExplorerRationsSurviveASaveAndLoad() {
        village(level, CENTER, 40);
        Villager breeder = worker(level, new BlockPos(4, 64, 10), "galdalix:feed_trough", "galdalix:breeder");
        spawn(level, EntityType.COW, new BlockPos(8, 64, 10));
        spawn(level, EntityType.COW, new BlockPos(8, 64, 12));
        Villager explorer = worker(level, new BlockPos(3, 64, 3), "galdalix:expedition_table", "galdalix:explorer");
        level.setDayTime(3000);
        server.tick(100);
        assertEquals("tending livestock (feed 3, pens 0)", status(level, CENTER, "breeder"));
        assertEquals("preparing (rations 5, geared)", status(level, CENTER, "explorer"));
        int stock = stock(level, CENTER);

        reload(breeder);
        reload(explorer);
        server.tick(100);

        assertEquals("tending livestock (feed 3, pens 0)", status(level, CENTER, "breeder"));
        assertEquals("preparing (rations 5, geared)", status(level, CENTER, "explorer"));
        // Nothing drawn again: the explorer still carries its rations.
        assertEquals(stock, stock(level, CENTER));
    }
}
