/*
 * Queues village centres and, on each call to tick, takes one entry and makes sure each of four
 * public buildings exists, treating a nearby workstation POI of the building's role as proof that
 * it does. For a missing building it tries ten random spots in a ring around the centre, rejects
 * unsuitable ones in evaluate, ranks the rest with score, then levels and tapers the best site
 * before placing the template. After placement it re-sets the workstation block and turns jigsaw
 * blocks into their final states, spawning a villager at each "bottom" jigsaw. Entries whose
 * centre chunk is not loaded, or where any building could not be placed, go back to the tail of
 * the queue until MAX_ATTEMPTS is reached. The queue is one static deque shared by enqueue, tick,
 * queueSize and clearQueue.
 */
package com.galdalix.v1_21_11_mojmap.worldgen;

import com.galdalix.v1_21_11_mojmap.Config;
import com.galdalix.v1_21_11_mojmap.GaldaLix;
import com.galdalix.v1_21_11_mojmap.build.VillageCarver;
import com.galdalix.v1_21_11_mojmap.compat.Compat;
import com.galdalix.v1_21_11_mojmap.role.RoleStatus;
import com.galdalix.v1_21_11_mojmap.role.VillageRole;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.JigsawBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Places a village's missing public buildings after it generates. A building that already
 * exists carries its own workstation, which the POI scan finds, and the place step is then
 * skipped.
 */
public final class VillageBuildingPlacer {

    /**
     * An entry is processed at most 2400 times: requeue gives up once attempts + 1 reaches this,
     * so the entry carrying attempts 2399 is the last to run.
     */
    private static final int MAX_ATTEMPTS = 2400;
    /**
     * Only enqueue checks this cap, and new centres are dropped silently once 256 are waiting;
     * requeue always follows a poll, so it never pushes the size past the cap.
     */
    private static final int MAX_QUEUE = 256;
    /**
     * Used only to set the minimum candidate distance in findSite (10 blocks); the real footprint
     * comes from the template's bounding box.
     */
    private static final int FOOTPRINT = 11;
    /**
     * Serves both as the largest height spread evaluate accepts and as the deepest level fills
     * below the base.
     */
    private static final int MAX_SLOPE = 6;

    /** The buildings a village needs, in placement order. */
    private enum Kind {
        POLICE_STATION("police_station", VillageRole.POLICE),
        HOSPITAL("hospital", VillageRole.DOCTOR),
        SHOP("shop", VillageRole.SHOPKEEPER),
        TOWN_HALL("town_hall", VillageRole.MAYOR);

        /** Template stem; taiga and snowy villages use {@code <stem>_spruce}. */
        private final String template;
        /**
         * RoleStatus.workstation(tenant) is the block that marks the building as present and that
         * is re-registered after placement.
         */
        private final VillageRole tenant;

        Kind(String template, VillageRole tenant) {
            this.template = template;
            this.tenant = tenant;
        }
    }

    /**
     * attempts counts requeues so far; the world is stored with each entry, so centres from
     * different levels share one queue.
     */
    private record Pending(ServerLevel world, BlockPos center, String villageType, int attempts) {}

    private static final Deque<Pending> QUEUE = new ArrayDeque<>();

    private VillageBuildingPlacer() {}

    public static void enqueue(ServerLevel world, BlockPos center, String villageType) {
        if (!Config.get().guaranteedVillageBuildings) {
            return;
        }
        if (QUEUE.size() >= MAX_QUEUE) {
            return;
        }
        // immutable() keeps a mutable position passed in by the caller from moving the queued
        // centre later.
        QUEUE.add(new Pending(world, center.immutable(), villageType, 0));
    }

