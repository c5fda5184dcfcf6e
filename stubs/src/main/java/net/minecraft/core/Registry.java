// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A registry: id <-> value <-> holder. Values are compared by identity. */
public interface Registry<T> extends HolderLookup<T> {

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        mapped(registry).register(key, value);
        return value;
    }

    private static <V> MappedRegistry<V> mapped(Registry<V> registry) {
        if (registry instanceof MappedRegistry<V> mapped) {
            return mapped;
        }
        throw new IllegalArgumentException("Registry " + registry.key() + " is not writable");
    }

    ResourceKey<? extends Registry<T>> key();

    /** Null when absent. */
    T getValue(ResourceKey<T> key);

    /** Null when absent. */
    T getValue(Identifier id);

    Optional<Holder.Reference<T>> get(Identifier id);

    boolean containsKey(ResourceKey<T> key);

    boolean containsKey(Identifier id);

    /** Null when the value is not registered. */
    Identifier getKey(T value);

    /** Throws IllegalStateException for an unregistered value. */
    Holder.Reference<T> wrapAsHolder(T value);

    Stream<T> stream();

    Set<Identifier> keySet();
}
