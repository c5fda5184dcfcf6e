/*
 * Makes sure each village gets one building per role by working through a static queue of village
 * centers, handling one entry per tick. tick takes the head entry, waits until the chunk at its
 * center is loaded, then calls ensure for every Kind. ensure skips a role whose workstation point
 * of interest is already within the village radius. Otherwise it picks a random rotation, asks
 * findSite for a scored, flat spot that findSite also levels, places the template, re-registers
 * the workstation and replaces the jigsaw blocks. An unfinished entry goes back to the tail with
 * one more attempt, and is dropped with a warning once that count reaches MAX_ATTEMPTS.
 */
package com.galdalix.v1_21_1_mojmap.worldgen;

import com.galdalix.v1_21_1_mojmap.Config;
import com.galdalix.v1_21_1_mojmap.GaldaLix;
import com.galdalix.v1_21_1_mojmap.build.VillageCarver;
import com.galdalix.v1_21_1_mojmap.compat.Compat;
import com.galdalix.v1_21_1_mojmap.role.RoleStatus;
import com.galdalix.v1_21_1_mojmap.role.VillageRole;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.Villager;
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
 * <p>
 * Places the role buildings a village is missing near its center. An existing
 * station inside the village, claimed or not, counts.
 */
public final class VillageBuildingPlacer {

    /**
     * An entry is dropped when attempts + 1 reaches this value, so a village gets 2400 tries in
     * all: the first try has attempts 0, and the try with attempts 2399 is the last.
     */
    private static final int MAX_ATTEMPTS = 2400;
    /**
     * Only enqueue checks this cap. requeue adds back just the entry that tick removed in the same
     * call, so the queue never grows past 256.
     */
    private static final int MAX_QUEUE = 256;
    /**
     * Only used by findSite to set the inner search radius, which is FOOTPRINT - 1 = 10 blocks
     * from the center.
     */
    private static final int FOOTPRINT = 11;
    /**
     * The largest spread allowed between the highest and lowest surface columns under a site. It
     * is also how many layers level will fill below the floor.
     */
    private static final int MAX_SLOPE = 6;

    /**
     * Each constant pairs a template base name with the role whose workstation shows that the
     * building already exists. tick goes through them in declaration order.
     */
    private enum Kind {
        POLICE_STATION("police_station", VillageRole.POLICE),
        HOSPITAL("hospital", VillageRole.DOCTOR),
        SHOP("shop", VillageRole.SHOPKEEPER),
        TOWN_HALL("town_hall", VillageRole.MAYOR);

        private final String template;
        private final VillageRole tenant;

        Kind(String template, VillageRole tenant) {
            this.template = template;
            this.tenant = tenant;
        }
    }

    /**
     * One queued village. Records are immutable, so requeue builds a new one to carry the higher
     * attempts count.
     */
    private record Pending(ServerLevel world, BlockPos center, String villageType, int attempts) {
    }

    private static final Deque<Pending> QUEUE = new ArrayDeque<>();

    private VillageBuildingPlacer() {
    }

    /**
     * Does nothing when the config switch is off or the queue is full. The center is stored as an
     * immutable copy, so a mutable position from the caller cannot move later.
     */
    public static void enqueue(ServerLevel world, BlockPos center, String villageType) {
        if (!Config.get().guaranteedVillageBuildings || QUEUE.size() >= MAX_QUEUE) return;
        QUEUE.add(new Pending(world, center.immutable(), villageType, 0));
    }

    public static void tick() {
        if (QUEUE.isEmpty()) return;

        Pending p = QUEUE.poll();
        if (p == null) return;

        ServerLevel world = p.world();
        BlockPos center = p.center();
        // Shifting by 4 turns block coordinates into chunk coordinates. A village whose center
        // chunk is not loaded is put back without any checks.
        if (!world.hasChunk(center.getX() >> 4, center.getZ() >> 4)) {
            requeue(p);
            return;
        }

        // &= always evaluates ensure, even after an earlier kind failed, so every tick tries all
        // four buildings. The village is requeued if any of them is still missing.
        boolean done = true;
        for (Kind kind : Kind.values()) {
            done &= ensure(world, center, p.villageType(), kind);
        }
        if (!done) requeue(p);
    }

