// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;

/** Common setup, posted on the mod bus after registration. Enqueued work runs afterwards on the main thread. */
public class FMLCommonSetupEvent extends Event {
    private final List<Runnable> work = new ArrayList<>();

    public synchronized CompletableFuture<Void> enqueueWork(Runnable runnable) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        work.add(() -> {
            try {
                runnable.run();
                done.complete(null);
            } catch (RuntimeException | Error e) {
                done.completeExceptionally(e);
                throw e;
            }
        });
        return done;
    }

    /** Stand-in: runs the enqueued work in order (the loader calls it after the event). */
    public synchronized void runEnqueuedWork() {
        List<Runnable> todo = new ArrayList<>(work);
        work.clear();
        for (Runnable r : todo)
            r.run();
    }
}
