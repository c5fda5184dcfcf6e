// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

/**
 * One state of a block. Instances are canonical (see StateDefinition): compare with equals or ==.
 */
public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Block getBlock() {
        return owner;
    }

    public boolean isAir() {
        return owner.properties().isAir();
    }

    public boolean canBeReplaced() {
        return owner.properties().isReplaceable();
    }

    /** Full solid cube (the mod's "solid ground" test). */
    public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) {
        // The level and pos arguments are ignored and a fixed per-block flag is returned, while in
        // the game this test is a per-block predicate that receives the state, level and position.
        return owner.properties().isConductor();
    }

    /** Whether the state has a collision shape (stand-in: used by heightmaps and ray casts). */
    public boolean blocksMotion() {
        return owner.properties().hasCollision();
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) {
        return owner.canSurvive(this, level, pos);
    }

    public FluidState getFluidState() {
        return owner.getFluidState(this);
    }

    public boolean is(TagKey<Block> tag) {
        return owner.isIn(tag);
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public SoundType getSoundType() {
        return owner.properties().getSoundType();
    }

    public int getLightEmission() {
        return owner.properties().lightEmission(this);
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property.getName() + " as it does not exist in " + owner);
        }
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        return with(property, value);
    }

    /** setValue for a property known only as a wildcard (stand-in helper for parsers). */
    public BlockState with(Property<?> property, Comparable<?> value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property.getName() + " as it does not exist in " + owner);
        }
        if (values.get(property).equals(value)) {
            return this;
        }
        Map<Property<?>, Comparable<?>> wanted = new LinkedHashMap<>(values);
        wanted.put(property, value);
        BlockState state = owner.getStateDefinition().lookup(wanted);
        if (state == null) {
            throw new IllegalArgumentException("Cannot set property " + property.getName() + " to " + value + " on " + owner);
        }
        return state;
    }

    /** Property values in declaration order. */
    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    public BlockState rotate(Rotation rotation) {
        return owner.rotate(this, rotation);
    }

    /** "ns:path[prop=value,...]", the form BlockStateParser reads. */
    @Override
    public String toString() {
        // The game starts this text with the block's own toString, Block{ns:path}, while this stub
        // prints the bare id.
        String id = String.valueOf(owner.id());
        if (values.isEmpty()) {
            return id;
        }
        return id + values.entrySet().stream()
                .map(e -> e.getKey().getName() + "=" + e.getKey().valueName(e.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }
}
