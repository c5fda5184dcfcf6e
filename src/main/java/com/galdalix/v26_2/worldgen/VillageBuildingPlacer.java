package com.galdalix.v26_2.worldgen;

import com.galdalix.v26_2.Config;
import com.galdalix.v26_2.GaldaLix;
import com.galdalix.v26_2.build.VillageCarver;
import com.galdalix.v26_2.compat.Compat;
import com.galdalix.v26_2.role.RoleStatus;
import com.galdalix.v26_2.role.VillageRole;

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
 * Places a police station, hospital, shop and town hall around each queued village as a follow-up
 * job, one queued village per tick.
 *
 * <p>Each building is checked on its own, by looking for a POI of its own workstation near the
 * village centre; only the missing ones are placed.
 *
 * <p>The chosen site is levelled first: everything inside the footprint is cleared down to the
 * median surface height, the ground below is filled with a cobblestone rim, and three rings around
 * the footprint taper back to the natural surface. A village whose buildings cannot all be placed is
 * retried until a fixed number of attempts runs out.
 */
public final class VillageBuildingPlacer {

    /**
     * Counts requeues per village, whether from an unloaded chunk or a failed site, so a village
     * is processed at most this many times before it is dropped.
     */
    private static final int MAX_ATTEMPTS = 2400;
    /**
     * New villages are silently dropped once this many are waiting; requeues only re-add an entry
     * just polled, so the queue never grows past this.
     */
    private static final int MAX_QUEUE = 256;
    /**
     * Only sets the inner search radius: sites start FOOTPRINT - 1 = 10 blocks from the centre.
     */
    private static final int FOOTPRINT = 11;
    /**
     * For example, surface heights from 64 to 70 pass, while 64 to 71 reject the site.
     */
    private static final int MAX_SLOPE = 6;         // highest minus lowest surface column across the footprint

    private enum Kind {
        POLICE_STATION("police_station", VillageRole.POLICE),
        HOSPITAL("hospital", VillageRole.DOCTOR),
        SHOP("shop", VillageRole.SHOPKEEPER),
        TOWN_HALL("town_hall", VillageRole.MAYOR);

        // Stems rather than full ids; taiga and snowy villages get the "_spruce" variant.
        private final String template;
        /**
         * The workstation of this role is what marks the building as already present.
         */
        private final VillageRole tenant;

        Kind(String template, VillageRole tenant) {
            this.template = template;
            this.tenant = tenant;
        }
    }

    /**
     * attempts is 0 for a fresh entry and rises by one on each requeue.
     */
    private record Pending(ServerLevel world, BlockPos center, String villageType, int attempts) {
    }

    /**
     * Shared by every level; served first in, first out, one entry per tick() call, with retries
     * going to the back.
     */
    private static final Deque<Pending> QUEUE = new ArrayDeque<>();

    private VillageBuildingPlacer() {
    }

    /**
     * Queues a village for its buildings. {@code center} is the village centre the sites are searched
     * around.
     */
    public static void enqueue(ServerLevel world, BlockPos center, String villageType) {
        if (!Config.get().guaranteedVillageBuildings) return;
        if (QUEUE.size() >= MAX_QUEUE) return;
        // Stored immutable so a mutable position passed in cannot shift while the entry waits.
        QUEUE.add(new Pending(world, center.immutable(), villageType, 0));
    }

    public static void tick() {
        if (QUEUE.isEmpty()) return;
        Pending pending = QUEUE.poll();
        if (pending == null) return;
        ServerLevel world = pending.world();
        BlockPos center = pending.center();

        // The arithmetic shift floors to the chunk index, so x = -1 gives chunk -1, where dividing
        // by 16 would give 0.
        if (!world.hasChunk(center.getX() >> 4, center.getZ() >> 4)) {
            // The village's chunk is not loaded yet; try again later.
            requeue(pending);
            return;
        }

        // &= rather than && so every kind gets its try on each pass, even after one has failed.
        boolean done = true;
        for (Kind kind : Kind.values()) {
            done &= ensure(world, center, pending.villageType(), kind);
        }
        // The whole village goes back in the queue; kinds already placed are skipped next time
        // because their workstation POI is then found.
        if (!done) requeue(pending);
    }

