// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.neoforged.neoforge.registries;

import java.util.function.Consumer;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;

/**
 * Posted on the mod bus once per registry. A consumer given to {@link #register} runs only for the event of its
 * own registry; what it registers goes into that registry.
 */
public class RegisterEvent extends Event {
    private final ResourceKey<? extends Registry<?>> registryKey;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey) {
        this.registryKey = registryKey;
    }

    public <T> void register(ResourceKey<? extends Registry<T>> key, Consumer<RegisterHelper<T>> consumer) {
        if (!key.equals(registryKey))
            return;
        Registry<T> registry = BuiltInRegistries.byKey(key);
        consumer.accept(new RegisterHelper<>() {
            @Override
            public void register(Identifier id, T value) {
                Registry.register(registry, id, value);
            }

            @Override
            public void register(ResourceKey<T> id, T value) {
                Registry.register(registry, id, value);
            }
        });
    }

    /** Registers values into the event's registry. */
    public interface RegisterHelper<T> {
        void register(Identifier id, T value);

        void register(ResourceKey<T> key, T value);
    }
}
