// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

/** Height map kinds; the level computes heights from its block storage. */
public class Heightmap {
    private Heightmap() {
    }

    /** Which blocks count as the surface. */
    public enum Types {
        WORLD_SURFACE(state -> !state.isAir()),
        OCEAN_FLOOR(BlockState::blocksMotion),
        MOTION_BLOCKING(state -> state.blocksMotion() || !state.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES(state -> (state.blocksMotion() || !state.getFluidState().isEmpty())
                && !state.is(BlockTags.LEAVES));

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) {
            this.opaque = opaque;
        }

        /** Whether the state counts for this height map. */
        public boolean isOpaque(BlockState state) {
            return opaque.test(state);
        }
    }
}
