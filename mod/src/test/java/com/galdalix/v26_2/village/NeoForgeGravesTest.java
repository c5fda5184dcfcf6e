package com.galdalix.v26_2.village;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.Scene;

class NeoForgeGravesTest {
    @Test
    void recordsGravesThroughNeoForgesDeathEvent(@TempDir Path gameDir, @TempDir Path worldDir) {
        Host.boot("neoforge", gameDir);
        MinecraftServer server = Scene.server(worldDir);
        GraveChecks.adultVillagerAndGolem(server, server.overworld());
        server.stop();
    }
}
