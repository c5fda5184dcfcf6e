package com.galdalix.v1_21_8_mojmap.build;

import com.galdalix.v1_21_8_mojmap.ModContent;
import com.galdalix.v1_21_8_mojmap.compat.Compat;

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
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Tiny fixed blueprints: a solid shell with a flat roof, an open doorway and
 * glass panes in the walls, two torches inside, an optional workstation for
 * the role and a number of beds.
 * <p>
 * Position convention: {@code origin} is the floor corner; the shell
 * occupies [0..SIZE-1] relative to it. The roof sits at height WALL_HEIGHT.
 */
public final class Blueprint {
	public static final int SIZE = 7; // inner 5x5
	private static final int WALL_HEIGHT = 3;

	private final String name;
	private final Block wall;
	private final Block roof;
	private final Block jobSite; // null = no single workstation (bunkhouse)
	private final int bedCount;

	private Blueprint(final String name, final Block wall, final Block roof, final Block jobSite,
			final int bedCount) {
		this.name = name;
		this.wall = wall;
		this.roof = roof;
		this.jobSite = jobSite;
		this.bedCount = bedCount;
	}

	public static Blueprint bunkhouse(final int index) {
		// Six beds in pairs, along and just inside the inner side walls, no workstation.
		return new Blueprint("bunkhouse_" + index, Blocks.OAK_PLANKS, Blocks.OAK_PLANKS, null, 6);
	}

	public static Blueprint clinic() {
		return new Blueprint("clinic", Compat.concrete(DyeColor.WHITE), Blocks.OAK_PLANKS,
				ModContent.APOTHECARY_TABLE, 2);
	}

	public static Blueprint policeStation() {
		return new Blueprint("police_station", Blocks.STONE_BRICKS, Blocks.DEEPSLATE_TILES,
				ModContent.POLICE_DESK, 0);
	}

	public String name() {
		return this.name;
	}

	/** Absolute task list for the shell rooted at {@code origin}. */
	public List<BuildSite.Task> tasks(final BlockPos origin) {
		final List<BuildSite.Task> tasks = new ArrayList<>();
		final int max = SIZE - 1;
		// The door column is the middle of 0..6: 7 / 2 = 3.
		final int doorX = SIZE / 2;

		// walls, perimeter only, from the floor up to wall height
		for (int y = 0; y < WALL_HEIGHT; y++) {
			for (int x = 0; x < SIZE; x++) {
				for (int z = 0; z < SIZE; z++) {
					final boolean edge = x == 0 || z == 0 || x == max || z == max;
					if (!edge) {
						continue;
					}
					// The doorway is one block wide and two tall: x=3 on the z=0 wall, at y=0 and
					// y=1.
					if (z == 0 && x == doorX && y < 2) {
						continue; // doorway
					}
					// Panes sit at y=1 in the middle of each wall. On the z=0 wall that spot is
					// already the doorway, so three panes are placed.
					final boolean window = y == 1 && (x == doorX || z == SIZE / 2) && !(z == 0 && x == doorX);
					tasks.add(task(origin.offset(x, y, z), window ? Blocks.GLASS_PANE : this.wall));
				}
			}
		}
		// roof slab over the whole footprint
		for (int x = 0; x < SIZE; x++) {
			for (int z = 0; z < SIZE; z++) {
				// The roof layer at y=3 covers the full 7x7, including the tops of the walls.
				tasks.add(task(origin.offset(x, WALL_HEIGHT, z), this.roof));
			}
		}
		// workstation just inside, opposite the door
		if (this.jobSite != null) {
			// Lands at (3, 0, 5), against the inner face of the wall opposite the doorway.
			tasks.add(task(origin.offset(doorX, 0, max - 1), this.jobSite));
		}
		// a torch in two corners
		tasks.add(task(origin.offset(1, 0, 1), Blocks.TORCH));
		tasks.add(task(origin.offset(max - 1, 0, 1), Blocks.TORCH));
		// beds in pairs along the side walls, heads to the south
		int placed = 0;
		// Each row places the west bed first, then its mirror on the east side, so an odd count
		// leaves the last row's east side empty. Each foot at z has its head at z+1. Rows start
		// at z=2 so the torches at z=1 stay clear; beds against the walls come first, then the
		// next columns in.
		for (int inset = 1; inset <= 2 && placed < this.bedCount; inset++) {
			for (int z = 2; z <= max - 2 && placed < this.bedCount; z += 2) {
				addBed(tasks, origin.offset(inset, 0, z), Direction.SOUTH);
				placed++;
				if (placed < this.bedCount) {
					addBed(tasks, origin.offset(max - inset, 0, z), Direction.SOUTH);
					placed++;
				}
			}
		}
		return tasks;
	}

