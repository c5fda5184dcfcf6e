// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.entity;

/** Why an entity was built. */
public enum EntitySpawnReason {
    NATURAL,
    COMMAND,
    SPAWN_ITEM_USE,
    BREEDING,
    STRUCTURE,
    EVENT
}
