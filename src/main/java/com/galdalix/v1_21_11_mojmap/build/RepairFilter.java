/*
 * Decides whether a builder may put a given block state back into a building it did not raise. A
 * state is first checked against a chain of refusals: null, air, any state holding fluid,
 * block-entity blocks, doors, beds, double plants, a fixed group of mod job-site blocks, crops,
 * saplings, leaves, flowers, dirt and sand. Only a state that passes all of these is accepted, and
 * only if it carries one of the listed tags or is one of the listed blocks. Because the refusals
 * run first, a state matched by any of them is refused even if it also carries an accepted tag.
 */
package com.galdalix.v1_21_11_mojmap.build;

import com.galdalix.v1_21_11_mojmap.ModContent;
import com.galdalix.v1_21_11_mojmap.compat.Compat;

import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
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
 * What a builder may put back into a building it did not raise: common building
 * blocks from a fixed set of tags and blocks. Anything else is never repaired.
 */
public final class RepairFilter {
    /**
     * Tag key built from the vanilla "saplings" identifier, used by the crop, sapling and leaf
     * refusal below.
     */
    public static final TagKey<Block> SAPLINGS = TagKey.create(Registries.BLOCK,
            Identifier.withDefaultNamespace("saplings"));

    /**
     * Checked in list order, and the first matching tag accepts the state.
     */
    private static final List<TagKey<Block>> TAGS = List.of(
            BlockTags.PLANKS, BlockTags.LOGS, BlockTags.STAIRS, BlockTags.SLABS,
            BlockTags.FENCES, BlockTags.FENCE_GATES, BlockTags.WALLS,
            BlockTags.WOOL, BlockTags.WOOL_CARPETS, BlockTags.TRAPDOORS);

    /**
     * Individual blocks that none of the tags above cover; the white stained glass pane comes from
     * Compat.
     */
    private static final Set<Block> BLOCKS = Set.of(
            Blocks.COBBLESTONE, Blocks.MOSSY_COBBLESTONE, Blocks.STONE,
            Blocks.STONE_BRICKS, Blocks.MOSSY_STONE_BRICKS, Blocks.SMOOTH_STONE,
            Blocks.ANDESITE, Blocks.GRANITE, Blocks.DIORITE, Blocks.BRICKS,
            Blocks.GLASS, Blocks.GLASS_PANE, Compat.stainedGlassPane(DyeColor.WHITE),
            Blocks.BOOKSHELF, Blocks.LANTERN, Blocks.TORCH,
            Blocks.WALL_TORCH, Blocks.COBBLESTONE_STAIRS, Blocks.LADDER,
            Blocks.DIRT_PATH, Blocks.HAY_BLOCK, Blocks.SCAFFOLDING);

    private RepairFilter() {
    }

    public static boolean isRepairable(BlockState state) {
        // The fluid check refuses waterlogged states too, such as a waterlogged stair, even though
        // stairs are otherwise accepted by tag.
        if (state == null || state.isAir() || !state.getFluidState().isEmpty()) return false;
        Block block = state.getBlock();
        // Containers, displays and the workstations themselves store what the
        // player put there - a builder "repairing" one of those deletes it.
        if (block instanceof EntityBlock) return false;
        if (block instanceof DoorBlock) return false;
        if (block instanceof BedBlock) return false;
        if (block instanceof DoublePlantBlock) return false;
        // These mod blocks are refused by identity, whatever their class.
        if (block == ModContent.POLICE_DESK
                || block == ModContent.BUILDER_WORKBENCH
                || block == ModContent.LAMPLIGHTER_POST
                || block == ModContent.FEED_TROUGH
                || block == ModContent.EXPEDITION_TABLE
                || block == ModContent.TOWN_HALL_DESK) return false;
        if (state.is(BlockTags.CROPS) || state.is(SAPLINGS) || state.is(BlockTags.LEAVES))
            return false;
        if (state.is(BlockTags.FLOWERS)) return false;
        if (state.is(BlockTags.BEDS) || state.is(BlockTags.DOORS)) return false;
        // Loose ground is never treated as damage.
        if (state.is(BlockTags.DIRT) || state.is(BlockTags.SAND)) return false;
        for (TagKey<Block> tag : TAGS) if (state.is(tag)) return true;
        // This is the fallback after no tag matched, and anything not in the set is refused.
        return BLOCKS.contains(block);
    }
}