    private static void requeue(Pending p) {
        if (p.attempts() + 1 >= MAX_ATTEMPTS) {
            GaldaLix.LOGGER.warn(
                    "[GaldaLix] gave up placing village buildings near {}: no flat ground",
                    p.center().toShortString());
            return;
        }
        QUEUE.add(new Pending(p.world(), p.center(), p.villageType(), p.attempts() + 1));
    }

    /**
     * Returns true once the building exists or loading it is not going to work, so the village is done with.
     */
    private static boolean ensure(ServerLevel world, BlockPos center, String villageType, Kind kind) {
        Config cfg = Config.get();
        // The tenant's workstation block serves twice: as the presence test, and as the block that
        // registerWorkstation looks for inside the placed template.
        Block marker = RoleStatus.workstation(kind.tenant);

        if (hasWorkstation(world, center, marker, cfg)) return true;

        ResourceLocation id = templateId(villageType, kind);
        Optional<StructureTemplate> maybe = world.getStructureManager().get(id);
        if (maybe.isEmpty()) {
            GaldaLix.LOGGER.error("[GaldaLix] structure {} is missing from the mod jar", id);
            // Returns true so that a missing template does not keep the village requeued until
            // MAX_ATTEMPTS.
            return true;
        }
        StructureTemplate template = maybe.get();

        // A new rotation is drawn on each attempt, so a retry can use a footprint orientation that
        // an earlier try did not.
        Rotation rot = Rotation.values()[world.getRandom().nextInt(4)];
        StructurePlaceSettings data = new StructurePlaceSettings()
                .setRotation(rot)
                .setMirror(Mirror.NONE)
                .setIgnoreEntities(false);

        // When findSite returns a position, it has already levelled the ground there. null means
        // no candidate passed, and returning false requeues the village.
        BlockPos origin = findSite(world, center, cfg, template, data);
        if (origin == null) return false;

        // origin is both the placement position and the rotation pivot. Flag 2 sends the change to
        // clients without neighbour updates.
        boolean placed = template.placeInWorld(world, origin, origin, data, world.getRandom(), 2);
        if (!placed) return false;

        // The box comes from the same settings and origin, so it covers exactly the placed blocks.
        // anchor is null when the template has no workstation block.
        BoundingBox box = template.getBoundingBox(data, origin);
        BlockPos anchor = registerWorkstation(world, box, marker);
        convertJigsaws(world, box, kind.tenant, anchor);

        GaldaLix.LOGGER.info("[GaldaLix] placed {} at {} (village {})",
                id.getPath(), origin.toShortString(), center.toShortString());
        return true;
    }

    private static ResourceLocation templateId(String villageType, Kind kind) {
        // For example, a type containing "snowy" with HOSPITAL gives the id for "hospital_spruce",
        // while "plains" gives "hospital".
        boolean spruce = villageType.contains("taiga") || villageType.contains("snowy");
        return GaldaLix.id(kind.template + (spruce ? "_spruce" : ""));
    }

    // a spot inside the village counts, claimed or not
    private static boolean hasWorkstation(ServerLevel world, BlockPos center, Block block, Config cfg) {
        // A block with no mapped point-of-interest type can never be found, so its role is treated
        // as missing.
        ResourceKey<PoiType> key = VillageCarver.poiKeyFor(block);
        if (key == null) return false;
        // The search radius is the configured village radius cut down to an int.
        Optional<BlockPos> found = world.getPoiManager().findClosest(
                entry -> entry.is(key), center, (int) cfg.villageRadius, PoiManager.Occupancy.ANY);
        return found.isPresent();
    }

    private static BlockPos findSite(ServerLevel world, BoundingBox unused, Config cfg) {
        return null;
    }

