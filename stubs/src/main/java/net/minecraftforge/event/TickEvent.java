// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraftforge.event;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Tick events. */
public final class TickEvent {
    private TickEvent() {
    }

    /** Server tick events. */
    public static final class ServerTickEvent {
        private ServerTickEvent() {
        }

        /** Posted once per server tick, before the levels tick. */
        public record Pre(MinecraftServer server) {
            public static final EventBus<Pre> BUS = EventBus.create();
        }
    }
}
