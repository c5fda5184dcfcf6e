// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.level.storage;

/** Write view over saved data. */
public interface ValueOutput {
    /** The nested scope under the key, created if missing. */
    ValueOutput child(String key);

    void putLong(String key, long value);

    void putInt(String key, int value);

    void putDouble(String key, double value);

    void putFloat(String key, float value);

    void putBoolean(String key, boolean value);

    void putString(String key, String value);
}
