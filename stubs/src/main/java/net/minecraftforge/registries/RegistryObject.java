// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraftforge.registries;

import net.minecraft.resources.Identifier;

/** A value declared in a DeferredRegister; present once the registry phase ran. */
public final class RegistryObject<T> {
    private final Identifier id;
    private T value;

    RegistryObject(Identifier id) {
        this.id = id;
    }

    public Identifier getId() {
        return id;
    }

    public T get() {
        if (value == null)
            throw new IllegalStateException("Registry object " + id + " is not registered yet");
        return value;
    }

    void bind(T value) {
        this.value = value;
    }
}
