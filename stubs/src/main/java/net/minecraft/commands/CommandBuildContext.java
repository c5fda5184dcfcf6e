// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.commands;

/** Registry context handed to command registration (unused by the stand-in's commands). */
public interface CommandBuildContext {
}