    /**
     * Samples ten random points in a ring around the center. It keeps the highest-scoring point
     * that evaluate accepts, and levels only that winner before returning it.
     */
    private static BlockPos findSite(ServerLevel world, BlockPos center, Config cfg,
                                     StructureTemplate template, StructurePlaceSettings data) {
        RandomSource rnd = world.getRandom();
        int min = FOOTPRINT - 1;
        // max is at least min + 8, so the ring is never empty. With villageBuildingRadius 5, the
        // ring runs from 10 to 18 blocks.
        int max = Math.max(min + 8, (int) cfg.villageBuildingRadius);

        BlockPos best = null;
        BoundingBox bestBox = null;
        int bestScore = Integer.MIN_VALUE;

        for (int i = 0; i < 10; i++) {
            double angle = rnd.nextDouble() * Math.PI * 2.0;
            // The radius is uniform along the ring's width, not by area, so points near the inner
            // edge come up more densely.
            double radius = min + rnd.nextDouble() * (max - min);
            int px = center.getX() + (int) Math.round(Math.cos(angle) * radius);
            int pz = center.getZ() + (int) Math.round(Math.sin(angle) * radius);

            int h = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, px, pz);
            // This probe box only fixes the x/z footprint that evaluate reads. Its y comes from
            // the surface and is replaced by baseY below.
            BoundingBox probe = template.getBoundingBox(data, new BlockPos(px, h, pz));

            Integer baseY = evaluate(world, probe, center);
            if (baseY == null) continue;

            BlockPos origin = new BlockPos(px, baseY, pz);
            BoundingBox box = template.getBoundingBox(data, origin);
            int s = score(world, box, center, baseY);
            if (s > bestScore) {
                bestScore = s;
                best = origin;
                bestBox = box;
            }
        }

        // Even if sites passed evaluate, nothing is placed when the best score is below the
        // configured minimum.
        if (best == null || bestScore < cfg.villageBuildingMinScore) return null;

