// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.attribute;

/** The value type of environment attributes (identity plus a name). */
public class AttributeType<T> {
    private final String name;

    public AttributeType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
