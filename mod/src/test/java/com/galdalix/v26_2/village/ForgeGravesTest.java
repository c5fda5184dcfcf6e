package com.galdalix.v26_2.village;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.Scene;

class ForgeGravesTest {
    @Test
    void recordsGravesThroughForgesDeathEvent(@TempDir Path gameDir, @TempDir Path worldDir) {
        Host.boot("forge", gameDir);
        MinecraftServer server = Scene.server(worldDir);
        GraveChecks.adultVillagerAndGolem(server, server.overworld());
        server.stop();
    }
}