    public static void tick() {
        if (QUEUE.isEmpty()) {
            return;
        }
        // At most one village is handled per call, so a full queue spreads the work over many
        // calls.
        Pending pending = QUEUE.poll();
        if (pending == null) {
            return;
        }
        ServerLevel world = pending.world();
        BlockPos center = pending.center();
        // Only the centre's chunk is checked here; the >> 4 shift floors, so x = -17 gives chunk
        // -2. Each wait for loading uses up one attempt.
        if (!world.hasChunk(center.getX() >> 4, center.getZ() >> 4)) {
            requeue(pending);
            return;
        }
        boolean done = true;
        for (Kind kind : Kind.values()) {
            // &= does not short-circuit, so every kind is tried even after one fails; kinds placed
            // now are found by hasWorkstation on the retry.
            done &= ensure(world, center, pending.villageType(), kind);
        }
        if (!done) {
            requeue(pending);
        }
    }

    private static void requeue(Pending pending) {
        if (pending.attempts() + 1 >= MAX_ATTEMPTS) {
            GaldaLix.LOGGER.warn("[GaldaLix] gave up placing village buildings near {}: no flat ground",
                    pending.center().toShortString());
            return;
        }
        // Appending at the tail lets other villages take their turn between retries of this one.
        QUEUE.add(new Pending(pending.world(), pending.center(), pending.villageType(),
                pending.attempts() + 1));
    }

    /**
     * Ensures one building. Returns true when it is settled: already present, just placed, or
     * its template is missing. Returns false when no site was found or placing failed, so the
     * attempt is retried.
     */
    private static boolean ensure(ServerLevel world, BlockPos center, String villageType, Kind kind) {
        Config cfg = Config.get();
        // Returns true without further work when a matching POI is already within villageRadius of
        // the centre.
        Block marker = RoleStatus.workstation(kind.tenant);

        // A building already in the village carries its own workstation POI.
        if (hasWorkstation(world, center, marker, cfg)) {
            return true;
        }

        Identifier id = templateId(villageType, kind);
        Optional<StructureTemplate> template = world.getStructureManager().get(id);
        if (template.isEmpty()) {
            GaldaLix.LOGGER.error("[GaldaLix] structure {} is missing from the mod jar", id);
            // A missing template counts as settled, so the entry is not retried for a building
            // that can never be placed.
            return true;
        }

        // The rotation is chosen before the site search, so the boxes probed there match the
        // rotated footprint that is finally placed.
        Rotation rotation = Rotation.values()[world.getRandom().nextInt(4)];
        StructurePlaceSettings data = new StructurePlaceSettings()
                .setRotation(rotation)
                .setMirror(Mirror.NONE)
                .setIgnoreEntities(false);

        BlockPos origin = findSite(world, center, cfg, template.get(), data);
        if (origin == null) {
            return false;
        }

        // The origin is both the position and the pivot; flag 2 updates clients without neighbour
        // updates. A false return leaves the entry to be retried.
        if (!template.get().placeInWorld(world, origin, origin, data, world.getRandom(), 2)) {
            return false;
        }

        // Recomputed with the same settings and origin, so the box covers exactly the blocks just
        // placed.
        BoundingBox placedBox = template.get().getBoundingBox(data, origin);
        BlockPos workstation = registerWorkstation(world, placedBox, marker);
        convertJigsaws(world, placedBox, kind.tenant, workstation);

        GaldaLix.LOGGER.info("[GaldaLix] placed {} at {} (village {})", id.getPath(), origin.toShortString(), center.toShortString());
        return true;
    }

    private static Identifier templateId(String villageType, Kind kind) {
        // Substring test on the type string: "minecraft:snowy" gives "hospital_spruce", and any
        // other type, such as desert, gets the plain stem.
        boolean spruce = villageType.contains("taiga") || villageType.contains("snowy");
        return GaldaLix.id(kind.template + (spruce ? "_spruce" : ""));
    }

