// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Block events. */
public final class BlockEvent {
    private BlockEvent() {
    }

    /** Posted when a player is about to break a block (the block is still there). */
    public static final class BreakEvent {
        public static final EventBus<BreakEvent> BUS = EventBus.create();

        private final LevelAccessor level;
        private final BlockPos pos;
        private final BlockState state;
        private final Player player;

        public BreakEvent(LevelAccessor level, BlockPos pos, BlockState state, Player player) {
            this.level = level;
            this.pos = pos;
            this.state = state;
            this.player = player;
        }

        public Player getPlayer() {
            return player;
        }

        public LevelAccessor getLevel() {
            return level;
        }

        public BlockPos getPos() {
            return pos;
        }

        public BlockState getState() {
            return state;
        }
    }
}
