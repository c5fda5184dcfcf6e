// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;

/** Something a brain looks at or walks to. */
public interface PositionTracker {
    BlockPos currentBlockPosition();
}
