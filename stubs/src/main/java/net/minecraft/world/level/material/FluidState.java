// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.level.material;

/** The fluid held by a block state (empty for most blocks). */
public final class FluidState {
    private final Fluid type;

    FluidState(Fluid type) {
        this.type = type;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    @Override
    public String toString() {
        return "FluidState{" + type.name() + "}";
    }
}
