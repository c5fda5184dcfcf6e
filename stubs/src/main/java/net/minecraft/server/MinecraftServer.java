// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

/** The stand-in server: one overworld, a command dispatcher and the tick/lifecycle drivers. */
public class MinecraftServer {
    private final Path worldDir;
    private final ServerLevel overworld;
    private final RegistryAccess registries;
    private CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Creates the world directory (with its data/ folder) and the overworld. */
    public MinecraftServer(Path worldDir) {
        Bootstrap.bootStrap();
        this.worldDir = worldDir;
        try {
            Files.createDirectories(worldDir.resolve("data"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.overworld = new ServerLevel(this, Level.OVERWORLD);
        this.registries = withTemplatePools(BuiltinStructures.templatePools());
    }

    /** The built-in registries, but this server's own template pools (worldgen data is loaded per server). */
    private static RegistryAccess withTemplatePools(Registry<StructureTemplatePool> pools) {
        return new RegistryAccess() {
            @Override
            @SuppressWarnings("unchecked")
            public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
                return key.equals(Registries.TEMPLATE_POOL) ? Optional.of((Registry<E>) (Registry<?>) pools)
                        : RegistryAccess.BUILT_IN.lookup(key);
            }
        };
    }

    /** Fresh dispatcher, registerCommands hooks, then serverStarting and serverStarted hooks. */
    public void start() {
        dispatcher = new CommandDispatcher<>();
        for (HostHooks hooks : HostHooks.ALL) {
            hooks.registerCommands(dispatcher);
        }
        for (HostHooks hooks : HostHooks.ALL) {
            hooks.serverStarting(this);
        }
        for (HostHooks hooks : HostHooks.ALL) {
            hooks.serverStarted(this);
        }
    }

    /** One server tick: tickStart hooks, then the overworld ticks. */
    public void tick() {
        for (HostHooks hooks : HostHooks.ALL) {
            hooks.tickStart(this);
        }
        overworld.tick();
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            tick();
        }
    }

    public void stop() {
        for (HostHooks hooks : HostHooks.ALL) {
            hooks.serverStopping(this);
        }
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.getId()).normalize();
    }

    public RegistryAccess registryAccess() {
        return registries;
    }

    /**
     * Runs a command line (a leading slash is ignored). Parse errors, failed requirements and
     * CommandSyntaxExceptions from the command go to the source with sendFailure and give 0.
     */
    public int runCommand(CommandSourceStack source, String line) {
        String input = line.startsWith("/") ? line.substring(1) : line;
        try {
            return dispatcher.execute(input, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
    }

    /** The console: permission level 4, overworld, position 0,0,0, no player. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(overworld, Vec3.ZERO, null, 4);
    }
}
