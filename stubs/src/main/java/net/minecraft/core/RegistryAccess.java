// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/** Access to registries by registry key. */
public interface RegistryAccess {
    /** The stand-in's only registry access: the built-in registries. */
    RegistryAccess BUILT_IN = new RegistryAccess() {
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.ofNullable((Registry<E>) BuiltInRegistries.find((ResourceKey) key));
        }
    };

    <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }
}
