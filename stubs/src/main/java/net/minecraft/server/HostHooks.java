// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Stand-in-only: the host's events. Each stand-in loader adds one implementation at boot; the
 * host calls every one in {@link #ALL}.
 */
public interface HostHooks {
    List<HostHooks> ALL = new CopyOnWriteArrayList<>();

    default void serverStarting(MinecraftServer server) {
    }

    default void serverStarted(MinecraftServer server) {
    }

    default void serverStopping(MinecraftServer server) {
    }

    default void tickStart(MinecraftServer server) {
    }

    default void chunkLoad(ServerLevel level, LevelChunk chunk) {
    }

    default void livingDeath(LivingEntity entity, DamageSource source) {
    }

    /** Before a player's break removes the block. */
    default void blockBreaking(ServerLevel level, Player player, BlockPos pos, BlockState state) {
    }

    /** After a player's break removed the block. */
    default void blockBroken(ServerLevel level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity) {
    }

    default void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
    }
}
