// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.fabricmc.fabric.api.event;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * A Fabric callback event: listeners are registered with {@link #register}, and the host calls them all through
 * {@link #invoker()}.
 */
public abstract class Event<T> {
    protected T invoker;

    public abstract void register(T listener);

    /** One callback object that runs every registered listener, in registration order. */
    public final T invoker() {
        return invoker;
    }

    /**
     * Stand-in factory: {@code invokerOf} turns the live listener list into the invoker (a loop over the list).
     */
    public static <T> Event<T> create(Function<List<T>, T> invokerOf) {
        return new ListEvent<>(invokerOf);
    }

    private static final class ListEvent<T> extends Event<T> {
        private final List<T> listeners = new CopyOnWriteArrayList<>();

        ListEvent(Function<List<T>, T> invokerOf) {
            this.invoker = invokerOf.apply(Collections.unmodifiableList(listeners));
        }

        @Override
        public void register(T listener) {
            if (listener == null)
                throw new NullPointerException("listener");
            listeners.add(listener);
        }
    }
}
