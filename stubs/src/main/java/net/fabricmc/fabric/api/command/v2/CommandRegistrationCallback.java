// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/** Called when the server builds its command tree. */
@FunctionalInterface
public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = Event.create(listeners -> (dispatcher, context, selection) -> {
        for (CommandRegistrationCallback l : listeners)
            l.register(dispatcher, context, selection);
    });

    void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext registryAccess,
            Commands.CommandSelection environment);
}