    private static void requeue(Pending pending) {
        // With attempts counting from 0, the entry is dropped on its MAX_ATTEMPTS-th pass.
        if (pending.attempts() + 1 >= MAX_ATTEMPTS) {
            GaldaLix.LOGGER.warn(
                    "[GaldaLix] gave up placing village buildings near {}: no flat ground",
                    pending.center().toShortString());
            return;
        }
        QUEUE.add(new Pending(pending.world(), pending.center(), pending.villageType(), pending.attempts() + 1));
    }

    /**
     * @return {@code true} once this building no longer needs placing
     */
    private static boolean ensure(ServerLevel world, BlockPos center, String villageType, Kind kind) {
        Config cfg = Config.get();

        Block marker = RoleStatus.workstation(kind.tenant);
        // Any POI of the workstation counts, no matter who built it, so an existing building is
        // never duplicated.
        if (hasWorkstation(world, center, marker, cfg)) return true;

        Identifier id = templateId(villageType, kind);
        Optional<StructureTemplate> template = world.getStructureManager().get(id);
        if (template.isEmpty()) {
            // Shipped in the jar, so retrying cannot help.
            GaldaLix.LOGGER.error("[GaldaLix] structure {} is missing from the mod jar", id);
            return true;
        }

        // Rotation has four values, so each is equally likely. It is picked before the site search
        // because the footprint and height of the bounding box depend on it.
        Rotation rotation = Rotation.values()[world.getRandom().nextInt(4)];
        StructurePlaceSettings data = new StructurePlaceSettings()
                .setRotation(rotation)
                .setMirror(Mirror.NONE)
                // Place the template's own entities too.
                .setIgnoreEntities(false);

        // findSite has already levelled the ground when it returns a site; if placement then
        // fails, the levelled patch stays and the next pass may pick another site.
        BlockPos origin = findSite(world, center, cfg, template.get(), data);
        if (origin == null) return false;

        if (!template.get().placeInWorld(world, origin, origin, data, world.getRandom(), Block.UPDATE_CLIENTS)) {
            return false;
        }

        // Uses the same settings and origin as the placement, so the box matches the placed
        // blocks.
        BoundingBox placedBox = template.get().getBoundingBox(data, origin);
        // Runs before the jigsaws are converted so their tenants see a registered workstation; the
        // result is null when the template holds none.
        BlockPos workstation = registerWorkstation(world, placedBox, marker);
        convertJigsaws(world, placedBox, kind.tenant, workstation);
        GaldaLix.LOGGER.info("[GaldaLix] placed {} at {} (village {})",
                id.getPath(), origin.toShortString(), center.toShortString());
        return true;
    }

    private static Identifier templateId(String villageType, Kind kind) {
        // A substring match, so for example "taiga" in the type selects "police_station_spruce".
        boolean spruce = villageType.contains("taiga") || villageType.contains("snowy");
        return GaldaLix.id(kind.template + (spruce ? "_spruce" : ""));
    }

    /**
     * Whether a POI of this workstation already exists within the village radius.
     */
    private static boolean hasWorkstation(ServerLevel world, BlockPos center, Block block, Config cfg) {
        ResourceKey<PoiType> key = VillageCarver.poiKeyFor(block);
        // With no POI type for the block nothing can be found, so the building is treated as
        // missing.
        if (key == null) return false;
        return world.getPoiManager().findClosest(
                entry -> entry.is(key),
                center, (int) cfg.villageRadius, PoiManager.Occupancy.ANY).isPresent();
    }

