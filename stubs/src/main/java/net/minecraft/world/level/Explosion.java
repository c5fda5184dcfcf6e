// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;

/** An explosion. */
public interface Explosion {
    Entity getDirectSourceEntity();

    Explosion.BlockInteraction getBlockInteraction();

    /** What an explosion does to blocks. */
    enum BlockInteraction {
        KEEP,
        DESTROY,
        DESTROY_WITH_DECAY,
        TRIGGER_BLOCK
    }
}
