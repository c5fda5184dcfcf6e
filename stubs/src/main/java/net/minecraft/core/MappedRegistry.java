// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The stand-in registry: insertion-ordered maps by id and by value identity. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Stores the value; a second entry for the same key or the same value throws. */
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        if (!entryKey.registry().equals(key.identifier())) {
            throw new IllegalArgumentException(entryKey + " does not belong to registry " + key.identifier());
        }
        if (byId.containsKey(entryKey.identifier())) {
            throw new IllegalStateException("Duplicate registration of " + entryKey);
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Value already registered as " + byValue.get(value).key()
                    + ", cannot register it again as " + entryKey);
        }
        Holder.Reference<T> ref = new Holder.Reference<>(entryKey, value);
        byId.put(entryKey.identifier(), ref);
        byValue.put(value, ref);
        return ref;
    }

    /** Stand-in: drops an entry, as data packs that leave it out would; false when there was none. */
    public synchronized boolean remove(Identifier id) {
        Holder.Reference<T> ref = byId.remove(id);
        if (ref != null) {
            byValue.remove(ref.value());
        }
        return ref != null;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public synchronized T getValue(ResourceKey<T> entryKey) {
        return entryKey != null && entryKey.registry().equals(key.identifier()) ? getValue(entryKey.identifier()) : null;
    }

    @Override
    public synchronized T getValue(Identifier id) {
        Holder.Reference<T> ref = byId.get(id);
        return ref == null ? null : ref.value();
    }

    @Override
    public synchronized Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public synchronized Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
        if (entryKey == null || !entryKey.registry().equals(key.identifier())) {
            return Optional.empty();
        }
        return get(entryKey.identifier());
    }

    @Override
    public synchronized boolean containsKey(ResourceKey<T> entryKey) {
        return get(entryKey).isPresent();
    }

    @Override
    public synchronized boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }

    @Override
    public synchronized Identifier getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().identifier();
    }

    @Override
    public synchronized Holder.Reference<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        // An unregistered value throws here, whereas the game's MappedRegistry returns a direct
        // holder for it.
        if (ref == null) {
            throw new IllegalStateException("Value not registered in " + key.identifier() + ": " + value);
        }
        return ref;
    }

    @Override
    public synchronized Stream<T> stream() {
        return byId.values().stream().map(Holder.Reference::value).toList().stream();
    }

    @Override
    public synchronized Stream<Holder.Reference<T>> listElements() {
        return byId.values().stream().toList().stream();
    }

    @Override
    public synchronized Set<Identifier> keySet() {
        return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(byId.keySet()));
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