    private static boolean hasWorkstation(ServerLevel world, BlockPos center, Block block, Config cfg) {
        // With no POI type for the block the building is always treated as missing.
        ResourceKey<PoiType> key = VillageCarver.poiKeyFor(block);
        if (key == null) {
            return false;
        }
        // villageRadius is truncated to int; Occupancy.ANY counts both claimed and free
        // workstations.
        return world.getPoiManager()
                .findClosest(entry -> entry.is(key), center, (int) cfg.villageRadius, PoiManager.Occupancy.ANY)
                .isPresent();
    }

    /** Tries a few candidate footprints and keeps the best scoring one, or null. */
    private static BlockPos findSite(ServerLevel world, BlockPos center, Config cfg,
                                     StructureTemplate template, StructurePlaceSettings data) {
        RandomSource random = world.getRandom();
        // Candidates start 10 blocks out; max is at least 18, so villageBuildingRadius 30 gives a
        // 10 to 30 ring and 12 gives 10 to 18.
        int min = FOOTPRINT - 1;
        int max = Math.max(min + 8, (int) cfg.villageBuildingRadius);

        BlockPos bestOrigin = null;
        BoundingBox bestBox = null;
        int bestScore = Integer.MIN_VALUE;

        for (int attempt = 0; attempt < 10; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // The distance is uniform between min and max, so points crowd toward the inner edge
            // of the ring.
            double radius = min + random.nextDouble() * (max - min);
            int x = center.getX() + (int) Math.round(Math.cos(angle) * radius);
            int z = center.getZ() + (int) Math.round(Math.sin(angle) * radius);
            // The surface height only positions the probe box; evaluate replaces it with the
            // median ground height.
            int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);

            BoundingBox probe = template.getBoundingBox(data, new BlockPos(x, y, z));
            Integer baseY = evaluate(world, probe, center);
            if (baseY == null) {
                continue;
            }
            // x and z stay the same as the probe; only y moves to the levelled base.
            BlockPos candidate = new BlockPos(x, baseY, z);
            BoundingBox placed = template.getBoundingBox(data, candidate);
            int value = score(world, placed, center, baseY);
            if (value > bestScore) {
                bestScore = value;
                bestOrigin = candidate;
                bestBox = placed;
            }
        }

