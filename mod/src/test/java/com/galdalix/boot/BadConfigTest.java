package com.galdalix.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galdalix.v26_2.Config;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class BadConfigTest {
    /** A config file cut short: the mod boots on the defaults and writes the file out again. */
    @Test
    void bootsOnTheDefaultsAndRewritesAConfigThatFailsToParse(@TempDir Path gameDir) throws Exception {
        Path config = gameDir.resolve("config/galdalix.json");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "{ \"villageRadius\": 80.0,");

        Host.boot("fabric", gameDir);

        assertEquals(64.0, Config.get().villageRadius);
        assertEquals(64.0, JsonParser.parseString(Files.readString(config)).getAsJsonObject()
                .get("villageRadius").getAsDouble());
    }
}
