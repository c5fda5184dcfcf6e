/*
 * Decides whether a block state should be restored on a repair site. It first refuses empty, air
 * and fluid-bearing states, then block entities, doors, beds, tall plants, six of the mod's own
 * blocks and natural tag families. Only after all those refusals does it accept states in the
 * structural tags or the fixed block set. Because the refusals run first, a block that is both
 * structural and in a refused group is still refused.
 */
package com.galdalix.v1_21_1_mojmap.build;

import com.galdalix.v1_21_1_mojmap.ModContent;
import com.galdalix.v1_21_1_mojmap.compat.Compat;

import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Decides which blocks of a damaged building get restored: structural blocks are, while
 * block entities, doors, beds, tall plants, the mod's work blocks and natural blocks are not.
 */
public final class RepairFilter {

    /** The vanilla sapling tag. */
    public static final TagKey<Block> SAPLINGS =
            TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("saplings"));

    /** Block tags of the structural families. */
    private static final List<TagKey<Block>> TAGS = List.of(
            BlockTags.PLANKS, BlockTags.LOGS, BlockTags.STAIRS, BlockTags.SLABS,
            BlockTags.FENCES, BlockTags.FENCE_GATES, BlockTags.WALLS, BlockTags.WOOL,
            BlockTags.WOOL_CARPETS, BlockTags.TRAPDOORS);

    /** Individual structural blocks. */
    private static final Set<Block> BLOCKS = Set.of(
            Blocks.COBBLESTONE, Blocks.MOSSY_COBBLESTONE, Blocks.STONE, Blocks.STONE_BRICKS,
            Blocks.MOSSY_STONE_BRICKS, Blocks.SMOOTH_STONE, Blocks.ANDESITE,
            Blocks.GRANITE, Blocks.DIORITE, Blocks.BRICKS,
            Blocks.GLASS, Blocks.GLASS_PANE,
            Compat.stainedGlassPane(DyeColor.WHITE),
            Blocks.BOOKSHELF, Blocks.LANTERN,
            Blocks.TORCH, Blocks.WALL_TORCH,
            Blocks.COBBLESTONE_STAIRS, Blocks.LADDER,
            Blocks.DIRT_PATH, Blocks.HAY_BLOCK, Blocks.SCAFFOLDING);

    /**
     * No instances; every member is static.
     */
    private RepairFilter() {
    }

    /** True when [state] is a block that repairs restore. */
    public static boolean isRepairable(BlockState state) {
        // A waterlogged state has a non-empty fluid state, so waterlogged stairs or slabs are
        // refused here even though their tags are accepted further down.
        if (state == null || state.isAir() || !state.getFluidState().isEmpty()) {
            return false;
        }
        Block block = state.getBlock();
        // Checked by block class rather than by tag, so every block of these classes is refused,
        // whatever tags it carries.
        if (block instanceof EntityBlock             // chests, furnaces and other block entities
                || block instanceof DoorBlock
                || block instanceof BedBlock
                || block instanceof DoublePlantBlock) {
            return false;
        }
        // Compared by identity against the mod's registered block instances.
        if (block == ModContent.POLICE_DESK
                || block == ModContent.BUILDER_WORKBENCH
                || block == ModContent.LAMPLIGHTER_POST
                || block == ModContent.FEED_TROUGH
                || block == ModContent.EXPEDITION_TABLE
                || block == ModContent.TOWN_HALL_DESK) {
            return false;
        }
        // Ground and plant families are refused before the structural lists are consulted, so a
        // block in one of these tags stays refused even if it is also in TAGS or BLOCKS.
        if (state.is(BlockTags.CROPS)
                || state.is(SAPLINGS)
                || state.is(BlockTags.LEAVES)
                || state.is(BlockTags.FLOWERS)
                || state.is(BlockTags.BEDS)
                || state.is(BlockTags.DOORS)
                || state.is(BlockTags.DIRT)
                || state.is(BlockTags.SAND)) {
            return false;
        }
        // The first matching structural tag accepts the state; otherwise membership in the
        // individual block set decides, and anything in neither is refused.
        for (TagKey<Block> tag : TAGS) {
            if (state.is(tag)) {
                return true;
            }
        }
        return BLOCKS.contains(block);
    }
}