	/**
	 * Both halves share one facing, and the head is the foot's neighbour in that direction, so
	 * they join into one bed.
	 */
	private void addBed(final List<BuildSite.Task> tasks, final BlockPos foot, final Direction facing) {
		@SuppressWarnings("deprecation")
		final BlockState base = Compat.bed(DyeColor.RED).defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
		tasks.add(new BuildSite.Task(foot.immutable(), base.setValue(BlockStateProperties.BED_PART, BedPart.FOOT)));
		tasks.add(new BuildSite.Task(foot.relative(facing).immutable(), base.setValue(BlockStateProperties.BED_PART, BedPart.HEAD)));
	}

	private static BuildSite.Task task(final BlockPos pos, final Block block) {
		return new BuildSite.Task(pos.immutable(), block.defaultBlockState());
	}

	/**
	 * Placement search: up to 24 random spots in the ring between minRadius
	 * and maxRadius around the center, each needing a flat, solid 7x7
	 * footprint with free space above. Returns null if none fits.
	 */
	public static BlockPos findSite(final ServerLevel world, final BlockPos center, final int minRadius, final int maxRadius) {
		final RandomSource random = world.getRandom();
		for (int attempt = 0; attempt < 24; attempt++) {
			final double angle = random.nextDouble() * Math.PI * 2;
			// Angle and radius are drawn uniformly, so min 16 and max 32 give points 16 to 32
			// blocks out. The sampled point becomes the footprint's corner, and the shell extends
			// in +x and +z from it.
			final double radius = minRadius + random.nextDouble() * (maxRadius - minRadius);
			final int x = center.getX() + (int) Math.round(Math.cos(angle) * radius);
			final int z = center.getZ() + (int) Math.round(Math.sin(angle) * radius);
			final BlockPos candidate = new BlockPos(x, 0, z);
			if (isBuildable(world, candidate, center)) {
				// The heightmap gives the first free block above the ground, which becomes the
				// floor level. isBuildable has already checked that every column has this height.
				final int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
				return new BlockPos(x, y, z);
			}
		}
		return null;
	}

	private static boolean isBuildable(final ServerLevel world, final BlockPos corner, final BlockPos center) {
		int baseY = Integer.MIN_VALUE;
		for (int x = 0; x < SIZE; x++) {
			for (int z = 0; z < SIZE; z++) {
				final int wx = corner.getX() + x;
				final int wz = corner.getZ() + z;
				// Shifting by 4 turns a block coordinate into a chunk coordinate and floors
				// negatives too (-1 >> 4 = -1).
				if (!world.hasChunk(wx >> 4, wz >> 4)) {
					return false; // only loaded chunks, never force-load
				}
				final int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, wx, wz);
				if (baseY == Integer.MIN_VALUE) {
					baseY = y;
					// Only the first column is compared with the center's height. Every later
					// column must match that first one exactly.
					if (Math.abs(baseY - center.getY()) > 6) {
						return false; // too far above or below the center
					}
				} else if (y != baseY) {
					return false; // must be flat
				}
				// solid ground
				final BlockPos ground = new BlockPos(wx, y - 1, wz);
				// Used as the test that each column rests on a full solid block.
				if (!world.getBlockState(ground).isRedstoneConductor(world, ground)) {
					return false;
				}
				// headroom: replaceable blocks without block entities
				for (int dy = 0; dy <= WALL_HEIGHT; dy++) {
					// dy 0..3 covers the wall layers and the roof layer, exactly the blocks the
					// shell will occupy.
					final BlockPos pos = new BlockPos(wx, y + dy, wz);
					if (!world.getBlockState(pos).canBeReplaced() || world.getBlockEntity(pos) != null) {
						return false;
					}
				}
			}
		}
		return true;
	}
}
