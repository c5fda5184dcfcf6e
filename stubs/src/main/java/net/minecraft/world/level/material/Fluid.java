// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.level.material;

/** A fluid kind (empty, water, lava). */
public class Fluid {
    private final String name;
    private final FluidState defaultState;

    public Fluid(String name) {
        this.name = name;
        this.defaultState = new FluidState(this);
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return "Fluid{" + name + "}";
    }
}
