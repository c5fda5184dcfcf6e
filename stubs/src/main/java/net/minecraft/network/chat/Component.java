// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.network.chat;

/** Chat text. getString() gives the plain text. */
public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** The stand-in has no language files: the text is the key. */
    static MutableComponent translatable(String key) {
        return new MutableComponent(key);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }

    String getString();
}
