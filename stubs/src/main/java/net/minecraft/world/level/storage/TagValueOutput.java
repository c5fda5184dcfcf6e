// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;

/** ValueOutput that writes into a CompoundTag. */
public class TagValueOutput implements ValueOutput {
    private final CompoundTag tag;

    public TagValueOutput(CompoundTag tag) {
        this.tag = tag;
    }

    @Override
    public ValueOutput child(String key) {
        // An existing compound under the key is reused here, so entries written earlier stay; the
        // game's child puts a fresh, empty compound each time.
        CompoundTag child = tag.getCompound(key).orElse(null);
        if (child == null) {
            child = new CompoundTag();
            tag.put(key, child);
        }
        return new TagValueOutput(child);
    }

    @Override
    public void putLong(String key, long value) {
        tag.putLong(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        tag.putInt(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        tag.putDouble(key, value);
    }

    @Override
    public void putFloat(String key, float value) {
        tag.putFloat(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        tag.putBoolean(key, value);
    }

    @Override
    public void putString(String key, String value) {
        tag.putString(key, value);
    }
}
