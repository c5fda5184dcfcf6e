// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.level.block;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * The vanilla blocks the mod names plus what a small village needs, each with its per-block data
 * (air, replaceable, solid, collision, fluid, light, tags). Fills BuiltInRegistries.BLOCK.
 */
public final class Blocks {
    public static final Block AIR = register("air", Block::new, Properties.of().air());

    // Stone and ground
    public static final Block STONE = register("stone", stone(), BlockTags.BASE_STONE_OVERWORLD);
    public static final Block GRANITE = register("granite", stone(), BlockTags.BASE_STONE_OVERWORLD);
    public static final Block DIORITE = register("diorite", stone(), BlockTags.BASE_STONE_OVERWORLD);
    public static final Block ANDESITE = register("andesite", stone(), BlockTags.BASE_STONE_OVERWORLD);
    public static final Block BEDROCK = register("bedrock", stone());
    public static final Block GRASS_BLOCK = register("grass_block", ground(), BlockTags.DIRT);
    public static final Block DIRT = register("dirt", ground(), BlockTags.DIRT);
    public static final Block MOSS_BLOCK = register("moss_block", ground(), BlockTags.DIRT);
    public static final Block DIRT_PATH = register("dirt_path", ground().notSolid());
    public static final Block FARMLAND = register("farmland", ground().notSolid());
    public static final Block GRAVEL = register("gravel", ground().sound(SoundType.GRAVEL));
    public static final Block CLAY = register("clay", ground().sound(SoundType.GRAVEL));
    public static final Block SNOW_BLOCK = register("snow_block", ground());

    // Ores
    public static final Block IRON_ORE = register("iron_ore", stone(), BlockTags.IRON_ORES);

    // Building blocks
    public static final Block COBBLESTONE = register("cobblestone", stone());
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", stone());
    /**
     * Stairs here carry only a facing (oak stairs also waterlogged), while the game's stairs also
     * have half and shape, so states for upside-down or corner stairs cannot be built in this
     * stub.
     */
    public static final Block COBBLESTONE_STAIRS = registerWithState("cobblestone_stairs", stone().notSolid(),
            new TagKey[] {BlockTags.STAIRS}, BlockStateProperties.HORIZONTAL_FACING);
    public static final Block STONE_BRICKS = register("stone_bricks", stone());
    public static final Block MOSSY_STONE_BRICKS = register("mossy_stone_bricks", stone());
    public static final Block SMOOTH_STONE = register("smooth_stone", stone());
    public static final Block DEEPSLATE_TILES = register("deepslate_tiles", stone());
    public static final Block BRICKS = register("bricks", stone());
    public static final Block GLASS = register("glass", glass());
    public static final Block GLASS_PANE = register("glass_pane", glass());
    public static final Block HAY_BLOCK = register("hay_block", ground());

    // Wood: oak
    public static final Block OAK_PLANKS = register("oak_planks", wood(), BlockTags.PLANKS);
    public static final Block OAK_STAIRS = registerWithState("oak_stairs", wood().notSolid(),
            new TagKey[] {BlockTags.STAIRS}, BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.WATERLOGGED);
    /**
     * This fence has no state properties at all, unlike the game's fence with its four side
     * connections and waterlogged flag.
     */
    public static final Block OAK_FENCE = register("oak_fence", wood().notSolid(), BlockTags.FENCES);
    /**
     * Gates here have facing and open only, without the game's powered and in-wall properties.
     */
    public static final Block OAK_FENCE_GATE = registerWithState("oak_fence_gate", wood().notSolid(),
            new TagKey[] {BlockTags.FENCE_GATES}, BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.OPEN);
    public static final Block LADDER = registerWithState("ladder", wood().notSolid(),
            new TagKey[0], BlockStateProperties.HORIZONTAL_FACING);
    public static final Block SCAFFOLDING = register("scaffolding", wood().notSolid());

    // Light sources
    public static final Block TORCH = register("torch", TorchBlock::new, light(14));
    public static final Block WALL_TORCH = register("wall_torch", WallTorchBlock::new, light(14));
    public static final Block SOUL_TORCH = register("soul_torch", TorchBlock::new, light(10));
    public static final Block SOUL_WALL_TORCH = register("soul_wall_torch", WallTorchBlock::new, light(10));
    /**
     * Lanterns here lack the waterlogged property the game gives them.
     */
    public static final Block LANTERN = registerWithState("lantern",
            Properties.of().notSolid().sound(SoundType.LANTERN).lightLevel(s -> 15), new TagKey[0], BlockStateProperties.HANGING);
    public static final Block SOUL_LANTERN = registerWithState("soul_lantern",
            Properties.of().notSolid().sound(SoundType.LANTERN).lightLevel(s -> 10), new TagKey[0], BlockStateProperties.HANGING);
    public static final Block GLOWSTONE = register("glowstone", Properties.of().sound(SoundType.GLASS).lightLevel(s -> 15));
    public static final Block JACK_O_LANTERN = register("jack_o_lantern", wood().lightLevel(s -> 15));
    public static final Block SEA_LANTERN = register("sea_lantern", glass().lightLevel(s -> 15));
    /**
     * The campfire here has only lit, while the game's campfire also has facing, signal fire and
     * waterlogged.
     */
    public static final Block CAMPFIRE = register("campfire", p -> new BaseEntityBlock(p, BlockStateProperties.LIT),
            wood().notSolid().lightLevel(s -> s.getValue(BlockStateProperties.LIT) ? 15 : 0));

