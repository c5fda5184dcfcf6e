// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.level.storage;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

/** ValueInput that reads from a CompoundTag. */
public class TagValueInput implements ValueInput {
    private final CompoundTag tag;

    public TagValueInput(CompoundTag tag) {
        this.tag = tag;
    }

    @Override
    public Optional<ValueInput> child(String key) {
        return tag.getCompound(key).map(TagValueInput::new);
    }

    @Override
    public Optional<Long> getLong(String key) {
        return tag.getLong(key);
    }

    @Override
    public Optional<String> getString(String key) {
        return tag.getString(key);
    }

    @Override
    public int getIntOr(String key, int def) {
        return tag.getIntOr(key, def);
    }

    @Override
    public double getDoubleOr(String key, double def) {
        return tag.getDoubleOr(key, def);
    }

    @Override
    public float getFloatOr(String key, float def) {
        return tag.getFloatOr(key, def);
    }

    @Override
    public boolean getBooleanOr(String key, boolean def) {
        return tag.getBooleanOr(key, def);
    }
}
