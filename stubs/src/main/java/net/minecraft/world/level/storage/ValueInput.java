// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.level.storage;

import java.util.Optional;

/** Read view over saved data. */
public interface ValueInput {
    /** Empty when there is no child with that key. */
    Optional<ValueInput> child(String key);

    Optional<Long> getLong(String key);

    Optional<String> getString(String key);

    int getIntOr(String key, int def);

    double getDoubleOr(String key, double def);

    float getFloatOr(String key, float def);

    boolean getBooleanOr(String key, boolean def);
}