    // Functional blocks
    public static final Block BELL = register("bell", p -> new BaseEntityBlock(p), Properties.of().notSolid().sound(SoundType.METAL));
    /**
     * Chests have only a facing here, while the game's chest also has a type (single, left, right)
     * and waterlogged.
     */
    public static final Block CHEST = register("chest",
            p -> new BaseEntityBlock(p, BlockStateProperties.HORIZONTAL_FACING), wood().notSolid());
    public static final Block BARREL = register("barrel", p -> new BaseEntityBlock(p, BlockStateProperties.OPEN), wood());
    public static final Block SPAWNER = register("spawner", p -> new BaseEntityBlock(p), stone().notSolid());
    public static final Block JIGSAW = register("jigsaw", JigsawBlock::new, stone());
    public static final Block BREWING_STAND = register("brewing_stand", p -> new BaseEntityBlock(p),
            Properties.of().notSolid().sound(SoundType.METAL).lightLevel(s -> 1));
    public static final Block CRAFTING_TABLE = register("crafting_table", wood());
    public static final Block CARTOGRAPHY_TABLE = register("cartography_table", wood());
    public static final Block BOOKSHELF = register("bookshelf", wood());
    public static final Block LODESTONE = register("lodestone", stone());
    public static final Block COMPOSTER = registerWithState("composter", wood().notSolid(),
            new TagKey[0], BlockStateProperties.LEVEL_COMPOSTER);

    // Dyed sets
    public static final Dyed CONCRETE = dyed("concrete", Block::new, Blocks::stone);
    public static final Dyed STAINED_GLASS_PANE = dyed("stained_glass_pane", Block::new, Blocks::glass);
    public static final Dyed BED = dyed("bed", BedBlock::new, () -> wood().notSolid().sound(SoundType.WOOD), BlockTags.BEDS);

    static {
        CAMPFIRE.registerDefaultState(CAMPFIRE.defaultBlockState().setValue(BlockStateProperties.LIT, true));
        OAK_STAIRS.registerDefaultState(OAK_STAIRS.defaultBlockState().setValue(BlockStateProperties.WATERLOGGED, false));
    }

    private Blocks() {
    }

    /** A per-colour set of blocks, named "colour_suffix". */
    public static final class Dyed {
        private final Map<DyeColor, Block> byColour;

        Dyed(Map<DyeColor, Block> byColour) {
            this.byColour = Collections.unmodifiableMap(byColour);
        }

        public Block pick(DyeColor colour) {
            return byColour.get(colour);
        }

        public Map<DyeColor, Block> all() {
            return byColour;
        }
    }

    // ---- per-block data shorthands ----

    private static Properties stone() {
        return Properties.of().sound(SoundType.STONE);
    }

    private static Properties ground() {
        // Every ground block gets the gravel sound, whereas in the game grass blocks, moss, snow
        // and hay blocks have their own sound types.
        return Properties.of().sound(SoundType.GRAVEL);
    }

    private static Properties wood() {
        return Properties.of().sound(SoundType.WOOD);
    }

    private static Properties glass() {
        return Properties.of().notSolid().sound(SoundType.GLASS);
    }

    private static Properties light(int level) {
        return Properties.of().noCollision().sound(SoundType.WOOD).lightLevel(s -> level);
    }

    // ---- registration ----

    @SafeVarargs
    private static Block register(String name, Properties properties, TagKey<Block>... tags) {
        return register(name, Block::new, properties, tags);
    }

    @SafeVarargs
    private static Block register(String name, Function<Properties, Block> factory, Properties properties,
                                  TagKey<Block>... tags) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        Block block = factory.apply(properties.setId(key));
        block.addTags(tags);
        return Registry.register(BuiltInRegistries.BLOCK, key, block);
    }

    /** A plain block with state properties. */
    private static Block registerWithState(String name, Properties properties, TagKey<Block>[] tags,
                                           Property<?>... stateProperties) {
        return register(name, p -> new Block(p, stateProperties), properties, tags);
    }

    @SafeVarargs
    private static Dyed dyed(String suffix, Function<Properties, Block> factory, Supplier<Properties> properties,
                             TagKey<Block>... tags) {
        Map<DyeColor, Block> map = new EnumMap<>(DyeColor.class);
        for (DyeColor colour : DyeColor.values()) {
            map.put(colour, register(colour.name().toLowerCase(Locale.ROOT) + "_" + suffix, factory, properties.get(), tags));
        }
        return new Dyed(map);
    }
}