    /**
     * Samples ten random spots in a ring around the centre, levels the best scoring one and returns
     * its origin, or {@code null} if no spot fits or none scores high enough.
     */
    private static BlockPos findSite(ServerLevel world, BlockPos center, Config cfg,
                                     StructureTemplate template, StructurePlaceSettings data) {
        RandomSource random = world.getRandom();
        int min = FOOTPRINT - 1;
        // For example, a configured radius of 14 gives a ring of 10 to 18 blocks, and one of 30
        // gives 10 to 30.
        int max = Math.max(min + 8, (int) cfg.villageBuildingRadius);

        BlockPos bestOrigin = null;
        BoundingBox bestBox = null;
        int bestScore = Integer.MIN_VALUE;
        for (int attempt = 0; attempt < 10; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double radius = min + random.nextDouble() * (max - min);
            int x = center.getX() + (int) Math.round(Math.cos(angle) * radius);
            int z = center.getZ() + (int) Math.round(Math.sin(angle) * radius);
            int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // This first box sits at the raw surface height and only supplies the footprint; the
            // box is rebuilt at the levelled height below.
            BoundingBox probe = template.getBoundingBox(data, new BlockPos(x, y, z));
            Integer baseY = evaluate(world, probe, center);
            if (baseY == null) continue;

            BlockPos candidate = new BlockPos(x, baseY, z);
            BoundingBox placed = template.getBoundingBox(data, candidate);
            int score = score(world, placed, center, baseY);
            // Strictly greater, so on a tie the earlier sample wins.
            if (score > bestScore) {
                bestScore = score;
                bestOrigin = candidate;
                bestBox = placed;
            }
        }

        // Levelling happens once, after all ten samples, so scoring never sees terrain changed by
        // this search.
        if (bestOrigin == null || bestScore < cfg.villageBuildingMinScore) return null;
        level(world, bestBox, bestOrigin.getY());
        return bestOrigin;
    }

    /**
     * Higher is better. The levelling below compensates for a bad site rather than removing the need
     * for one, so cutting into earth is counted against the site.
     */
    private static int score(ServerLevel world, BoundingBox box, BlockPos center, int baseY) {
        int value = 0;
        int pathDistance = nearestPathDistance(world, box, baseY);
        // 999 from nearestPathDistance, meaning no path, falls into the -25 branch.
        if (pathDistance <= 3) value += 60;
        else if (pathDistance <= 6) value += 35;
        else if (pathDistance <= 10) value += 12;
        else value -= 25;

        // Closer to the village centre scores higher.
        value -= 2 * (int) Math.sqrt(box.getCenter().distSqr(center));

        // As an example, a path 2 blocks away (+60), a centre 14 blocks away (-28) and 40 blocks
        // of earthworks (-10) score 22.
        value -= earthworks(world, box, baseY) / 4;
        return value;
    }

