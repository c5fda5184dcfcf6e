package com.galdalix.v26_2.role;

import static com.galdalix.v26_2.VillageLife.village;
import static com.galdalix.v26_2.VillageLife.worker;
import static standin.Scene.spawn;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galdalix.v26_2.ServerTest;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The role state the villager mixin saves with each villager, saved mid-work and loaded again. */
class RoleStateSaveTest extends ServerTest {
    private static final BlockPos CENTER = new BlockPos(0, 64, 0);

    private static RoleState state(Villager villager) {
        return ((RoleHolder) villager).galdalix$state();
    }

    /** The saved fields: the village it serves, carried blocks, torches, feed, rations, gear, trip phase and finds. */
    private static String saved(Villager villager) {
        RoleState s = state(villager);
        return s.homeCenter.toShortString() + " carry " + s.carrying + " torches " + s.torches + " feed " + s.feed
                + " rations " + s.rations + " geared " + s.geared + " " + s.phase + " finds " + s.finds;
    }

    @Test
    void eachRolesSavedFieldsSurviveASaveAndLoad() {
        // Police, builder, night scout, breeder and explorer, but no mayor: its night priority (lighting) would keep
        // the explorer home.
        village(level, CENTER, 110);
        List<Villager> staff = List.of(
                worker(level, new BlockPos(6, 64, 0), "galdalix:police_desk", "galdalix:police"),
                worker(level, new BlockPos(0, 64, 6), "galdalix:builder_workbench", "galdalix:builder"),
                worker(level, new BlockPos(-6, 64, 0), "galdalix:lamplighter_post", "galdalix:night_scout"),
                worker(level, new BlockPos(4, 64, 10), "galdalix:feed_trough", "galdalix:breeder"),
                worker(level, new BlockPos(3, 64, 3), "galdalix:expedition_table", "galdalix:explorer"));
        spawn(level, EntityType.COW, new BlockPos(8, 64, 10));
        spawn(level, EntityType.COW, new BlockPos(8, 64, 12));
        level.setBlock(CENTER.offset(-3, 0, -10), Blocks.COBBLESTONE.defaultBlockState(), Block.UPDATE_ALL);
        new ServerPlayer(level).destroyBlock(CENTER.offset(-3, 0, -10));
        level.setDayTime(3000);
        server.tick(200);
        // At night the explorer sets out; all are saved after its first survey.
        level.setDayTime(13000);
        for (int i = 0; i < 2000 && state(staff.get(4)).finds == 0; i++)
            server.tick();

        List<String> expected = List.of(
                "0, 64, 0 carry 0 torches 0 feed 0 rations 0 geared false PREPARING finds 0",
                "0, 64, 0 carry 5 torches 0 feed 0 rations 0 geared false PREPARING finds 0",
                "0, 64, 0 carry 0 torches 7 feed 0 rations 0 geared false PREPARING finds 0",
                "0, 64, 0 carry 0 torches 0 feed 3 rations 0 geared false PREPARING finds 0",
                "0, 64, 0 carry 0 torches 0 feed 0 rations 4 geared true TRAVELLING finds 1");
        assertEquals(expected, staff.stream().map(RoleStateSaveTest::saved).toList());
        assertEquals(expected, staff.stream().map(this::reload).map(RoleStateSaveTest::saved).toList());
    }

    /** The villager as the host saves it, unloaded, and loaded again as a new entity. */
    private Villager reload(Villager villager) {
        CompoundTag saved = villager.saveWithoutId();
        villager.discard();
        Villager loaded = EntityType.VILLAGER.create(level, EntitySpawnReason.COMMAND);
        loaded.load(saved);
        return loaded;
    }
}
