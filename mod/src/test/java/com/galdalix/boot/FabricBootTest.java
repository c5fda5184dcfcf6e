/*
 * Runs the shared boot checks with the loader named "fabric".
 */
package com.galdalix.boot;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FabricBootTest {
    @Test
    void bootsThroughFabric(@TempDir Path gameDir) throws Exception {
        BootChecks.bootAndCheck("fabric", gameDir);
    }
}
