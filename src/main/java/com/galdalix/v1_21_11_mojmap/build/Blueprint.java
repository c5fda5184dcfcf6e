package com.galdalix.v1_21_11_mojmap.build;

import com.galdalix.v1_21_11_mojmap.ModContent;
import com.galdalix.v1_21_11_mojmap.compat.Compat;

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
 * A small building the builders can raise: a 7x7 footprint with walls, a door,
 * windows, a flat roof, and optionally a job site block and beds.
 *
 * <p>Every blueprint needs one flat, solid foundation height; uneven ground is
 * rejected rather than adjusted.
 */
public final class Blueprint {
    /**
     * Footprint side; the walls sit at offsets 0 and 6 and leave a 5x5 interior.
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
     * Every variant gives the same oak building with six beds; the variant only changes the name.
     */
    public static Blueprint bunkhouse(int variant) {
        switch (variant) {
            default: return new Blueprint("bunkhouse_" + variant, Blocks.OAK_PLANKS, Blocks.OAK_PLANKS, null, 6);
        }
    }

    /** The settlement's healer. */
    public static Blueprint clinic() {
        return new Blueprint("clinic", Compat.concrete(DyeColor.WHITE),
                Blocks.OAK_PLANKS, ModContent.APOTHECARY_TABLE, 2);
    }

    /** Stone building with the police desk as its job site. */
    public static Blueprint policeStation() {
        return new Blueprint("police_station", Blocks.STONE_BRICKS,
                Blocks.DEEPSLATE_TILES, ModContent.POLICE_DESK, 0);
    }

    public String name() { return name; }

    /** The blocks that raise this building: walls, roof, job site, torches and beds. */
    public List<BuildSite.Task> tasks(BlockPos origin) {
        List<BuildSite.Task> tasks = new ArrayList<>();
        final int max = SIZE - 1;
        // The door gap covers y 0 and 1 at the front centre (x 3, z 0), and the windows sit one
        // below this, at y 1.
        final int door = WALL_HEIGHT - 1;
        final int doorX = SIZE / 2;

        for (int y = 0; y < WALL_HEIGHT; y++) {
            for (int x = 0; x < SIZE; x++) {
                for (int z = 0; z < SIZE; z++) {
                    boolean perimeter = x == 0 || z == 0 || x == max || z == max;
                    if (!perimeter) continue;
                    if (z == 0 && x == doorX && y < door) continue; // the door itself
                    // With SIZE 7 the panes land at y 1, on the back wall at x 3 and on both side
                    // walls at z 3. The front centre is left out because the door gap owns it.
                    boolean window = y == door - 1 && (x == doorX || z == max / 2)
                            && !(z == 0 && x == doorX);
                    Block block = window ? Blocks.GLASS_PANE : wall;
                    tasks.add(task(origin.offset(x, y, z), block));
                }
            }
        }
        // Roof after the walls, one full layer.
        for (int x = 0; x < SIZE; x++)
            for (int z = 0; z < SIZE; z++)
                tasks.add(task(origin.offset(x, WALL_HEIGHT, z), roof));

        // The job site goes one block in from the back wall, opposite the door, at (3, 0, 5).
        if (jobSite != null)
            tasks.add(task(origin.offset(doorX, 0, SIZE - 2), jobSite));

        // Torches and beds.
        tasks.add(task(origin.offset(1, 0, max / 2), Blocks.TORCH));
        tasks.add(task(origin.offset(max - 1, 0, max / 2), Blocks.TORCH));
        // Bed rows start at z 1 and z 4, clear of the torches at z 3, with the left bed (x inset)
        // before the right one (x max - inset); beds against the side walls come first, then the
        // next columns in, so up to eight beds fit. Each head lies one block south of its foot.
        int placed = 0;
        for (int inset = 1; inset <= 2 && placed < bedCount; inset++) {
            for (int z = 1; z <= max - 2 && placed < bedCount; z += 3) {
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
     * A bed is two tasks sharing one FACING: the foot at the given position and the head one block
     * toward facing.
     */
    private void addBed(List<BuildSite.Task> tasks, BlockPos foot, Direction facing) {
        BlockState base = Compat.bed(DyeColor.RED).defaultBlockState()
                .setValue(BedBlock.FACING, facing);
        tasks.add(new BuildSite.Task(foot.immutable(),
                base.setValue(BedBlock.PART, BedPart.FOOT)));
        tasks.add(new BuildSite.Task(foot.relative(facing).immutable(),
                base.setValue(BedBlock.PART, BedPart.HEAD)));
    }

    private static BuildSite.Task task(BlockPos pos, Block block) {
        return new BuildSite.Task(pos.immutable(), block.defaultBlockState());
    }

    /**
     * Find a spot for the blueprint's footprint between minRadius and maxRadius of the
     * center: solid ground of one flat height, in loaded chunks, with clear space above.
     * Returns null when none of the attempts finds such a spot.
     */
    public static BlockPos findSite(ServerLevel world, BlockPos center, int minRadius, int maxRadius) {
        RandomSource random = world.getRandom();
        // Makes 24 random tries and returns null when every one fails.
        for (int attempt = 0; attempt < 24; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double radius = minRadius + random.nextDouble() * (maxRadius - minRadius);
            // The candidate is the footprint's north-west corner, so the building reaches up to 6
            // blocks past the rolled radius in +x and +z.
            int x = center.getX() + (int) Math.round(Math.cos(angle) * radius);
            int z = center.getZ() + (int) Math.round(Math.sin(angle) * radius);
            BlockPos candidate = new BlockPos(x, 0, z);
            if (isBuildable(world, candidate, center))
                return new BlockPos(x, world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
        }
        return null;
    }

    private static boolean isBuildable(ServerLevel world, BlockPos corner, BlockPos center) {
        int baseY = Integer.MIN_VALUE;
        for (int x = 0; x < SIZE; x++) for (int z = 0; z < SIZE; z++) {
            int wx = corner.getX() + x;
            int wz = corner.getZ() + z;
            // Chunk coordinates come from an arithmetic shift, so x 17 is chunk 1 and x -1 is
            // chunk -1. An unloaded chunk rejects the spot instead of being read.
            if (!world.hasChunk(wx >> 4, wz >> 4)) return false;
            int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, wx, wz);
            // The first column fixes the foundation height, and every later column must match it.
            if (baseY == Integer.MIN_VALUE) {
                baseY = y;
                // Don't build far above or below the center.
                if (Math.abs(baseY - center.getY()) > 6) return false;
            } else if (y != baseY) {
                return false; // one flat foundation only - no stilts, no pits
            }
            BlockPos ground = new BlockPos(wx, y - 1, wz);
            // Each column needs a conducting block directly under the foundation.
            if (!world.getBlockState(ground).isRedstoneConductor(world, ground)) return false;
            // Checks four blocks per column, the wall height plus the roof layer, and each must be
            // replaceable.
            for (int dy = 0; dy <= WALL_HEIGHT; dy++) {
                BlockPos pos = new BlockPos(wx, y + dy, wz);
                if (!world.getBlockState(pos).canBeReplaced()) return false;
                if (world.getBlockEntity(pos) != null) return false; // never build over a block entity
            }
        }
        return true;
    }
}
