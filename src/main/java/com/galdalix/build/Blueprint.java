package com.galdalix.build;

import com.galdalix.ModContent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2742;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_5819;

/**
 * A fixed building design: a 7x7 footprint with 3-high walls, a flat roof,
 * a two-high doorway, glass panes in the walls, and the interior blocks.
 */
public final class Blueprint {
    public static final int SIZE = 7;
    private static final int WALL_HEIGHT = 3;

    private final String name;
    private final class_2248 wall;
    private final class_2248 roof;
    private final class_2248 jobSite;
    private final int bedCount;

    private Blueprint(String name, class_2248 wall, class_2248 roof,
                      class_2248 jobSite, int bedCount) {
        this.name = name;
        this.wall = wall;
        this.roof = roof;
        this.jobSite = jobSite;
        this.bedCount = bedCount;
    }

    /** A house of beds with no job site. */
    public static Blueprint bunkhouse(int index) {
        return new Blueprint("bunkhouse_" + index, class_2246.field_10161,
            class_2246.field_10161, null, 6);
    }

    /** A house with an apothecary table and two beds. */
    public static Blueprint clinic() {
        return new Blueprint("clinic", class_2246.field_10107,
            class_2246.field_10161, ModContent.APOTHECARY_TABLE, 2);
    }

    /** A house with a police desk and no beds. */
    public static Blueprint policeStation() {
        return new Blueprint("police_station", class_2246.field_10056,
            class_2246.field_28896, ModContent.POLICE_DESK, 0);
    }

    public String name() { return name; }

    /** All block placements for this building with its corner at origin. */
    public List<BuildSite.Task> tasks(class_2338 origin) {
        List<BuildSite.Task> tasks = new ArrayList<>();
        // max is the far edge index, 6 for SIZE 7. doorX 3 puts the door in the middle of the z =
        // 0 front wall.
        int max = SIZE - 1;
        int doorX = 3;
        // Walls go in layer by layer from the bottom, only on the outer ring. That is 24 of the 49
        // cells per layer, minus the two door cells, so 70 wall tasks in all.
        for (int y = 0; y < WALL_HEIGHT; y++) {
            for (int x = 0; x < SIZE; x++) {
                for (int z = 0; z < SIZE; z++) {
                    boolean edge = x == 0 || z == 0 || x == max || z == max;
                    if (!edge) {
                        continue;
                    }
                    // This skips (3,0,0) and (3,1,0), so the wall block at (3,2,0) stays above the
                    // opening.
                    if (z == 0 && x == doorX && y < 2) {
                        continue; // the door, two high
                    }
                    // With SIZE 7 this gives three windows at y = 1: (3,1,6) in the back wall, and
                    // (0,1,3) and (6,1,3) in the side walls.
                    boolean window = y == 1
                        && (x == doorX || z == max / 2)
                        && !(z == 0 && x == doorX);
                    class_2248 block = window ? class_2246.field_10285 : wall;
                    tasks.add(task(origin.method_10069(x, y, z), block));
                }
            }
        }
        // The roof sits at y = WALL_HEIGHT and covers all 49 cells, including those above the
        // walls.
        for (int x = 0; x < SIZE; x++) {
            for (int z = 0; z < SIZE; z++) {
                tasks.add(task(origin.method_10069(x, WALL_HEIGHT, z), roof));
            }
        }
        if (jobSite != null) {
            // Job site by the back wall, opposite the door.
            tasks.add(task(origin.method_10069(doorX, 0, max - 1), jobSite));
        }

        // Two blocks in the front corners.
        tasks.add(task(origin.method_10069(1, 0, 1), class_2246.field_10336));
        tasks.add(task(origin.method_10069(max - 1, 0, 1), class_2246.field_10336));

        // Beds in pairs along the two side walls, up to bedCount.
        int placed = 0;
        // Rows sit at z = 2 and z = 4, since the loop stops past max - 2 = 4. Each row fills
        // x = inset first, then x = max - inset; the wall columns (inset 1) come before the next
        // ones in (inset 2), so up to eight beds fit.
        for (int inset = 1; inset <= 2 && placed < bedCount; inset++) {
            for (int z = 2; z <= max - 2 && placed < bedCount; z += 2) {
                addBed(tasks, origin.method_10069(inset, 0, z),
                    class_2350.field_11035);
                placed++;
                if (placed < bedCount) {
                    addBed(tasks,
                        origin.method_10069(max - inset, 0, z),
                        class_2350.field_11035);
                    placed++;
                }
            }
        }
        return tasks;
    }

