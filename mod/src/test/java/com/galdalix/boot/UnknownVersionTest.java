/*
 * Loads FabricDispatcher through a HostClassLoader whose jar directory holds a version.json naming
 * 1.20.1. It then checks that onInitialize fails with an IllegalStateException naming both the
 * entry class for that version and the version itself. The exception's cause must be a
 * ClassNotFoundException.
 */
package com.galdalix.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.launch.HostClassLoader;

class UnknownVersionTest {
    /** A game jar of another Minecraft version: its version.json hides the stand-in's. */
    @Test
    void dispatcherNamesTheUnknownVersion(@TempDir Path jar) throws Exception {
        Files.writeString(jar.resolve("version.json"), "{ \"id\": \"1.20.1\" }");
        // The parent is the system loader's parent, so classpath classes are not found by
        // delegating upward, and FabricDispatcher resolves through HostClassLoader and the jar
        // directory.
        ClassLoader game = new HostClassLoader(ClassLoader.getSystemClassLoader().getParent(), jar);
        Object dispatcher = Class.forName("com.galdalix.boot.FabricDispatcher", true, game)
                .getDeclaredConstructor().newInstance();

        // Reflection wraps whatever onInitialize throws in an InvocationTargetException, so the
        // real failure is read from its cause.
        InvocationTargetException thrown = assertThrows(InvocationTargetException.class,
                () -> dispatcher.getClass().getMethod("onInitialize").invoke(dispatcher));
        IllegalStateException e = assertInstanceOf(IllegalStateException.class, thrown.getCause());
        assertEquals("Village Roles could not start com.galdalix.v1_20_1.fabric.FabricEntry for Minecraft 1.20.1",
                e.getMessage());
        assertTrue(e.getCause() instanceof ClassNotFoundException);
    }
}
