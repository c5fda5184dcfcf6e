package com.galdalix.v26_2.damage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import standin.Scene;

/** A player's breaks in a village, through whichever loader the host was booted with. */
public final class Breaks {
    private Breaks() {
    }

    /** A village with a bell at the centre and a plank wall east of it. */
    static void village(ServerLevel level) {
        Scene.ground(level, new BlockPos(0, 64, 0), 20);
        level.setBlock(new BlockPos(0, 64, 0), Blocks.BELL.defaultBlockState(), Block.UPDATE_ALL);
        level.fill(new BlockPos(4, 64, 4), new BlockPos(16, 66, 4), Blocks.OAK_PLANKS.defaultBlockState());
    }

    static ServerPlayer player(ServerLevel level, boolean creative) {
        ServerPlayer player = new ServerPlayer(level);
        player.snapTo(3.5, 64, 2.5, 0, 0);
        player.setCreative(creative);
        level.addFreshEntity(player);
        return player;
    }

    static List<String> sites(MinecraftServer server) {
        CommandSourceStack console = server.createCommandSourceStack();
        server.runCommand(console, "galdalix sites");
        return console.messages();
    }

    /**
     * Survival breaks of two planks open one repair site; the grass the filter rejects is left out, and a creative
     * break records nothing.
     */
    public static void check(MinecraftServer server) {
        ServerLevel level = server.overworld();
        village(level);
        ServerPlayer survival = player(level, false);
        survival.destroyBlock(new BlockPos(5, 65, 4));
        survival.destroyBlock(new BlockPos(6, 65, 4));
        survival.destroyBlock(new BlockPos(6, 63, 6));
        player(level, true).destroyBlock(new BlockPos(7, 65, 4));

        assertEquals(Blocks.AIR.defaultBlockState(), level.getBlockState(new BlockPos(7, 65, 4)));
        assertEquals(List.of("=== 1 build sites ===", "  5, 65, 4: 2 blocks left [repair]"), sites(server));
    }
}
