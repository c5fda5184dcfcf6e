// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;

/** Tracks a fixed block (its centre). */
public class BlockPosTracker implements PositionTracker {
    private final BlockPos pos;

    public BlockPosTracker(BlockPos pos) {
        this.pos = pos.immutable();
    }

    @Override
    public BlockPos currentBlockPosition() {
        return pos;
    }

    @Override
    public String toString() {
        return "BlockPosTracker[" + pos + "]";
    }
}
