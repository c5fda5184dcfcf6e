package com.galdalix.v26_2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.Scene;

/**
 * Boots the mod once per test class (each class runs in its own JVM) through the Fabric stand-in, or the loader a
 * {@link Loader} annotation names, as the example does, and gives each test a freshly started server on its own world
 * directory.
 */
public abstract class ServerTest {
    /** The loader a test class boots through. */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Loader {
        String value();
    }

    @TempDir
    static Path gameDir;

    protected MinecraftServer server;
    protected ServerLevel level;

    @BeforeAll
    static void boot(TestInfo test) {
        Loader loader = test.getTestClass().orElseThrow().getAnnotation(Loader.class);
        Host.boot(loader == null ? "fabric" : loader.value(), gameDir);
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
        return VillageLife.run(source, line);
    }
}
