package com.galdalix.v26_2;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.Scene;

/**
 * Boots the mod once per test class (each class runs in its own JVM) through the Fabric stand-in, as the example
 * does, and gives each test a freshly started server on its own world directory.
 */
public abstract class ServerTest {
    @TempDir
    static Path gameDir;

    protected MinecraftServer server;
    protected ServerLevel level;

    @BeforeAll
    static void boot() {
        Host.boot("fabric", gameDir);
    }

    @BeforeEach
    void startServer(@TempDir Path worldDir) {
        server = Scene.server(worldDir);
        level = server.overworld();
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /** Runs a command line as {@code source} and returns every reply it recorded. */
    protected List<String> run(CommandSourceStack source, String line) {
        int before = source.messages().size();
        server.runCommand(source, line);
        return List.copyOf(source.messages().subList(before, source.messages().size()));
    }
}
