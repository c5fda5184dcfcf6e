package com.galdalix.v26_2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Each loader in its own JVM (one boot per JVM): its command registration, chunk-load, tick, stopping and
 * started events all reach the mod.
 */
class LoaderEventsTest {
    @ParameterizedTest
    @ValueSource(strings = {"fabric", "forge", "neoforge"})
    void commandsAndServerEventsReachTheMod(String loader, @TempDir Path dir) throws Exception {
        List<List<String>> replies = runJvm(loader, dir);
        // galdalix village, stats after the chunk load, after a tick, on another world, on this world again.
        assertEquals(5, replies.size(), replies.toString());
        // The command answers from the mod's village registry.
        assertEquals("=== Village @ 0, 64, 0 ===", replies.get(0).get(0));
        // The chunk load queued the structure chunk; the tick carved it and claimed its village.
        assertEquals("  carve queue: 1", replies.get(1).get(3));
        assertEquals("  carve queue: 0", replies.get(2).get(3));
        assertEquals("  villages staffed: 1", replies.get(2).get(4));
        // Saved on stopping; each server loads its own world's store when it has started.
        assertEquals("  villages staffed: 0", replies.get(3).get(4));
        assertEquals("  villages staffed: 1", replies.get(4).get(4));
    }

    /** The replies of each command the run printed, in order. */
    private static List<List<String>> runJvm(String loader, Path dir) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), LoaderRun.class.getName(),
                loader, dir.resolve("game").toString(), dir.resolve("world").toString()));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), text);
        List<List<String>> replies = new ArrayList<>();
        for (String line : text.lines().toList()) {
            if (line.startsWith("> "))
                replies.add(new ArrayList<>());
            else if (!replies.isEmpty() && (line.startsWith(" ") || line.startsWith("===")))
                replies.get(replies.size() - 1).add(line);
        }
        return replies;
    }
}
