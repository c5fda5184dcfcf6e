// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.level;

/** A level accessor backed by a server level. */
public interface ServerLevelAccessor extends LevelAccessor {
}
