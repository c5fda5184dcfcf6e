// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world;

/** The hand used. */
public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
