// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.attribute;

import java.util.Objects;

/** A value the environment provides (here: a villager activity schedule). Identity type. */
public class EnvironmentAttribute<T> {
    private final AttributeType<T> type;
    private final T defaultValue;
    private final boolean positional;

    private EnvironmentAttribute(AttributeType<T> type, T defaultValue, boolean positional) {
        this.type = type;
        this.defaultValue = defaultValue;
        this.positional = positional;
    }

    /** The builder's default value. */
    public T defaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return "EnvironmentAttribute[" + type + ", default=" + defaultValue + (positional ? "" : ", not positional") + "]";
    }

    /** Builds an attribute. */
    public static class Builder<T> {
        private final AttributeType<T> type;
        private T defaultValue;
        private boolean positional = true;

        public Builder(AttributeType<T> type) {
            this.type = type;
        }

        public Builder<T> defaultValue(T value) {
            this.defaultValue = value;
            return this;
        }

        public Builder<T> notPositional() {
            this.positional = false;
            return this;
        }

        public EnvironmentAttribute<T> build() {
            return new EnvironmentAttribute<>(type, Objects.requireNonNull(defaultValue, "Missing default value"), positional);
        }
    }
}
