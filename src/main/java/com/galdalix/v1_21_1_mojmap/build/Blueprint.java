package com.galdalix.v1_21_1_mojmap.build;

import com.galdalix.v1_21_1_mojmap.ModContent;
import com.galdalix.v1_21_1_mojmap.compat.Compat;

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

/** The block plans for the buildable structures. */
public final class Blueprint {

    /**
     * The outer ring of the 7 x 7 footprint is wall, which leaves a 5 x 5 floor inside.
     */
    public static final int SIZE = 7;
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

    /**
     * The index only makes each bunkhouse name distinct. The bed loop in tasks places up to eight
     * beds.
     */
    public static Blueprint bunkhouse(int index) {
        return new Blueprint("bunkhouse_" + index, Blocks.OAK_PLANKS, Blocks.OAK_PLANKS, null, 6);
    }

    /** Clinic: white concrete walls, oak roof and an apothecary table. */
    public static Blueprint clinic() {
        return new Blueprint("clinic", Compat.concrete(DyeColor.WHITE), Blocks.OAK_PLANKS,
                ModContent.APOTHECARY_TABLE, 2);
    }

    /**
     * Stone brick walls, a deepslate tile roof, a police desk and no beds.
     */
    public static Blueprint policeStation() {
        return new Blueprint("police_station", Blocks.STONE_BRICKS, Blocks.DEEPSLATE_TILES,
                ModContent.POLICE_DESK, 0);
    }

    public String name() {
        return name;
    }

    /** The full construction task list for a building whose corner is at {@code origin}. */
    public List<BuildSite.Task> tasks(BlockPos origin) {
        List<BuildSite.Task> tasks = new ArrayList<>();
        // With SIZE 7, max is 6 and doorX is 3, the middle of the front wall at z 0.
        int max = SIZE - 1;
        int doorX = SIZE / 2;

        // Walls and windows, with a door opening in the front wall.
        for (int y = 0; y < WALL_HEIGHT; y++) {
            for (int x = 0; x < SIZE; x++) {
                for (int z = 0; z < SIZE; z++) {
                    boolean edge = x == 0 || z == 0 || x == max || z == max;
                    if (!edge) {
                        continue;
                    }
                    // The door gap is two blocks tall, at y 0 and 1. The wall block at y 2 stays
                    // above it.
                    if (z == 0 && x == doorX && y < 2) {
                        continue; // front door opening
                    }
                    // Panes sit at y 1 in the middle of the back wall (x 3) and of both side walls
                    // (z 3).
                    boolean window = y == 1 && (x == doorX || z == SIZE / 2) && !(z == 0 && x == doorX);
                    Block block = window ? Blocks.GLASS_PANE : wall;
                    tasks.add(task(origin.offset(x, y, z), block));
                }
            }
        }
        // The roof is a full 7 x 7 layer at y 3, so it also covers the wall tops.
        for (int x = 0; x < SIZE; x++) {
            for (int z = 0; z < SIZE; z++) {
                tasks.add(task(origin.offset(x, WALL_HEIGHT, z), roof));
            }
        }
        if (jobSite != null) {
            // The job block goes at (3, 0, 5), just inside the back wall and facing the door.
            tasks.add(task(origin.offset(doorX, 0, max - 1), jobSite));
        }
        // Torches go beside the door inside the front wall, at (2, 0, 1) and (4, 0, 1).
        tasks.add(task(origin.offset(2, 0, 1), Blocks.TORCH));
        tasks.add(task(origin.offset(max - 2, 0, 1), Blocks.TORCH));

        // Beds along both side walls, one task for each half.
        int placed = 0;
        // Rows start at z 2 and z 4. Each bed takes z and z + 1, so the last row ends at z 5
        // against the back wall. Beds against the walls (x 1 and 5) come first, then the next
        // columns in (x 2 and 4). The left side fills first, so an odd count leaves the last
        // right-hand slot empty.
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

    /**
     * The foot goes at foot and the head one block toward facing. Both halves share the facing so
     * they form one bed. The foot task is queued before the head.
     */
    private void addBed(List<BuildSite.Task> tasks, BlockPos foot, Direction facing) {
        BlockState base = Compat.bed(DyeColor.RED).defaultBlockState().setValue(BedBlock.FACING, facing);
        tasks.add(new BuildSite.Task(foot.immutable(), base.setValue(BedBlock.PART, BedPart.FOOT)));
        tasks.add(new BuildSite.Task(foot.relative(facing).immutable(),
                base.setValue(BedBlock.PART, BedPart.HEAD)));
    }

    /**
     * The position is stored immutable, so a mutable position passed in cannot move the task
     * later.
     */
    private static BuildSite.Task task(BlockPos pos, Block block) {
        return new BuildSite.Task(pos.immutable(), block.defaultBlockState());
    }

    /**
     * Looks for a free, level [SIZE] x [SIZE] patch inside a ring around the town centre.
     * {@code null} when none is found.
     */
    public static BlockPos findSite(ServerLevel world, BlockPos center, int minRadius, int maxRadius) {
        // Makes up to 24 random tries and returns null when all of them fail. The radius is
        // uniform between the bounds, so spots near minRadius are denser per area.
        RandomSource random = world.getRandom();
        for (int attempt = 0; attempt < 24; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double radius = minRadius + random.nextDouble() * (maxRadius - minRadius);
            int x = center.getX() + (int) Math.round(Math.cos(angle) * radius);
            int z = center.getZ() + (int) Math.round(Math.sin(angle) * radius);
            // Only X and Z of the candidate are used. It is the north-west corner, so the building
            // spans +x and +z from the sampled point.
            BlockPos candidate = new BlockPos(x, 0, z);
            if (isBuildable(world, candidate, center)) {
                // The heightmap gives the first free Y above the surface, so the floor sits on the
                // ground.
                int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                return new BlockPos(x, y, z);
            }
        }
        return null;
    }

    private static boolean isBuildable(ServerLevel world, BlockPos corner, BlockPos center) {
        int baseY = Integer.MIN_VALUE;
        for (int x = 0; x < SIZE; x++) {
            for (int z = 0; z < SIZE; z++) {
                int wx = corner.getX() + x;
                int wz = corner.getZ() + z;
                // A column in a chunk that is not loaded fails the test. >> 4 rounds toward
                // negative infinity, so block -1 falls in chunk -1.
                if (!world.hasChunk(wx >> 4, wz >> 4)) {
                    return false;
                }
                int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, wx, wz);
                if (baseY == Integer.MIN_VALUE) {
                    baseY = y;
                    // The first column sets the floor height. It must be within 6 blocks of the
                    // centre's Y.
                    if (Math.abs(baseY - center.getY()) > 6) {
                        return false; // too far above or below the centre
                    }
                } else if (y != baseY) {
                    return false; // the ground must be level
                }
                BlockPos ground = new BlockPos(wx, y - 1, wz);
                // Solid here means the block conducts redstone, so glass and slabs fail.
                if (!world.getBlockState(ground).isRedstoneConductor(world, ground)) {
                    return false; // the ground must be solid
                }
                // The space up to the roof must be free.
                for (int dy = 0; dy <= WALL_HEIGHT; dy++) {
                    BlockPos pos = new BlockPos(wx, y + dy, wz);
                    if (!world.getBlockState(pos).canBeReplaced() || world.getBlockEntity(pos) != null) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
