package com.galdalix.v1_21_8_mojmap.build;

import com.galdalix.v1_21_8_mojmap.ModContent;
import com.galdalix.v1_21_8_mojmap.compat.Compat;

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
 * Which block types the builders are allowed to repair. An explicit list,
 * not a blacklist: anything unknown (modded blocks included) is left alone.
 */
public final class RepairFilter {
	private RepairFilter() {
	}

	/** The saplings block tag, created from its id. */
	public static final TagKey<Block> SAPLINGS = TagKey.create(Registries.BLOCK,
			ResourceLocation.withDefaultNamespace("saplings"));

	private static final List<TagKey<Block>> TAGS = List.of(
			BlockTags.PLANKS, BlockTags.LOGS, BlockTags.STAIRS, BlockTags.SLABS, BlockTags.FENCES,
			BlockTags.FENCE_GATES, BlockTags.WALLS, BlockTags.WOOL, BlockTags.WOOL_CARPETS,
			BlockTags.TRAPDOORS);

	/**
	 * Set.of throws on a null or duplicate element. The white stained pane from Compat must
	 * therefore be non-null and differ from every other entry, or class initialisation fails.
	 */
	private static final Set<Block> BLOCKS = Set.of(
			Blocks.COBBLESTONE, Blocks.MOSSY_COBBLESTONE, Blocks.STONE, Blocks.STONE_BRICKS,
			Blocks.MOSSY_STONE_BRICKS, Blocks.SMOOTH_STONE, Blocks.ANDESITE, Blocks.GRANITE,
			Blocks.DIORITE, Blocks.BRICKS, Blocks.GLASS, Blocks.GLASS_PANE, Compat.stainedGlassPane(DyeColor.WHITE),
			Blocks.BOOKSHELF, Blocks.LANTERN, Blocks.TORCH, Blocks.WALL_TORCH,
			Blocks.COBBLESTONE_STAIRS, Blocks.LADDER, Blocks.DIRT_PATH, Blocks.HAY_BLOCK,
			Blocks.SCAFFOLDING);

	/**
	 * True for block types builders may restore: common building blocks only,
	 * never plants, soil, beds, doors, block entities or the mod's furnishings.
	 */
	public static boolean isRepairable(final BlockState state) {
		// A non-empty fluid state also rules out waterlogged blocks, such as a waterlogged stair.
		if (state == null || state.isAir() || !state.getFluidState().isEmpty()) {
			return false;
		}
		final Block block = state.getBlock();
		// Rejections run before the allow lists, so a block refused here stays refused even if an
		// allowed tag contains it.
		if (block instanceof EntityBlock || block instanceof DoorBlock || block instanceof BedBlock
				|| block instanceof DoublePlantBlock) {
			return false; // block entities, multi-part (beds!), or > 1 tall
		}
		if (block == ModContent.POLICE_DESK || block == ModContent.BUILDER_WORKBENCH
				|| block == ModContent.LAMPLIGHTER_POST || block == ModContent.FEED_TROUGH
				|| block == ModContent.EXPEDITION_TABLE || block == ModContent.TOWN_HALL_DESK) {
			return false; // the mod's own furnishings
		}
		// plants, beds and doors
		if (state.is(BlockTags.CROPS) || state.is(SAPLINGS) || state.is(BlockTags.LEAVES)
				|| state.is(BlockTags.FLOWERS) || state.is(BlockTags.BEDS) || state.is(BlockTags.DOORS)) {
			return false;
		}
		if (state.is(BlockTags.DIRT) || state.is(BlockTags.SAND)) {
			return false; // soil and sand
		}
		for (final TagKey<Block> tag : TAGS) {
			if (state.is(tag)) {
				return true;
			}
		}
		// Matched by exact block, so unlisted variants, such as other stained pane colours, are
		// refused.
		return BLOCKS.contains(block);
	}
}
