/*
 * Decides whether a block state is one a builder may restore, by running a fixed sequence of
 * rejections and then two allow lists. The order matters: any state that fails an early check is
 * refused even if it belongs to an allowed tag or set. For example, a waterlogged slab carries a
 * non-empty fluid state, so it is rejected at the first check although SLABS is allowed. Anything
 * that passes every exclusion is accepted only if it matches one of TAGS or is listed in BLOCKS;
 * all other blocks are refused.
 */
package com.galdalix.v26_2.build;

import com.galdalix.v26_2.ModContent;
import com.galdalix.v26_2.compat.Compat;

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
 * Which blocks a builder may restore. Block entities, doors, beds, tall plants and the mod's job
 * blocks are excluded.
 */
public final class RepairFilter {

	/**
	 * Built by hand from the default namespace path "saplings" so it can be used like the other
	 * BlockTags entries.
	 */
	public static final TagKey<Block> SAPLINGS = TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace("saplings"));

	/**
	 * Membership in any one of these tags is enough to accept a state that passed the exclusions.
	 */
	private static final List<TagKey<Block>> TAGS = List.of(
			BlockTags.PLANKS, BlockTags.LOGS, BlockTags.STAIRS, BlockTags.SLABS, BlockTags.FENCES,
			BlockTags.FENCE_GATES, BlockTags.WALLS, BlockTags.WOOL, BlockTags.WOOL_CARPETS, BlockTags.TRAPDOORS);

	/**
	 * Set.of rejects duplicate elements, so adding a block already listed here makes class
	 * initialization fail.
	 */
	private static final Set<Block> BLOCKS = Set.of(
			Blocks.COBBLESTONE, Blocks.MOSSY_COBBLESTONE, Blocks.STONE, Blocks.STONE_BRICKS,
			Blocks.MOSSY_STONE_BRICKS, Blocks.SMOOTH_STONE, Blocks.ANDESITE, Blocks.GRANITE, Blocks.DIORITE,
			Blocks.BRICKS, Blocks.GLASS, Blocks.GLASS_PANE, Compat.stainedGlassPane(DyeColor.WHITE),
			Blocks.BOOKSHELF, Blocks.LANTERN, Blocks.TORCH, Blocks.WALL_TORCH,
			Blocks.COBBLESTONE_STAIRS, Blocks.LADDER, Blocks.DIRT_PATH, Blocks.HAY_BLOCK, Blocks.SCAFFOLDING);

	private RepairFilter() {
	}

	public static boolean isRepairable(BlockState state) {
		if (state == null || state.isAir() || !state.getFluidState().isEmpty()) {
			return false;
		}
		Block block = state.getBlock();
		if (block instanceof EntityBlock || block instanceof DoorBlock || block instanceof BedBlock
				|| block instanceof DoublePlantBlock) {
			return false;
		}
		// Compared by identity against the mod's registered block instances.
		if (block == ModContent.POLICE_DESK || block == ModContent.BUILDER_WORKBENCH
				|| block == ModContent.LAMPLIGHTER_POST || block == ModContent.FEED_TROUGH
				|| block == ModContent.EXPEDITION_TABLE || block == ModContent.TOWN_HALL_DESK) {
			return false;
		}
		if (state.is(BlockTags.CROPS) || state.is(SAPLINGS) || state.is(BlockTags.LEAVES)
				|| state.is(BlockTags.FLOWERS) || state.is(BlockTags.BEDS) || state.is(BlockTags.DOORS)
				|| state.is(BlockTags.DIRT) || state.is(BlockTags.SAND)) {
			return false; // plants and natural ground are not repaired
		}
		for (TagKey<Block> tag : TAGS) {
			if (state.is(tag)) {
				return true;
			}
		}
		return BLOCKS.contains(block);
	}
}
