// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/** Behaviour shared by every block, driven by its Properties. */
public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public Properties properties() {
        return properties;
    }

    /** Default: a block survives anywhere. Torches, plants, ... override this. */
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    /** Water for a waterlogged state, else none. */
    protected FluidState getFluidState(BlockState state) {
        if (state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED)) {
            return Fluids.WATER.defaultFluidState();
        }
        return Fluids.EMPTY.defaultFluidState();
    }

    /** Turns every horizontal facing value of the state by the rotation. */
    protected BlockState rotate(BlockState state, Rotation rotation) {
        BlockState result = state;
        for (Map.Entry<Property<?>, Comparable<?>> entry : state.getValues().entrySet()) {
            if (entry.getValue() instanceof Direction direction) {
                Direction turned = rotation.rotate(direction);
                if (entry.getKey().getPossibleValues().contains(turned)) {
                    result = result.with(entry.getKey(), turned);
                }
            }
        }
        return result;
    }

    /** Per-block data: solidity, replaceability, light, sound and the id. */
    public static class Properties {
        ResourceKey<Block> id;
        private boolean air;
        private boolean replaceable;
        private boolean conductor = true;
        private boolean collision = true;
        private ToIntFunction<BlockState> light = state -> 0;
        private SoundType soundType = SoundType.STONE;

        public static Properties of() {
            return new Properties();
        }

        /** Copies the behaviour of another block (not its id, its tags or its state properties). */
        public static Properties ofFullCopy(BlockBehaviour source) {
            Properties from = source.properties;
            Properties copy = new Properties();
            copy.air = from.air;
            copy.replaceable = from.replaceable;
            copy.conductor = from.conductor;
            copy.collision = from.collision;
            copy.light = from.light;
            copy.soundType = from.soundType;
            return copy;
        }

        public Properties lightLevel(ToIntFunction<BlockState> light) {
            this.light = light;
            return this;
        }

        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }

        public Properties sound(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        /** Air: replaceable, no collision, not solid. */
        public Properties air() {
            this.air = true;
            this.replaceable = true;
            this.collision = false;
            this.conductor = false;
            return this;
        }

        /** No collision shape, so not solid either. */
        public Properties noCollision() {
            this.collision = false;
            this.conductor = false;
            return this;
        }

        /** Collides but is not a full solid cube (glass, fences, slabs, ...). */
        public Properties notSolid() {
            this.conductor = false;
            return this;
        }

        public ResourceKey<Block> getId() {
            return id;
        }

        public boolean isAir() {
            return air;
        }

        public boolean isReplaceable() {
            return replaceable;
        }

        public boolean isConductor() {
            return conductor;
        }

        public boolean hasCollision() {
            return collision;
        }

        public SoundType getSoundType() {
            return soundType;
        }

        public int lightEmission(BlockState state) {
            return light.applyAsInt(state);
        }
    }
}
