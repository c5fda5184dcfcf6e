/*
 * Runs the shared boot checks with the loader named "neoforge".
 */
package com.galdalix.boot;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NeoForgeBootTest {
    @Test
    void bootsThroughNeoForge(@TempDir Path gameDir) throws Exception {
        BootChecks.bootAndCheck("neoforge", gameDir);
    }
}
