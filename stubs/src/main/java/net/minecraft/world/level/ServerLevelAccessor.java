// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

/** A level accessor backed by a server level. */
public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel getLevel();
}