        level(world, bestBox, best.getY());
        return best;
    }

    /**
     * The score adds a bonus for being close to a path, subtracts 2 per block from the village
     * center, and subtracts a quarter of the earthworks. Example: a path 5 blocks away gives +35,
     * a center 20 blocks away gives -40, and 100 blocks of height difference gives -25, for a
     * total of -30.
     */
    private static int score(ServerLevel world, BoundingBox box, BlockPos center, int baseY) {
        int score = 0;

        // the closer to a village path, the better
        int path = nearestPathDistance(world, box, baseY);
        if (path <= 3) score += 60;
        else if (path <= 6) score += 35;
        else if (path <= 10) score += 12;
        else score -= 25;

        // prefer sites near the village center
        int dist = (int) Math.sqrt(box.getCenter().distSqr(center));
        // distSqr gives a squared distance. Its square root is cut down to whole blocks before the
        // doubling.
        score -= 2 * dist;

        score -= earthworks(world, box, baseY) / 4;
        return score;
    }

    /**
     * Adds up, over every footprint column, how far the surface is from baseY. A perfectly flat
     * site gives 0.
     */
    private static int earthworks(ServerLevel world, BoundingBox box, int baseY) {
        int moved = 0;
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                int h = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                moved += Math.abs(h - baseY);
            }
        }
        return moved;
    }

    /**
     * Checks every second block within 12 of the box center for dirt path between baseY - 3 and
     * baseY + 1. The distance is the larger of |dx| and |dz| minus the larger half-span, and never
     * below 0. Example: half-spans of 5 and a path at dx = 8 give 3. If no path is found, the
     * result is 999, which scores -25.
     */
    private static int nearestPathDistance(ServerLevel world, BoundingBox box, int baseY) {
        int best = Integer.MAX_VALUE;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int halfX = box.getXSpan() / 2;
        int halfZ = box.getZSpan() / 2;
        for (int dx = -12; dx <= 12; dx += 2) {
            for (int dz = -12; dz <= 12; dz += 2) {
                int x = box.getCenter().getX() + dx;
                int z = box.getCenter().getZ() + dz;
                // Sample points in unloaded chunks are skipped, not treated as failures.
                if (!world.hasChunk(x >> 4, z >> 4)) continue;
                for (int dy = -2; dy <= 2; dy++) {
                    m.set(x, baseY + dy - 1, z);
                    if (world.getBlockState(m).is(Blocks.DIRT_PATH)) {
                        best = Math.min(best, Math.max(0, Math.max(Math.abs(dx), Math.abs(dz)) - Math.max(halfX, halfZ)));
                    }
                }
            }
        }
        return best == Integer.MAX_VALUE ? 999 : best;
    }

    /**
     * null unless the spot is flat enough and sits in open ground rather than on top of something we should not break.
     */
    private static Integer evaluate(ServerLevel world, BoundingBox box, BlockPos center) {
        // One slot per footprint column, filled in x-then-z order. The array is sorted afterwards
        // to find the median.
        int[] heights = new int[(box.maxX() - box.minX() + 1) * (box.maxZ() - box.minZ() + 1)];
        int i = 0;
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;

        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                // Any unloaded column rejects the whole site, so spots at the edge of loaded
                // terrain fail until their neighbours load.
                if (!world.hasChunk(x >> 4, z >> 4)) return null;
                int h = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                heights[i++] = h;
                min = Math.min(min, h);
                max = Math.max(max, h);
            }
        }

        // Example: surface heights from 64 to 70 have a spread of 6 and pass, while a column at 71
        // fails the site.
        if (max - min > MAX_SLOPE) return null;

        Arrays.sort(heights);
        // The median height becomes the floor. For an 11 by 11 footprint, that is heights[60] out
        // of 121 values, so single spikes or pits do not shift it.
        int baseY = heights[heights.length / 2];

        // not too far above or below the village center
        if (Math.abs(baseY - center.getY()) > 10) return null;

        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int height = box.maxY() - box.minY() + 1;

        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                // Scans from one block below the floor up to the template height. The floor layer
                // is checked only for block entities and fluids, while higher blocks must also
                // pass isNatural.
                for (int y = baseY - 1; y < baseY + height; y++) {
                    m.set(x, y, z);
                    // never put a building over block entities or fluids
                    if (world.getBlockEntity(m) != null) return null;
                    if (!world.getFluidState(m).isEmpty()) return null;
                    if (y < baseY) continue;
                    if (!isNatural(world.getBlockState(m))) return null;
                }
            }
        }
        return baseY;
    }

    /**
     * Air and replaceable blocks always pass. Otherwise the state must be in one of the listed
     * ground, stone, sand, leaf, log or terracotta tags, or be one of the listed blocks, so trees
     * in the footprint may be cleared.
     */
    private static boolean isNatural(BlockState state) {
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
     * Clears the footprint from baseY up to the template height, fills gaps below it down to
     * MAX_SLOPE layers, then calls taper for the surrounding ground.
     */
    private static void level(ServerLevel world, BoundingBox box, int baseY) {
        // The fill material copies the block under the box center when that block is a full
        // conductor. For example, stone there fills with stone, while grass plants or air give
        // dirt.
        BlockState fill = world.getBlockState(new BlockPos(box.getCenter().getX(), baseY - 1, box.getCenter().getZ()));
        if (fill.isAir() || !fill.isRedstoneConductor(world, new BlockPos(box.getCenter().getX(), baseY - 1, box.getCenter().getZ()))) {
            fill = Blocks.DIRT.defaultBlockState();
        }

        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int height = box.maxY() - box.minY() + 1;

        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                for (int y = baseY; y < baseY + height; y++) {
                    m.set(x, y, z);
                    // Air is skipped so that no needless block updates are sent.
                    if (!world.getBlockState(m).isAir()) {
                        world.setBlock(m.immutable(), Blocks.AIR.defaultBlockState(), 2);
                    }
                }

                boolean edge = x == box.minX() || x == box.maxX() || z == box.minZ() || z == box.maxZ();
                // Walks down from the layer just below the floor. Non-solid blocks are filled,
                // with cobblestone on edge columns and the fill material inside. The walk stops at
                // the first solid block, except on edges, where solid blocks in the top two layers
                // are also replaced.
                for (int y = baseY - 1; y >= baseY - MAX_SLOPE; y--) {
                    m.set(x, y, z);
                    boolean solid = world.getBlockState(m).isRedstoneConductor(world, m);
                    if (!solid) {
                        world.setBlock(m.immutable(), edge ? Blocks.COBBLESTONE.defaultBlockState() : fill, 2);
                        continue;
                    }
                    if (edge && y >= baseY - 2) {
                        // cobblestone underpinning along the edge of the foundation
                        world.setBlock(m.immutable(), Blocks.COBBLESTONE.defaultBlockState(), 2);
                        continue;
                    }
                    break;
                }
            }
        }

        taper(world, box, baseY, fill);
    }

    /**
     * Level the ground just outside the build out to meet it, so the building does not stand on its own pedestal.
     */
    private static void taper(ServerLevel world, BoundingBox box, int baseY, BlockState fill) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int ground = baseY - 1;

        // Ring r is the outline r blocks outside the box. A column is left alone when its top
        // block is within r of the ground layer, so the allowed difference grows from 1 to 3 going
        // outward.
        for (int ring = 1; ring <= 3; ring++) {
            for (int x = box.minX() - ring; x <= box.maxX() + ring; x++) {
                for (int z = box.minZ() - ring; z <= box.maxZ() + ring; z++) {
                    boolean onRing = x == box.minX() - ring || x == box.maxX() + ring
                            || z == box.minZ() - ring || z == box.maxZ() + ring;
                    if (!onRing) continue;
                    if (!world.hasChunk(x >> 4, z >> 4)) continue;

                    // The heightmap gives the first free y, so subtracting 1 gives the top block
                    // of the column.
                    int surface = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
                    if (Math.abs(surface - ground) <= ring) continue;

                    // Example: on ring 1 with ground 63 and surface 66, the difference of 3 is
                    // more than 1, so natural blocks at 64 to 66 are removed. A lower column gets
                    // only one block of fill, at ground level, so deeper dips remain.
                    if (surface > ground) {
                        for (int y = ground + 1; y <= surface; y++) {
                            m.set(x, y, z);
                            BlockState state = world.getBlockState(m);
                            if (isNatural(state) && world.getBlockEntity(m) == null) {
                                world.setBlock(m.immutable(), Blocks.AIR.defaultBlockState(), 2);
                            }
                        }
                    } else {
                        m.set(x, ground, z);
                        BlockState here = world.getBlockState(m);
                        if (here.isAir() || here.canBeReplaced()) {
                            world.setBlock(m.immutable(), fill, 2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces every jigsaw block in the placed box with the final state it stores. The villager
     * check must come first, because replacing the block removes its block entity.
     */
    private static void convertJigsaws(ServerLevel world, BoundingBox box, VillageRole tenant, BlockPos anchor) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    m.set(x, y, z);
                    if (!world.getBlockState(m).is(Blocks.JIGSAW)) continue;
                    BlockPos pos = m.immutable();
                    boolean spawnsVillager = isVillagerJigsaw(world, pos);
                    world.setBlock(pos, finalState(world, pos), 2);
                    if (spawnsVillager) moveIn(world, pos, tenant, anchor);
                }
            }
        }
    }

    /**
     * Returns the first workstation block found in x, y, z order, or null when the template has
     * none.
     */
    private static BlockPos registerWorkstation(ServerLevel world, BoundingBox box, Block workstation) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    m.set(x, y, z);
                    if (!world.getBlockState(m).is(workstation)) continue;

                    // cleared and set again in its own state so the workstation gets registered
                    BlockPos pos = m.immutable();
                    BlockState state = world.getBlockState(pos);
                    // Both writes use flag 3, which adds neighbour updates to the client sync.
                    world.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                    world.setBlock(pos, state, 3);
                    return pos;
                }
            }
        }
        return null;
    }

    /**
     * A jigsaw marks a villager spawn when the path of its name is "bottom", in any namespace.
     */
    private static boolean isVillagerJigsaw(ServerLevel world, BlockPos pos) {
        return world.getBlockEntity(pos) instanceof JigsawBlockEntity jigsaw
                && jigsaw.getName() != null && "bottom".equals(jigsaw.getName().getPath());
    }

    /**
     * Spawns the villager centred one block above the jigsaw with a random yaw, and makes it
     * persistent so it does not despawn. Nothing is spawned if Compat returns null.
     */
    private static void moveIn(ServerLevel world, BlockPos pos, VillageRole tenant, BlockPos workstation) {
        Villager villager = Compat.createVillager(world);
        if (villager == null) return;

        villager.moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5,
                world.getRandom().nextFloat() * 360f, 0f);
        villager.setPersistenceRequired();
        world.addFreshEntity(villager);
    }

    /**
     * Parses the final-state string that the jigsaw stores. If there is no jigsaw entity or
     * parsing throws, air is used, so the marker block is removed anyway.
     */
    private static net.minecraft.world.level.block.state.BlockState finalState(ServerLevel world, BlockPos pos) {
        BlockEntity be = world.getBlockEntity(pos);
        if (be instanceof JigsawBlockEntity jigsaw) {
            try {
                return Compat.parseBlockState(jigsaw.getFinalState());
            } catch (Exception e) {
                GaldaLix.LOGGER.warn("[GaldaLix] could not read a jigsaw final state", e);
            }
        }
        return Blocks.AIR.defaultBlockState();
    }

    public static int queueSize() {
        return QUEUE.size();
    }

    /**
     * Drops all pending villages, including ones partway through their retries.
     */
    public static void clearQueue() {
        QUEUE.clear();
    }
}
