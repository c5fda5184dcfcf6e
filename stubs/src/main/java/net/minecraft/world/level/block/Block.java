// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.level.block;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

/** A block: its properties, its canonical states and its tags. */
public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;

    private final Identifier id;
    private final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;
    private final Set<TagKey<Block>> tags = new HashSet<>();

    public Block(BlockBehaviour.Properties properties) {
        this(properties, new Property<?>[0]);
    }

    /** Stand-in: a block with state properties (the subclasses and Blocks use it). */
    protected Block(BlockBehaviour.Properties properties, Property<?>... stateProperties) {
        super(properties);
        if (properties.getId() == null) {
            throw new IllegalStateException("Block id not set: call Properties.setId(key) before new Block(properties)");
        }
        this.id = properties.getId().identifier();
        this.stateDefinition = new StateDefinition<>(this, Arrays.asList(stateProperties), BlockState::new);
        this.defaultState = stateDefinition.any();
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    /** The id from the properties' setId key (stand-in accessor). */
    public Identifier id() {
        return id;
    }

    public String getDescriptionId() {
        return "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public Item asItem() {
        return BuiltInRegistries.ITEM.getValue(id);
    }

    /** Stand-in: adds this block to tags (the vanilla tag data is set up in Blocks). */
    @SafeVarargs
    public final Block addTags(TagKey<Block>... tagKeys) {
        tags.addAll(Arrays.asList(tagKeys));
        return this;
    }

    public boolean isIn(TagKey<Block> tag) {
        return tags.contains(tag);
    }

    /** True when a full solid block is at pos (what torches and plants stand on). */
    protected static boolean isSolidAt(LevelReader level, BlockPos pos) {
        return level.getBlockState(pos).isRedstoneConductor(level, pos);
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
