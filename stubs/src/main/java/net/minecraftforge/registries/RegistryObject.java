// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraftforge.registries;

import net.minecraft.resources.Identifier;

/** A value declared in a DeferredRegister. */
public final class RegistryObject<T> {
    private final Identifier id;

    RegistryObject(Identifier id) {
        this.id = id;
    }

    public Identifier getId() {
        return id;
    }

    void bind(T value) {
    }
}
