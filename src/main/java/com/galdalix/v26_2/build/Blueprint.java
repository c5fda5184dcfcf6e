package com.galdalix.v26_2.build;

import com.galdalix.v26_2.ModContent;
import com.galdalix.v26_2.compat.Compat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * A predefined 7x7 house: walls with glass windows and a front doorway, a flat roof, two torches,
 * an optional job site block and a number of beds.
 */
public final class Blueprint {

	/**
	 * With SIZE 7, the far wall is at 6 and the middle column, used for the doorway, job site and
	 * windows, is 3.
	 */
	public static final int SIZE = 7; // SIZE x SIZE floor plan
	private static final int WALL_HEIGHT = 3;

	private final String name;
	private final Block wall;
	private final Block roof;
	private final Block jobSite;
	private final int bedCount;

	private Blueprint(String name, Block wall, Block roof, Block jobSite, int bedCount) {
		this.name = name;
		this.wall = wall;
		this.roof = roof;
		this.jobSite = jobSite;
		this.bedCount = bedCount;
	}

	public static Blueprint bunkhouse(int index) {
		return new Blueprint("bunkhouse_" + index, Blocks.OAK_PLANKS, Blocks.OAK_PLANKS, null, 6);
	}

	public static Blueprint clinic() {
		return new Blueprint("clinic", Compat.concrete(DyeColor.WHITE), Blocks.OAK_PLANKS,
				ModContent.APOTHECARY_TABLE, 2);
	}

	public static Blueprint policeStation() {
		return new Blueprint("police_station", Blocks.STONE_BRICKS, Blocks.DEEPSLATE_TILES, ModContent.POLICE_DESK, 0);
	}

	public String name() {
		return name;
	}

	/** Every block the house is made of, as ready-to-place tasks relative to the given origin. */
	public List<BuildSite.Task> tasks(BlockPos origin) {
		List<BuildSite.Task> tasks = new ArrayList<>();
		int max = SIZE - 1;
		int doorX = SIZE / 2;

		for (int y = 0; y < WALL_HEIGHT; y++) {
			for (int x = 0; x < SIZE; x++) {
				for (int z = 0; z < SIZE; z++) {
					boolean edge = x == 0 || z == 0 || x == max || z == max;
					// y < 2 leaves a two-high opening at (3, 0..1, 0); the wall block above it at
					// y 2 is still placed.
					if (edge && !(z == 0 && x == doorX && y < 2)) { // walls, doorway at the front middle
						// One pane at y 1 in the middle of the back and both side walls; the front
						// middle is the doorway, so it gets none.
						boolean window = y == 1 && (x == doorX || z == SIZE / 2) && !(z == 0 && x == doorX);
						Block block = window ? Blocks.GLASS_PANE : wall;
						tasks.add(task(origin.offset(x, y, z), block));
					}
				}
			}
		}
		// The roof fills all 49 columns at y 3, directly on the three wall layers.
		for (int x = 0; x < SIZE; x++) {
			for (int z = 0; z < SIZE; z++) {
				tasks.add(task(origin.offset(x, WALL_HEIGHT, z), roof));
			}
		}
		if (jobSite != null) {
			tasks.add(task(origin.offset(doorX, 0, max - 1), jobSite)); // role's job site against the back wall
		}
		// Torches stand on the floor beside the doorway, at (2,0,1) and (4,0,1), clear of the beds.
		tasks.add(task(origin.offset(2, 0, 1), Blocks.TORCH));
		tasks.add(task(origin.offset(max - 2, 0, 1), Blocks.TORCH));

		// Beds (facing south) in columns along and just inside the side walls.
		int placed = 0;
		// Rows at z 2-3 and 4-5, each filling the west bed first, then its mirror on the east side;
		// the beds against the walls (x 1 and 5) come first, then the next columns in (x 2 and 4).
		for (int inset = 1; inset <= 2 && placed < bedCount; inset++) {
			for (int z = 2; z <= max - 2 && placed < bedCount; z += 2) {
				addBed(tasks, origin.offset(inset, 0, z), Direction.SOUTH);
				placed++;
				if (placed < bedCount) {
					addBed(tasks, origin.offset(max - inset, 0, z), Direction.SOUTH);
					placed++;
				}
			}
		}
		return tasks;
	}

	/** A bed is two blocks; each half is its own task. */
	private void addBed(List<BuildSite.Task> tasks, BlockPos foot, Direction facing) {
		// Both halves share one facing and the head goes one block toward it, so a south-facing
		// bed with its foot at z has its head at z + 1.
		BlockState base = Compat.bed(DyeColor.RED).defaultBlockState().setValue(BedBlock.FACING, facing);
		tasks.add(new BuildSite.Task(foot.immutable(),
				base.setValue(BedBlock.PART, BedPart.FOOT)));
		tasks.add(new BuildSite.Task(foot.relative(facing).immutable(),
				base.setValue(BedBlock.PART, BedPart.HEAD)));
	}

	private static BuildSite.Task task(BlockPos pos, Block block) {
		return new BuildSite.Task(pos.immutable(), block.defaultBlockState());
	}

	/**
	 * Finds a flat, clear spot for a new house by trying random points in a ring around the
	 * center. Returns null when no attempt succeeds.
	 */
	public static BlockPos findSite(ServerLevel world, BlockPos center, int minRadius, int maxRadius) {
		RandomSource random = world.getRandom();
		for (int attempt = 0; attempt < 24; attempt++) {
			double angle = random.nextDouble() * Math.PI * 2;
			double radius = minRadius + random.nextDouble() * (maxRadius - minRadius);
			int x = center.getX() + (int) Math.round(Math.cos(angle) * radius);
			int z = center.getZ() + (int) Math.round(Math.sin(angle) * radius);

			BlockPos candidate = new BlockPos(x, 0, z);
			if (isBuildable(world, candidate, center)) {
				int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
				return new BlockPos(x, y, z);
			}
		}
		return null;
	}

	/**
	 * All 49 columns must be loaded, share one surface height within 6 of the center's y, rest on
	 * a solid block, and have four replaceable layers (walls plus roof) without block entities.
	 */
	private static boolean isBuildable(ServerLevel world, BlockPos corner, BlockPos center) {
		int baseY = Integer.MIN_VALUE;
		for (int x = 0; x < SIZE; x++) {
			for (int z = 0; z < SIZE; z++) {
				int wx = corner.getX() + x;
				int wz = corner.getZ() + z;
				// An unloaded chunk fails the check instead of being loaded; wx >> 4 is the chunk
				// coordinate.
				if (!world.hasChunk(wx >> 4, wz >> 4)) {
					return false;
				}
				int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, wx, wz);
				if (baseY == Integer.MIN_VALUE) {
					baseY = y;
					if (Math.abs(baseY - center.getY()) > 6) {
						return false; // too far above or below the center
					}
				} else if (y != baseY) {
					return false; // ground is not flat
				}
				BlockPos ground = new BlockPos(wx, y - 1, wz);
				// isRedstoneConductor serves as the solid-ground test for the block under each
				// column.
				if (!world.getBlockState(ground).isRedstoneConductor(world, ground)) {
					return false; // no solid ground below
				}
				for (int dy = 0; dy <= WALL_HEIGHT; dy++) {
					BlockPos pos = new BlockPos(wx, y + dy, wz);
					if (!world.getBlockState(pos).canBeReplaced() || world.getBlockEntity(pos) != null) {
						return false; // something stands in the way
					}
				}
			}
		}
		return true;
	}
}
