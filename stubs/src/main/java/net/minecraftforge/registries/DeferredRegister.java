// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.bus.BusGroup;

/**
 * Values declared now (as suppliers) and registered later: when the register is attached to a mod bus group and
 * the loader's registry phase reaches its registry, each supplier runs and its value goes into the registry under
 * modid:name.
 */
public final class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String modid;
    private final List<Entry<T>> entries = new ArrayList<>();
    private boolean attached;
    private boolean registered;

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String modid) {
        this.registryKey = registryKey;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> registryKey, String modid) {
        return new DeferredRegister<>(registryKey, modid);
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        if (registered)
            throw new IllegalStateException("Cannot declare " + modid + ":" + name + " after the registry phase");
        RegistryObject<I> object = new RegistryObject<>(Identifier.fromNamespaceAndPath(modid, name));
        entries.add(new Entry<>(object, supplier));
        return object;
    }

    /** Attaches this register to the mod's bus group, where the loader's registry phase reaches it. */
    public void register(BusGroup group) {
        if (attached)
            throw new IllegalStateException("DeferredRegister for " + registryKey + " attached twice");
        attached = true;
        group.bus(RegistryPhase.class).addListener(phase -> {
            if (phase.registryKey().equals(registryKey))
                registerAll();
        });
    }

    private void registerAll() {
        if (registered)
            return;
        registered = true;
        Registry<T> registry = BuiltInRegistries.byKey(registryKey);
        for (Entry<T> entry : entries)
            entry.registerInto(registry);
    }

    /** Stand-in: the event the loader posts on a mod bus group, once per registry, to run the registers. */
    public record RegistryPhase(ResourceKey<? extends Registry<?>> registryKey) {
    }

    private record Entry<T>(RegistryObject<? extends T> object, Supplier<? extends T> supplier) {
        void registerInto(Registry<T> registry) {
            bind(registry, object);
        }

        private <I extends T> void bind(Registry<T> registry, RegistryObject<I> target) {
            @SuppressWarnings("unchecked")
            I value = (I) supplier.get();
            if (value == null)
                throw new IllegalStateException("Supplier for " + target.getId() + " gave null");
            Registry.register(registry, target.getId(), value);
            target.bind(value);
        }
    }
}
