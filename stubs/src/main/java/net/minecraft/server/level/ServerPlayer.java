// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.HostHooks;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A server-side player: permission level, command source, and a player's block break. */
public class ServerPlayer extends Player {
    private int permissionLevel;

    public ServerPlayer(ServerLevel level) {
        super(EntityType.PLAYER, level);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    /** Stand-in: the player's permission level (0 by default). */
    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    /** A command source at the player's position with its permission level. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(level(), position(), this, permissionLevel);
    }

    /**
     * Stand-in: a player's break. Reads state and block entity, fires blockBreaking hooks, sets
     * the block to air, then fires blockBroken hooks. Air is left alone.
     */
    public void destroyBlock(BlockPos pos) {
        ServerLevel level = level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            return;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        for (HostHooks hook : HostHooks.ALL) {
            hook.blockBreaking(level, this, pos, state);
        }
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        for (HostHooks hook : HostHooks.ALL) {
            hook.blockBroken(level, this, pos, state, blockEntity);
        }
    }
}
