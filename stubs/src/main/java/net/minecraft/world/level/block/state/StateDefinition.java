// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.level.block.state;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.world.level.block.state.properties.Property;

/**
 * All states of one owner: one canonical state per combination of property values, so equal states
 * are the same instance.
 */
public class StateDefinition<O, S> {
    private final List<Property<?>> properties;
    private final Map<String, Property<?>> byName = new LinkedHashMap<>();
    private final ImmutableList<S> states;
    private final Map<Map<Property<?>, Comparable<?>>, S> byValues = new HashMap<>();

    public StateDefinition(O owner, List<Property<?>> properties,
                           BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        this.properties = List.copyOf(properties);
        for (Property<?> property : this.properties) {
            if (byName.put(property.getName(), property) != null) {
                throw new IllegalArgumentException("Duplicate property " + property.getName() + " on " + owner);
            }
        }
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> property : this.properties) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(combo);
                    copy.put(property, value);
                    next.add(copy);
                }
            }
            combos = next;
        }
        ImmutableList.Builder<S> builder = ImmutableList.builder();
        for (Map<Property<?>, Comparable<?>> combo : combos) {
            Map<Property<?>, Comparable<?>> frozen = java.util.Collections.unmodifiableMap(combo);
            S state = factory.apply(owner, frozen);
            byValues.put(frozen, state);
            builder.add(state);
        }
        this.states = builder.build();
    }

    public ImmutableList<S> getPossibleStates() {
        return states;
    }

    public S any() {
        return states.get(0);
    }

    /** The property with this name, or null (stand-in helper for state parsing). */
    public Property<?> getProperty(String name) {
        return byName.get(name);
    }

    /** The canonical state for these values, or null if the combination does not exist. */
    public S lookup(Map<Property<?>, Comparable<?>> values) {
        return byValues.get(values);
    }
}
