// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Who runs a command: level, position, optional player, permission level; records the replies. */
public class CommandSourceStack {
    private final ServerLevel level;
    private final Vec3 position;
    private final ServerPlayer player;
    private final int permissionLevel;
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private final List<String> failures = Collections.synchronizedList(new ArrayList<>());

    public CommandSourceStack(ServerLevel level, Vec3 position, ServerPlayer playerOrNull, int permissionLevel) {
        this.level = level;
        this.position = position;
        this.player = playerOrNull;
        this.permissionLevel = permissionLevel;
    }

    /** Invokes the supplier and records the text. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        messages.add(message.get().getString());
    }

    public void sendFailure(Component message) {
        String text = message.getString();
        messages.add(text);
        failures.add(text);
    }

    public ServerLevel getLevel() {
        return level;
    }

    public MinecraftServer getServer() {
        return level.getServer();
    }

    public Vec3 getPosition() {
        return position;
    }

    /** Null for a non-player source. */
    public ServerPlayer getPlayer() {
        return player;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /** Every sendSuccess / sendFailure text, in order. */
    public List<String> messages() {
        return List.copyOf(messages);
    }

    /** Every sendFailure text, in order. */
    public List<String> failures() {
        return List.copyOf(failures);
    }
}
