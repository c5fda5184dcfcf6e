/*
 * Runs the shared boot checks with the loader named "forge".
 */
package com.galdalix.boot;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ForgeBootTest {
    @Test
    void bootsThroughForge(@TempDir Path gameDir) throws Exception {
        BootChecks.bootAndCheck("forge", gameDir);
    }
}