    /**
     * Total depth of cuts and fill needed to level this footprint, in blocks.
     */
    private static int earthworks(ServerLevel world, BoundingBox box, int baseY) {
        int total = 0;
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                // The heightmap gives the first free y above the surface, the same measure the
                // median baseY was taken from. Columns at 66 and 63 with baseY 64 add 2 + 1 = 3.
                total += Math.abs(world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - baseY);
            }
        }
        return total;
    }

    private static int nearestPathDistance(ServerLevel world, BoundingBox box, int baseY) {
        int best = Integer.MAX_VALUE;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int half = Math.max(box.getXSpan(), box.getZSpan()) / 2;
        // Samples every second column of a 25 by 25 square around the box centre, 13 by 13 points,
        // looking at blocks from baseY - 3 to baseY + 1.
        for (int dx = -12; dx <= 12; dx += 2) {
            for (int dz = -12; dz <= 12; dz += 2) {
                int x = box.getCenter().getX() + dx;
                int z = box.getCenter().getZ() + dz;
                if (!world.hasChunk(x >> 4, z >> 4)) continue;
                for (int dy = -2; dy <= 2; dy++) {
                    cursor.set(x, baseY + dy - 1, z);
                    if (world.getBlockState(cursor).is(Blocks.DIRT_PATH)) {
                        // The distance is the larger offset on either axis minus half the wider
                        // span, clamped at 0. For an 11-wide box (half = 5), a path at dx = 8
                        // gives 3, and a path under the footprint gives 0.
                        best = Math.min(best, Math.max(0, Math.max(Math.abs(dx), Math.abs(dz)) - half));
                    }
                }
            }
        }
        return best == Integer.MAX_VALUE ? 999 : best;
    }

    /**
     * @return the surface height to level to, or {@code null} if a chunk is not loaded, the ground
     * rises more than the limit across the footprint, the site is too far above or below the village
     * centre, or it holds something we should not delete.
     */
    private static Integer evaluate(ServerLevel world, BoundingBox box, BlockPos center) {
        int columns = (box.maxX() - box.minX() + 1) * (box.maxZ() - box.minZ() + 1);
        int[] heights = new int[columns];
        int i = 0;
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                if (!world.hasChunk(x >> 4, z >> 4)) return null;
                int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                heights[i++] = y;
                min = Math.min(min, y);
                max = Math.max(max, y);
            }
        }
        if (max - min > MAX_SLOPE) return null;
        Arrays.sort(heights);
        // The middle value of the sorted heights; for an 11 by 11 footprint that is index 60 of
        // 121. With an even count it takes the upper of the two middle values.
        int baseY = heights[heights.length / 2];

        // Reject sites more than ten blocks above or below the village centre.
        if (Math.abs(baseY - center.getY()) > 10) return null;

        // Only natural blocks may be cleared; anything else is likely part of the village.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int height = box.maxY() - box.minY() + 1;
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                // The scan starts one layer below baseY, so block entities and fluids in the layer
                // about to be filled reject the site too.
                for (int y = baseY - 1; y < baseY + height; y++) {
                    cursor.set(x, y, z);
                    if (world.getBlockEntity(cursor) != null) return null;
                    if (!world.getFluidState(cursor).isEmpty()) return null;
                    if (y < baseY) continue;   // we fill below, anything can be covered
                    BlockState state = world.getBlockState(cursor);
                    if (!isNatural(state)) return null;
                }
            }
        }
        return baseY;
    }

    private static boolean isNatural(BlockState state) {
        // Air and replaceable blocks pass, and so do logs and leaves, so trees standing on a site
        // can be cleared.
        if (state.isAir() || state.canBeReplaced()) return true;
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
     * Clears the footprint from {@code baseY} up, fills up to six blocks below it with the sampled
     * ground and a cobblestone rim, then tapers the surroundings.
     */
    private static void level(ServerLevel world, BoundingBox box, int baseY) {
        // Fill with the ground found under the centre, or dirt if that is not solid.
        BlockPos sample = new BlockPos(box.getCenter().getX(), baseY - 1, box.getCenter().getZ());
        BlockState fill = world.getBlockState(sample);
        // The solidity test is isRedstoneConductor, so a grass block under the centre is copied
        // into the fill, while a slab or fence gives dirt.
        if (fill.isAir() || !fill.isRedstoneConductor(world, sample)) {
            fill = Blocks.DIRT.defaultBlockState();
        }

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int height = box.maxY() - box.minY() + 1;
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                // Clear the column from baseY up to the template's height.
                for (int y = baseY; y < baseY + height; y++) {
                    cursor.set(x, y, z);
                    if (!world.getBlockState(cursor).isAir()) {
                        world.setBlock(cursor.immutable(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                }

                // Edge columns get a cobblestone retaining rim; inner columns are filled down to
                // solid ground.
                boolean edge = x == box.minX() || x == box.maxX() || z == box.minZ() || z == box.maxZ();
                // Fills at most six layers, so a deeper hollow under the footprint stays partly
                // open.
                for (int y = baseY - 1; y >= baseY - 6; y--) {
                    cursor.set(x, y, z);
                    BlockState here = world.getBlockState(cursor);
                    if (!here.isRedstoneConductor(world, cursor)) {
                        world.setBlock(cursor.immutable(),
                                edge ? Blocks.COBBLESTONE.defaultBlockState() : fill,
                                Block.UPDATE_CLIENTS);
                    } else {
                        // Solid ground: inner columns stop here, edge columns cover the top two
                        // layers with cobblestone first.
                        if (!edge || y < baseY - 2) break;
                        // For an edge column this replaces solid ground at baseY - 1 and baseY - 2
                        // and then stops at the first solid block below that.
                        world.setBlock(cursor.immutable(), Blocks.COBBLESTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
        taper(world, box, baseY, fill);
    }

    /**
     * Smooths three rings around the footprint towards the platform height, so the platform does not
     * end in one abrupt shelf.
     */
    private static void taper(ServerLevel world, BoundingBox box, int baseY, BlockState fill) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // ground is the top layer of the platform; natural below is the top block of the column.
        int ground = baseY - 1;
        for (int ring = 1; ring <= 3; ring++) {
            for (int x = box.minX() - ring; x <= box.maxX() + ring; x++) {
                for (int z = box.minZ() - ring; z <= box.maxZ() + ring; z++) {
                    boolean onRing = x == box.minX() - ring || x == box.maxX() + ring
                            || z == box.minZ() - ring || z == box.maxZ() + ring;
                    if (!onRing) continue;
                    if (!world.hasChunk(x >> 4, z >> 4)) continue;
                    int natural = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
                    // The allowed step grows outward, 1 block on the first ring and 3 on the
                    // third, which gives the slope.
                    if (Math.abs(natural - ground) <= ring) continue;

                    // A bank is cut all the way down to platform level. For example, on ring 2 a
                    // column 5 above ground loses all five blocks, unless they are not natural or
                    // hold a block entity.
                    if (natural > ground) {
                        // Cut the bank down to the platform height.
                        for (int y = ground + 1; y <= natural; y++) {
                            cursor.set(x, y, z);
                            if (isNatural(world.getBlockState(cursor)) && world.getBlockEntity(cursor) == null) {
                                world.setBlock(cursor.immutable(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                            }
                        }
                    } else {
                        // A lower column gets only one fill block, at ground height, and only
                        // where that spot is air or replaceable.
                        cursor.set(x, ground, z);
                        BlockState here = world.getBlockState(cursor);
                        if (here.isAir() || here.canBeReplaced()) {
                            world.setBlock(cursor.immutable(), fill, Block.UPDATE_CLIENTS);
                        }
                    }
                }
            }
        }
    }

    // ── Fix-ups on the placed template after placeInWorld() ──

    private static void convertJigsaws(ServerLevel world, BoundingBox box, VillageRole tenant, BlockPos workstation) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    cursor.set(x, y, z);
                    if (!world.getBlockState(cursor).is(Blocks.JIGSAW)) continue;
                    BlockPos pos = cursor.immutable();

                    // Read before the jigsaw is replaced, since setBlock removes its block entity;
                    // finalState is likewise evaluated before the call.
                    boolean isTenantSpot = isVillagerJigsaw(world, pos);
                    world.setBlock(pos, finalState(world, pos), Block.UPDATE_CLIENTS);
                    if (isTenantSpot) moveIn(world, pos, tenant, workstation);
                }
            }
        }
    }

    /**
     * Re-sets the first workstation block found in the box so it gets registered as a POI.
     */
    private static BlockPos registerWorkstation(ServerLevel world, BoundingBox box, Block workstation) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    cursor.set(x, y, z);
                    if (!world.getBlockState(cursor).is(workstation)) continue;
                    BlockPos pos = cursor.immutable();
                    // Setting the same state again changes nothing, so the block goes to air first
                    // to force a fresh placement with full updates.
                    BlockState placedState = world.getBlockState(pos);
                    world.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    world.setBlock(pos, placedState, Block.UPDATE_ALL);
                    return pos;
                }
            }
        }
        // No workstation in the placed template.
        return null;
    }

    private static boolean isVillagerJigsaw(ServerLevel world, BlockPos pos) {
        // Only a jigsaw whose name path is "bottom" marks a villager spot; the namespace is not
        // checked.
        return world.getBlockEntity(pos) instanceof JigsawBlockEntity jigsaw
                && jigsaw.getName() != null
                && "bottom".equals(jigsaw.getName().getPath());
    }

    /**
     * Spawns a persistent villager with a random facing on top of the jigsaw spot.
     */
    private static void moveIn(ServerLevel world, BlockPos pos, VillageRole tenant, BlockPos workstation) {
        Villager villager = Compat.createVillager(world);
        // Nothing spawns when no villager could be created.
        if (villager == null) return;
        // The 0.5 offsets centre it on the block and y + 1 puts it on top of the spot.
        villager.snapTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5,
                world.getRandom().nextFloat() * 360.0F, 0.0F);
        // Persistent, so it does not despawn.
        villager.setPersistenceRequired();
        world.addFreshEntity(villager);
    }

    private static BlockState finalState(ServerLevel world, BlockPos pos) {
        BlockEntity entity = world.getBlockEntity(pos);
        if (entity instanceof JigsawBlockEntity jigsaw) {
            try {
                return Compat.parseBlockState(jigsaw.getFinalState());
            } catch (Exception e) {
                // Logged and not rethrown, so the rest of the building still gets converted; this
                // jigsaw becomes air.
                GaldaLix.LOGGER.warn("[GaldaLix] could not read a jigsaw final state", e);
            }
        }
        return Blocks.AIR.defaultBlockState();
    }

    public static int queueSize() {
        return QUEUE.size();
    }

    public static void clearQueue() {
        QUEUE.clear();
    }
}
