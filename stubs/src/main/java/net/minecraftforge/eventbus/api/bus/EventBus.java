// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraftforge.eventbus.api.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** The bus of one Forge event type: listeners are called in the order they were added. */
public interface EventBus<T> {
    void addListener(Consumer<T> listener);

    /** Stand-in: calls every listener with the event and returns it. */
    T post(T event);

    /** Stand-in: a new, empty bus. */
    static <T> EventBus<T> create() {
        return new EventBus<>() {
            private final List<Consumer<T>> listeners = new CopyOnWriteArrayList<>();

            @Override
            public void addListener(Consumer<T> listener) {
                if (listener == null)
                    throw new NullPointerException("listener");
                listeners.add(listener);
            }

            @Override
            public T post(T event) {
                for (Consumer<T> l : listeners)
                    l.accept(event);
                return event;
            }
        };
    }
}
