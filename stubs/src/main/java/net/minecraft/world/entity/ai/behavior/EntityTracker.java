// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

/** Tracks an entity. */
public class EntityTracker implements PositionTracker {
    private final Entity entity;

    public EntityTracker(Entity entity, boolean trackEyeHeight) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    @Override
    public BlockPos currentBlockPosition() {
        return entity.blockPosition();
    }

    @Override
    public String toString() {
        return "EntityTracker[" + entity + "]";
    }
}
