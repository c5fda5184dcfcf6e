// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/** Server tick callbacks. */
public final class ServerTickEvents {
    /** Once per server tick, before the levels tick. */
    public static final Event<StartTick> START_SERVER_TICK = Event.create(listeners -> server -> {
        for (StartTick l : listeners)
            l.onStartTick(server);
    });

    private ServerTickEvents() {
    }

    @FunctionalInterface
    public interface StartTick {
        void onStartTick(MinecraftServer server);
    }
}
