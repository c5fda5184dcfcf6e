// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.core;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;

/** A value, optionally bound to a registry key. */
public interface Holder<T> {
    T value();

    /** The registry key, empty for a direct (unregistered) holder. */
    Optional<ResourceKey<T>> unwrapKey();

    /** True when bound to exactly this key. */
    default boolean is(ResourceKey<T> key) {
        return unwrapKey().map(k -> k.equals(key)).orElse(false);
    }

    default boolean is(Identifier id) {
        return unwrapKey().map(k -> k.identifier().equals(id)).orElse(false);
    }

    /** True when bound to a key that the tag holds (tag contents come from the data the jars carry). */
    default boolean is(TagKey<T> tag) {
        return unwrapKey().map(k -> k.registry().equals(tag.registry().identifier())
                && TagLoader.contains(tag, k.identifier())).orElse(false);
    }

    /** An unbound holder of a value. */
    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    /** An unbound holder: no key. */
    record Direct<T>(T value) implements Holder<T> {
        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.empty();
        }
    }

    /** A holder bound to a registry entry; one instance per entry. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        Reference(ResourceKey<T> key, T value) {
            this.key = Objects.requireNonNull(key);
            this.value = Objects.requireNonNull(value);
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T value() {
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
