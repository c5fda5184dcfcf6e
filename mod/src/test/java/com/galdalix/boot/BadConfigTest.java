package com.galdalix.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galdalix.v26_2.Config;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class BadConfigTest {
    /** A config file cut short: the mod boots on the defaults and leaves the file for the user to mend. */
    @Test
    void bootsOnTheDefaultsAndKeepsAConfigThatFailsToParse(@TempDir Path gameDir) throws Exception {
        Path config = gameDir.resolve("config/galdalix.json");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "{ \"villageRadius\": 80.0,");

        Host.boot("fabric", gameDir);

        assertEquals(64.0, Config.get().villageRadius);
        assertEquals("{ \"villageRadius\": 80.0,", Files.readString(config));
    }
}