    /**
     * A bed is two tasks: one part at foot and the other one block along facing. Both carry the
     * same facing so the halves line up.
     */
    private void addBed(List<BuildSite.Task> tasks, class_2338 foot,
                        class_2350 facing) {
        class_2680 base = class_2246.field_10069.method_9564()
            .method_11657(class_2244.field_11177, facing);
        tasks.add(new BuildSite.Task(foot.method_10062(),
            base.method_11657(class_2244.field_9967, class_2742.field_12557)));
        tasks.add(new BuildSite.Task(foot.method_10093(facing).method_10062(),
            base.method_11657(class_2244.field_9967, class_2742.field_12560)));
    }

    private static BuildSite.Task task(class_2338 pos, class_2248 block) {
        return new BuildSite.Task(pos.method_10062(), block.method_9564());
    }

    // -- siting --

    /**
     * Tries random spots between minRadius and maxRadius from center and
     * returns the first flat, free one on solid ground, or null.
     */
    public static class_2338 findSite(class_3218 world, class_2338 center,
                                      int minRadius, int maxRadius) {
        class_5819 random = world.method_8409();
        // There are at most 24 random tries. The angle is uniform in [0, 2π) and the radius in
        // [minRadius, maxRadius); e.g. 10 and 20 with a draw of 0.5 give a radius of 15.
        for (int attempt = 0; attempt < 24; attempt++) {
            double angle = random.method_43058() * Math.PI * 2.0;
            double radius = minRadius
                + random.method_43058() * (maxRadius - minRadius);
            int x = center.method_10263() + (int) Math.round(Math.cos(angle) * radius);
            int z = center.method_10260() + (int) Math.round(Math.sin(angle) * radius);
            // The y here doesn't matter: isBuildable reads only x and z of the corner and takes
            // every height from the heightmap.
            class_2338 anchor = new class_2338(x, 0, z);
            if (isBuildable(world, anchor, center)) {
                // The corner is returned at the heightmap height of its own column, which
                // isBuildable has required to equal every other column of the footprint.
                int y = world.method_8624(
                    class_2902.class_2903.field_13203, x, z);
                return new class_2338(x, y, z);
            }
        }
        return null;
    }

    /**
     * Checks the 7x7 footprint running in +x and +z from corner. Every column must be loaded and
     * at one height within 6 of the town center's y. Each must stand on ground passing the
     * method_26212 check, with four passing cells above.
     */
    private static boolean isBuildable(class_3218 world, class_2338 corner,
                                       class_2338 townCenter) {
        int baseY = Integer.MIN_VALUE;
        for (int x = 0; x < SIZE; x++) {
            for (int z = 0; z < SIZE; z++) {
                int wx = corner.method_10263() + x;
                int wz = corner.method_10260() + z;
                // Chunk coordinates come from an arithmetic shift, which floors: wx = -1 gives
                // chunk -1, wx = 17 gives chunk 1. One unloaded column fails the whole site.
                if (!world.method_8393(wx >> 4, wz >> 4)) {
                    return false;
                }
                int y = world.method_8624(
                    class_2902.class_2903.field_13203, wx, wz);
                // The first column fixes the level that every other column must match exactly.
                if (baseY == Integer.MIN_VALUE) {
                    baseY = y;
                    if (Math.abs(baseY - townCenter.method_10264()) > 6) {
                        return false;
                    }
                } else if (y != baseY) {
                    return false;
                }
                class_2338 ground = new class_2338(wx, y - 1, wz);
                if (!world.method_8320(ground).method_26212(world, ground)) {
                    return false;
                }
                // dy 0 to 3 covers the three wall layers and the roof layer. A cell also fails the
                // site if world.method_8321 returns anything for it.
                for (int dy = 0; dy <= WALL_HEIGHT; dy++) {
                    class_2338 pos = new class_2338(wx, y + dy, wz);
                    if (!world.method_8320(pos).method_45474()
                        || world.method_8321(pos) != null) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
