// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.phys;

/** The result of a ray cast. */
public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public abstract Type getType();

    /** The hit point, or the end of the ray for a miss. */
    public Vec3 getLocation() {
        return location;
    }

    /** What was hit. */
    public enum Type {
        MISS,
        BLOCK,
        ENTITY
    }
}
