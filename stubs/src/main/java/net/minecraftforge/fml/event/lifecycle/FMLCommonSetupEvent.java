// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Common setup, posted on the mod bus after registration. Enqueued work runs afterwards on the main thread. */
public final class FMLCommonSetupEvent {
    private final List<Runnable> work = new ArrayList<>();

    public static EventBus<FMLCommonSetupEvent> getBus(BusGroup group) {
        return group.bus(FMLCommonSetupEvent.class);
    }

    public synchronized void enqueueWork(Runnable runnable) {
        work.add(runnable);
    }

    /** Stand-in: runs the enqueued work in order (the loader calls it after the event). */
    public synchronized void runEnqueuedWork() {
        List<Runnable> todo = new ArrayList<>(work);
        work.clear();
        for (Runnable r : todo)
            r.run();
    }
}
