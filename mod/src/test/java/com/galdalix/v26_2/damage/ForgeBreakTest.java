package com.galdalix.v26_2.damage;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.Scene;

/** A player's breaks reach the repair sites through the Forge break event (one boot per JVM, so a class of its own). */
class ForgeBreakTest {
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void boot() {
        Host.boot("forge", gameDir);
    }

    @Test
    void playerBreaksOpenRepairSites(@TempDir Path worldDir) {
        MinecraftServer server = Scene.server(worldDir);
        try {
            Breaks.check(server);
        } finally {
            server.stop();
        }
    }
}