        // Returning null makes ensure report failure, so the building is retried on a later tick
        // with a fresh rotation.
        if (bestOrigin == null || bestScore < cfg.villageBuildingMinScore) {
            return null;
        }
        // Terrain is changed only for the winning site, after all ten candidates are scored, so
        // rejected spots stay untouched.
        level(world, bestBox, bestOrigin.getY());
        return bestOrigin;
    }

    /**
     * Scores a site: being close to a dirt path counts most, then staying near the village
     * centre, with a mild penalty for ground that needs a lot of earth to be moved.
     */
    private static int score(ServerLevel world, BoundingBox box, BlockPos center, int baseY) {
        // Example: a path 5 blocks away gives +35, a box centre 20 blocks from the village centre
        // gives -40, and earthworks of 30 give -7, for a total of -12.
        int value = 0;
        int pathDistance = nearestPathDistance(world, box, baseY);
        if (pathDistance <= 3) {
            value += 60;
        } else if (pathDistance <= 6) {
            value += 35;
        } else if (pathDistance <= 10) {
            value += 12;
        } else {
            value -= 25;
        }
        // The root of the squared distance is truncated to int before doubling, so 20.9 blocks
        // costs 40.
        value -= 2 * (int) Math.sqrt(box.getCenter().distSqr(center));
        value -= earthworks(world, box, baseY) / 4;
        return value;
    }

    /** Total column height difference that levelling has to absorb. */
    private static int earthworks(ServerLevel world, BoundingBox box, int baseY) {
        // Sums |surface - base| over every column, so an 11 by 11 footprint with three columns two
        // blocks high scores 6.
        int total = 0;
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                total += Math.abs(world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - baseY);
            }
        }
        return total;
    }

    /** Distance from the footprint to the nearest dirt path, or 999 when there is none nearby. */
    private static int nearestPathDistance(ServerLevel world, BoundingBox box, int baseY) {
        int best = Integer.MAX_VALUE;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Half the larger span is subtracted from each offset, so a path under the footprint
        // counts as distance 0.
        int half = Math.max(box.getXSpan(), box.getZSpan()) / 2;
        // Samples every second column in a 25 by 25 window around the box centre, 169 columns in
        // all, each at five heights around the ground layer.
        for (int dx = -12; dx <= 12; dx += 2) {
            for (int dz = -12; dz <= 12; dz += 2) {
                int x = box.getCenter().getX() + dx;
                int z = box.getCenter().getZ() + dz;
                if (!world.hasChunk(x >> 4, z >> 4)) {
                    continue;
                }
                for (int dy = -2; dy <= 2; dy++) {
                    cursor.set(x, baseY + dy - 1, z);
                    if (world.getBlockState(cursor).is(Blocks.DIRT_PATH)) {
                        // Uses the larger axis offset; with half = 5, a path at dx = 8, dz = 2
                        // gives 8 - 5 = 3.
                        best = Math.min(best, Math.max(0, Math.max(Math.abs(dx), Math.abs(dz)) - half));
                    }
                }
            }
        }
        // Columns in unloaded chunks are skipped, so an unloaded path reads as none, 999, which
        // score turns into -25.
        return best == Integer.MAX_VALUE ? 999 : best;
    }

    /**
     * Returns the target base height, or null if the site is unusable. The base is the median
     * surface height under the footprint.
     */
    private static Integer evaluate(ServerLevel world, BoundingBox box, BlockPos center) {
        int columns = (box.maxX() - box.minX() + 1) * (box.maxZ() - box.minZ() + 1);
        int[] heights = new int[columns];
        int i = 0;
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                // Any column in an unloaded chunk rejects the whole site rather than guessing its
                // height.
                if (!world.hasChunk(x >> 4, z >> 4)) {
                    return null;
                }
                int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                heights[i++] = y;
                min = Math.min(min, y);
                max = Math.max(max, y);
            }
        }
        // Too steep to level.
        if (max - min > MAX_SLOPE) {
            return null;
        }
        Arrays.sort(heights);
        // Picks the middle of the sorted heights (the upper middle when the count is even); 121
        // columns use index 60.
        int baseY = heights[heights.length / 2];
        // A base more than 10 blocks above or below the village centre is rejected.
        if (Math.abs(baseY - center.getY()) > 10) {
            return null;
        }

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int height = box.maxY() - box.minY() + 1;
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                // Starts one block below the base, so fluids or block entities in the ground layer
                // also reject the site, while the natural-block test applies only from the base
                // up.
                for (int y = baseY - 1; y < baseY + height; y++) {
                    cursor.set(x, y, z);
                    if (world.getBlockEntity(cursor) != null) {
                        return null;
                    }
                    if (!world.getFluidState(cursor).isEmpty()) {
                        return null;
                    }
                    if (y >= baseY && !isNatural(world.getBlockState(cursor))) {
                        return null;
                    }
                }
            }
        }
        return baseY;
    }

    private static boolean isNatural(BlockState state) {
        // Air and replaceable blocks pass first, so only solid ground and plant cover are checked
        // against the lists below.
        if (state.isAir() || state.canBeReplaced()) {
            return true;
        }
        // Logs and leaves count as natural, so trees inside a footprint are accepted and later
        // cleared by level.
        return state.is(BlockTags.DIRT)
                || state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.SAND)
                || state.is(BlockTags.LEAVES)
                || state.is(BlockTags.LOGS)
                || state.is(BlockTags.TERRACOTTA)
                || state.is(Blocks.GRAVEL)
                || state.is(Blocks.SNOW_BLOCK)
                || state.is(Blocks.CLAY)
                || state.is(Blocks.MOSS_BLOCK);
    }

    /**
     * Clears the footprint above the base and fills up to six blocks below it: cobblestone
     * along the edge, the sampled ground block (or dirt) inside.
     */
    private static void level(ServerLevel world, BoundingBox box, int baseY) {
        BlockPos sample = new BlockPos(box.getCenter().getX(), baseY - 1, box.getCenter().getZ());
        // The block just under the box centre becomes the interior fill unless it is air or not a
        // redstone conductor, which here stands in for a solid test.
        BlockState fill = world.getBlockState(sample);
        if (fill.isAir() || !fill.isRedstoneConductor(world, sample)) {
            fill = Blocks.DIRT.defaultBlockState();
        }

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int height = box.maxY() - box.minY() + 1;
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                // Clears the template's full height above the base; evaluate has already rejected
                // sites with block entities or fluids there.
                for (int y = baseY; y < baseY + height; y++) {
                    cursor.set(x, y, z);
                    if (!world.getBlockState(cursor).isAir()) {
                        world.setBlock(cursor.immutable(), Blocks.AIR.defaultBlockState(), 2);
                    }
                }
                // Perimeter columns are filled with cobblestone, interior columns with the sampled
                // fill.
                boolean edge = x == box.minX() || x == box.maxX() || z == box.minZ() || z == box.maxZ();
                // Fills downward from the ground layer until the first solid block, at most six
                // deep; for example, an interior column whose top solid block sits two below the
                // base gets one fill block.
                for (int y = baseY - 1; y >= baseY - MAX_SLOPE; y--) {
                    cursor.set(x, y, z);
                    if (world.getBlockState(cursor).isRedstoneConductor(world, cursor)) {
                        if (!edge || y < baseY - 2) {
                            break;
                        }
                        // The top two edge layers become cobblestone even over solid ground.
                        world.setBlock(cursor.immutable(), Blocks.COBBLESTONE.defaultBlockState(), 2);
                    } else {
                        world.setBlock(cursor.immutable(), edge ? Blocks.COBBLESTONE.defaultBlockState() : fill, 2);
                    }
                }
            }
        }
        // Tapering runs after levelling so the rings compare against the finished ground height.
        taper(world, box, baseY, fill);
    }

    /**
     * Blends the site into the ground around it. On each of three rings outward, columns within
     * {@code ring} blocks of the base are left alone; higher ground has its natural blocks
     * shaved down and lower ground gets one fill block at base level where it is air or
     * replaceable.
     */
    private static void taper(ServerLevel world, BoundingBox box, int baseY, BlockState fill) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The site's top solid layer; each ring's columns are compared with it.
        int ground = baseY - 1;
        for (int ring = 1; ring <= 3; ring++) {
            for (int x = box.minX() - ring; x <= box.maxX() + ring; x++) {
                for (int z = box.minZ() - ring; z <= box.maxZ() + ring; z++) {
                    // Only the outer border of each enlarged rectangle is handled, so each ring is
                    // visited once.
                    boolean onRing = x == box.minX() - ring || x == box.maxX() + ring
                            || z == box.minZ() - ring || z == box.maxZ() + ring;
                    if (!onRing) {
                        continue;
                    }
                    if (!world.hasChunk(x >> 4, z >> 4)) {
                        continue;
                    }
                    // The surface height minus one is the topmost blocking block of the column.
                    int natural = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
                    // Tolerance grows with distance: on ring 2 a column two blocks off is kept,
                    // while one five blocks above is shaved down to ground level.
                    if (Math.abs(natural - ground) <= ring) {
                        continue;
                    }
                    if (natural > ground) {
                        for (int y = ground + 1; y <= natural; y++) {
                            cursor.set(x, y, z);
                            // Only natural blocks without a block entity are removed, so a shaved
                            // column can keep some of its blocks.
                            if (isNatural(world.getBlockState(cursor)) && world.getBlockEntity(cursor) == null) {
                                world.setBlock(cursor.immutable(), Blocks.AIR.defaultBlockState(), 2);
                            }
                        }
                    } else {
                        // Only the single block at ground height is filled; nothing below it is
                        // touched.
                        cursor.set(x, ground, z);
                        BlockState here = world.getBlockState(cursor);
                        if (here.isAir() || here.canBeReplaced()) {
                            world.setBlock(cursor.immutable(), fill, 2);
                        }
                    }
                }
            }
        }
    }

    /** Replaces each jigsaw block with its final state and moves a villager in at each "bottom" jigsaw. */
    private static void convertJigsaws(ServerLevel world, BoundingBox box, VillageRole tenant, BlockPos workstation) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    cursor.set(x, y, z);
                    if (!world.getBlockState(cursor).is(Blocks.JIGSAW)) {
                        continue;
                    }
                    BlockPos pos = cursor.immutable();
                    // Checked before setBlock because replacing the jigsaw removes the block
                    // entity that holds its name.
                    boolean isTenantSpot = isVillagerJigsaw(world, pos);
                    world.setBlock(pos, finalState(world, pos), 2);
                    if (isTenantSpot) {
                        moveIn(world, pos, tenant, workstation);
                    }
                }
            }
        }
    }

    /**
     * Re-places the first workstation block found in the box so it is registered as a POI.
     * Returns its position, or null when the template has none.
     */
    private static BlockPos registerWorkstation(ServerLevel world, BoundingBox box, Block workstation) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    cursor.set(x, y, z);
                    // The first match in x, then y, then z order wins; any further workstations in
                    // the box are left as placed.
                    if (world.getBlockState(cursor).is(workstation)) {
                        BlockPos pos = cursor.immutable();
                        // Setting air first makes the second setBlock a real state change. Flag 3
                        // also sends neighbour updates. The template's state is kept.
                        BlockState placedState = world.getBlockState(pos);
                        world.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                        world.setBlock(pos, placedState, 3);
                        return pos;
                    }
                }
            }
        }
        return null;
    }

    private static boolean isVillagerJigsaw(ServerLevel world, BlockPos pos) {
        // Only the path of the jigsaw's name is compared, so "bottom" under any namespace counts.
        return world.getBlockEntity(pos) instanceof JigsawBlockEntity jigsaw
                && jigsaw.getName() != null
                && "bottom".equals(jigsaw.getName().getPath());
    }

    private static void moveIn(ServerLevel world, BlockPos pos, VillageRole tenant, BlockPos workstation) {
        Villager villager = Compat.createVillager(world);
        // Compat can return null, in which case this spot gets no villager.
        if (villager == null) {
            return;
        }
        // Centred on the block one above the jigsaw, facing a random yaw.
        villager.snapTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5,
                world.getRandom().nextFloat() * 360.0f, 0.0f);
        // Marked persistent so the spawned villager does not despawn.
        villager.setPersistenceRequired();
        world.addFreshEntity(villager);
    }

    /** A jigsaw's final state is a string; parse it, falling back to air on a bad value. */
    private static BlockState finalState(ServerLevel world, BlockPos pos) {
        BlockEntity entity = world.getBlockEntity(pos);
        if (entity instanceof JigsawBlockEntity jigsaw) {
            try {
                // Any exception from parsing is caught and logged, and the jigsaw becomes air
                // instead of aborting the rest of the conversion.
                return Compat.parseBlockState(jigsaw.getFinalState());
            } catch (Exception e) {
                GaldaLix.LOGGER.warn("[GaldaLix] could not read a jigsaw final state", e);
            }
        }
        // Also reached when the block entity is missing or is not a jigsaw.
        return Blocks.AIR.defaultBlockState();
    }

    public static int queueSize() {
        return QUEUE.size();
    }

    public static void clearQueue() {
        // Drops every pending village along with its attempt count; nothing is logged for them.
        QUEUE.clear();
    }
}
