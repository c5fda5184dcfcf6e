// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.entity.ai.attributes;

/** An attribute: name, default value and range. */
public class Attribute {
    private final String name;
    private final double defaultValue;
    private final double minValue;
    private final double maxValue;

    public Attribute(String name, double defaultValue, double minValue, double maxValue) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /** The short name, e.g. "max_health". */
    public String getName() {
        return name;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    public double sanitizeValue(double value) {
        if (Double.isNaN(value)) {
            return minValue;
        }
        return Math.max(minValue, Math.min(maxValue, value));
    }

    @Override
    public String toString() {
        return "Attribute[" + name + "]";
    }
}
