// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** A block ray cast request: from, to, block and fluid modes, the casting entity. */
public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final ClipContext.Fluid fluid;

    public ClipContext(Vec3 from, Vec3 to, ClipContext.Block block, ClipContext.Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.fluid = fluid;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    public ClipContext.Fluid fluidMode() {
        return fluid;
    }

    /** Which blocks stop the ray; the stand-in treats all modes as "blocks with collision". */
    public enum Block {
        COLLIDER,
        OUTLINE,
        VISUAL
    }

    /** Which fluids stop the ray. */
    public enum Fluid {
        NONE,
        SOURCE_ONLY,
        ANY;

        boolean stopsAt(net.minecraft.world.level.material.FluidState state) {
            return this != NONE && !state.isEmpty();
        }
    }
}
