// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;

/** Read access to a level: blocks, heights, light, loaded chunks. */
public interface LevelReader extends BlockGetter {
    int getHeight(Heightmap.Types type, int x, int z);

    int getBrightness(LightLayer layer, BlockPos pos);

    boolean hasChunk(int chunkX, int chunkZ);
}
