// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.network.chat;

/** Chat text. getString() gives the plain text. */
public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** Resolved through the lang files the jars carry (the key itself when none names it). */
    static MutableComponent translatable(String key) {
        return new MutableComponent(key, true);
    }

    String getString();
}
