// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted on the game bus when a broken block drops its loot; cancelling it means no drops. */
public class BlockDropsEvent extends Event implements ICancellableEvent {
    private final ServerLevel level;
    private final BlockPos pos;
    private final BlockState state;
    private final Entity breaker;

    /** breaker: the entity that broke the block, or null. */
    public BlockDropsEvent(ServerLevel level, BlockPos pos, BlockState state, Entity breaker) {
        this.level = level;
        this.pos = pos;
        this.state = state;
        this.breaker = breaker;
    }

    public Entity getBreaker() {
        return breaker;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }
}
