package com.galdalix.v1_21_8_mojmap.worldgen;

import com.galdalix.v1_21_8_mojmap.Config;
import com.galdalix.v1_21_8_mojmap.GaldaLix;
import com.galdalix.v1_21_8_mojmap.build.VillageCarver;
import com.galdalix.v1_21_8_mojmap.compat.Compat;
import com.galdalix.v1_21_8_mojmap.role.RoleStatus;
import com.galdalix.v1_21_8_mojmap.role.VillageRole;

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
 * Guarantees every village ships with all four buildings.
 *
 * <p>Once a village has finished generating we look for each building's
 * workstation; if any is missing we pick a flat, clear spot next to the
 * village, clear it, paste the building in, and register its workstation so the
 * villagers find it.
 */
public final class VillageBuildingPlacer {

    /**
     * How many times a village that can't find a flat spot gets re-tried before
     * we give up and leave it bare.
     */
    private static final int MAX_ATTEMPTS = 2400;
    /**
     * At most 256 villages wait at once; enqueue silently drops any village that arrives while the
     * queue is full.
     */
    private static final int MAX_QUEUE = 256;
    /**
     * Sets the nearest sampling distance in findSite: FOOTPRINT - 1 = 10 blocks from the village
     * centre.
     */
    private static final int FOOTPRINT = 11;
    /**
     * Largest allowed gap between the highest and lowest column of a footprint: heights 64..70
     * pass, 64..71 are rejected.
     */
    private static final int MAX_SLOPE = 6;

    /**
     * Village buildings we guarantee, with the role that works in each one.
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
     * attempts counts how many times this village went back into the queue; center is stored
     * immutable.
     */
    private record Pending(ServerLevel world, BlockPos center, String villageType, int attempts) {}

    private static final Deque<Pending> QUEUE = new ArrayDeque<>();

    private VillageBuildingPlacer() {}

    public static void enqueue(ServerLevel world, BlockPos center, String villageType) {
        if (!Config.get().guaranteedVillageBuildings || QUEUE.size() >= MAX_QUEUE) return;
        QUEUE.add(new Pending(world, center.immutable(), villageType, 0));
    }

    public static void tick() {
        if (QUEUE.isEmpty()) return;
        // Only one village is handled per tick call; unfinished ones go to the back so others get
        // a turn.
        Pending pending = QUEUE.poll();
        if (pending == null) return;
        ServerLevel world = pending.world();
        BlockPos center = pending.center();
        // Wait until the chunk at the village centre is loaded.
        if (!world.hasChunk(center.getX() >> 4, center.getZ() >> 4)) {
            // Waiting for the chunk uses up an attempt just like failing to find ground.
            requeue(pending);
            return;
        }
        boolean done = true;
        for (Kind kind : Kind.values()) {
            // Non-short-circuit &= so every kind is tried on each pass even after one fails; kinds
            // already present return true via hasWorkstation and are not placed twice.
            done &= ensure(world, center, pending.villageType(), kind);
        }
        if (!done) requeue(pending);
    }

    private static void requeue(Pending pending) {
        // The first pass has attempts 0, so a village gets at most MAX_ATTEMPTS passes (attempts
        // 0..2399) before it is dropped.
        if (pending.attempts() + 1 >= MAX_ATTEMPTS) {
            GaldaLix.LOGGER.warn("[GaldaLix] gave up placing village buildings near {}: no flat ground",
                    pending.center().toShortString());
            return;
        }
        QUEUE.add(new Pending(pending.world(), pending.center(), pending.villageType(), pending.attempts() + 1));
    }

    /**
     * Returns true when the building is either already there or has just been
     * placed — i.e. there's nothing left to do for this kind. Returns false only
     * while we're still looking for somewhere to put it.
     */
    private static boolean ensure(ServerLevel world, BlockPos center, String villageType, Kind kind) {
        Config cfg = Config.get();
        Block marker = RoleStatus.workstation(kind.tenant);
        if (hasWorkstation(world, center, marker, cfg)) return true;

        ResourceLocation id = templateId(villageType, kind);
        Optional<StructureTemplate> template = world.getStructureManager().get(id);
        if (template.isEmpty()) {
            GaldaLix.LOGGER.error("[GaldaLix] structure {} is missing from the mod jar", id);
            // Returning true keeps a missing template from holding the village in the queue until
            // it runs out of attempts.
            return true;
        }

        // A new random rotation is drawn every pass, so the footprint's X and Z spans can swap
        // between passes.
        Rotation rotation = Rotation.values()[world.getRandom().nextInt(Rotation.values().length)];
        StructurePlaceSettings data = new StructurePlaceSettings()
                .setRotation(rotation)
                .setMirror(Mirror.NONE)
                // Keep whatever entities a template ships with; we'll move our own villagers in below.
                .setIgnoreEntities(false);

        // findSite levels the ground before returning, so terrain is already changed when
        // placeInWorld runs.
        BlockPos origin = findSite(world, center, cfg, template.get(), data);
        if (origin == null) return false;

        // Flag 2 is Block.UPDATE_CLIENTS. A failed paste returns false and the village is retried,
        // even though the pad was already levelled.
        if (!template.get().placeInWorld(world, origin, origin, data, world.getRandom(), 2)) return false;

        // Recomputed with the same settings and origin so the box matches the blocks that were
        // actually pasted.
        BoundingBox placedBox = template.get().getBoundingBox(data, origin);
        // Must run before convertJigsaws, which is passed this position; it is null when the
        // template holds no such block.
        BlockPos workstation = registerWorkstation(world, placedBox, marker);
        convertJigsaws(world, placedBox, kind.tenant, workstation);
        GaldaLix.LOGGER.info("[GaldaLix] placed {} at {} (village {})",
                id.getPath(), origin.toShortString(), center.toShortString());
        return true;
    }

    private static ResourceLocation templateId(String villageType, Kind kind) {
        // Substring match: for example "snowy" picks police_station_spruce, and any type
        // containing neither word uses the unsuffixed template.
        boolean spruce = villageType.contains("taiga") || villageType.contains("snowy");
        return GaldaLix.id(kind.template + (spruce ? "_spruce" : ""));
    }

    private static boolean hasWorkstation(ServerLevel world, BlockPos center, Block block, Config cfg) {
        ResourceKey<PoiType> key = VillageCarver.poiKeyFor(block);
        // With no POI type for the block, the building always counts as missing and is placed
        // again on every pass that reaches this kind.
        if (key == null) return false;
        return world.getPoiManager()
                .findClosest(entry -> entry.is(key), center, (int) cfg.villageRadius, PoiManager.Occupancy.ANY)
                .isPresent();
    }

    /**
     * Samples a few candidate footprints near the village and keeps the best
     * one. Prefers spots that are roughly flat, clear of water and block
     * entities, close to a path and close to the village centre.
     */
    private static BlockPos findSite(ServerLevel world, BlockPos center, Config cfg,
                                     StructureTemplate template, StructurePlaceSettings data) {
        RandomSource random = world.getRandom();
        int min = FOOTPRINT - 1;
        // The upper bound is never below 18. With villageBuildingRadius 30, samples fall 10 to 30
        // blocks from the centre.
        int max = Math.max(min + 8, (int) cfg.villageBuildingRadius);

        BlockPos best = null;
        BoundingBox bestBox = null;
        int bestScore = Integer.MIN_VALUE;
        // Ten samples per pass; a pass with no acceptable sample returns null and the village is
        // requeued.
        for (int attempt = 0; attempt < 10; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double dist = min + random.nextDouble() * (max - min);
            int x = center.getX() + (int) Math.round(Math.cos(angle) * dist);
            int z = center.getZ() + (int) Math.round(Math.sin(angle) * dist);
            int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);

            // The probe only fixes the footprint columns and vertical span; evaluate chooses the
            // real base height.
            BoundingBox probe = template.getBoundingBox(data, new BlockPos(x, y, z));
            Integer baseY = evaluate(world, probe, center);
            if (baseY == null) continue;

            BlockPos candidate = new BlockPos(x, baseY, z);
            BoundingBox placed = template.getBoundingBox(data, candidate);
            int score = score(world, placed, center, baseY);
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
                bestBox = placed;
            }
        }
        // Even the best sample is refused below villageBuildingMinScore, which sends the village
        // back into the queue.
        if (best == null || bestScore < cfg.villageBuildingMinScore) return null;
        // Only the winning site is levelled; rejected samples leave the terrain untouched.
        level(world, bestBox, best.getY());
        return best;
    }

    private static int score(ServerLevel world, BoundingBox box, BlockPos center, int baseY) {
        int score = 0;

        // Reward being tied onto the village road instead of sitting off in a field.
        int steps = nearestPathDistance(world, box, baseY);
        // A path within 3 blocks gives +60; no path found (999) gives -25.
        if (steps <= 3) score += 60;
        else if (steps <= 6) score += 35;
        else if (steps <= 10) score += 12;
        else score -= 25;

        // Keep every building close to the village centre.
        double distSqr = box.getCenter().distSqr(center);
        // 20 blocks from the centre costs 40 points.
        score -= 2 * (int) Math.sqrt(distSqr);

        // Avoid pasting a building into the side of a hill; every column of the footprint counts.
        score -= earthworks(world, box, baseY) / 4;
        return score;
    }

    private static int earthworks(ServerLevel world, BoundingBox box, int baseY) {
        int total = 0;
        for (int x = box.minX(); x <= box.maxX(); x += 1) {
            for (int z = box.minZ(); z <= box.maxZ(); z += 1) {
                total += Math.abs(world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - baseY);
            }
        }
        return total;
    }

    /** Distance, in blocks outside the footprint, to the nearest dirt path; 999 if none is close. */
    private static int nearestPathDistance(ServerLevel world, BoundingBox box, int baseY) {
        int best = Integer.MAX_VALUE;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Half the larger span, for example 5 for a span of 11, is taken off so the distance is
        // measured from the footprint edge: a path 8 blocks from the centre counts as 3.
        int halfDiagonal = Math.max(box.getXSpan(), box.getZSpan()) / 2;
        // A 13x13 grid in steps of 2, so paths lying only on odd offsets are not seen.
        for (int x = -12; x <= 12; x += 2) {
            for (int z = -12; z <= 12; z += 2) {
                int px = box.getCenter().getX() + x;
                int pz = box.getCenter().getZ() + z;
                if (!world.hasChunk(px >> 4, pz >> 4)) continue;
                for (int y = -2; y <= 2; y += 1) {
                    // The surface block sits one below the heightmap value, so the scan covers the
                    // ground layer from two below to two above the base.
                    cursor.set(px, baseY + y - 1, pz);
                    if (world.getBlockState(cursor).is(Blocks.DIRT_PATH)) {
                        best = Math.min(best, Math.max(0, Math.max(Math.abs(x), Math.abs(z)) - halfDiagonal));
                    }
                }
            }
        }
        // 999 falls into the lowest scoring bracket.
        return best == Integer.MAX_VALUE ? 999 : best;
    }

    /** Returns the ground level if the footprint is acceptable, otherwise null. */
    private static Integer evaluate(ServerLevel world, BoundingBox box, BlockPos center) {
        int width = box.maxX() - box.minX() + 1;
        int length = box.maxZ() - box.minZ() + 1;
        int[] heights = new int[width * length];
        int index = 0;
        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;

        for (int x = box.minX(); x <= box.maxX(); x += 1) {
            for (int z = box.minZ(); z <= box.maxZ(); z += 1) {
                // A single unloaded column rejects the whole footprint.
                if (!world.hasChunk(x >> 4, z >> 4)) return null;
                int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                heights[index++] = y;
                lowest = Math.min(lowest, y);
                highest = Math.max(highest, y);
            }
        }
        if (highest - lowest > MAX_SLOPE) return null;

        Arrays.sort(heights);
        // Median height; with an even count the upper of the two middle values.
        int baseY = heights[heights.length / 2];
        // Don't clear land far above or below the village centre — that would mean cutting into a
        // hill or floating a pavilion over a valley.
        if (Math.abs(baseY - center.getY()) > 10) return null;

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        int verticalSpan = box.maxY() - box.minY() + 1;
        for (int x = box.minX(); x <= box.maxX(); x += 1) {
            for (int z = box.minZ(); z <= box.maxZ(); z += 1) {
                // Scans from one layer under the base up to the top of the building's span.
                for (int y = baseY - 1; y < baseY + verticalSpan; y += 1) {
                    cursor.set(x, y, z);
                    // Never paste over block entities or fluids.
                    if (world.getBlockEntity(cursor) != null || !world.getFluidState(cursor).isEmpty()) return null;
                    // Everything from the base up has to be natural or replaceable; the layer
                    // below only has to be free of block entities and fluids.
                    if (y >= baseY && !isNatural(world.getBlockState(cursor))) return null;
                }
            }
        }
        return baseY;
    }

    private static boolean isNatural(BlockState state) {
        return state.isAir() || state.canBeReplaced()
                || state.is(BlockTags.DIRT)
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
     * Clears the footprint from the base up and fills up to six blocks below
     * it, with cobblestone along the edges, so the house stands on level
     * ground instead of floating over the slope.
     */
    private static void level(ServerLevel world, BoundingBox box, int baseY) {
        BlockPos sample = new BlockPos(box.getCenter().getX(), baseY - 1, box.getCenter().getZ());
        BlockState fill = world.getBlockState(sample);
        // Anything that is not a full solid block under the centre is replaced by dirt as the
        // fill.
        if (fill.isAir() || !fill.isRedstoneConductor(world, sample)) {
            fill = Blocks.DIRT.defaultBlockState();
        }

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int verticalSpan = box.maxY() - box.minY() + 1;
        for (int x = box.minX(); x <= box.maxX(); x += 1) {
            for (int z = box.minZ(); z <= box.maxZ(); z += 1) {
                // Clear everything from the base up to the building's height.
                for (int y = baseY; y < baseY + verticalSpan; y += 1) {
                    cursor.set(x, y, z);
                    if (!world.getBlockState(cursor).isAir()) {
                        // UPDATE_CLIENTS only, so neighbouring blocks get no update while the pad
                        // is cleared.
                        world.setBlock(cursor.immutable(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                }
                boolean wall = x == box.minX() || x == box.maxX() || z == box.minZ() || z == box.maxZ();
                // At most six layers below the base; the middle column stops at the first solid
                // block.
                for (int y = baseY - 1; y >= baseY - 6; y -= 1) {
                    cursor.set(x, y, z);
                    BlockState existing = world.getBlockState(cursor);
                    if (existing.isRedstoneConductor(world, cursor)) {
                        // Solid ground: the middle stops here, the edge gets cobblestone in its top
                        // two layers.
                        if (wall && y >= baseY - 2) {
                            world.setBlock(cursor.immutable(), Blocks.COBBLESTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                        } else {
                            break;
                        }
                    } else {
                        // Every non-solid block, fluids and plants included, is overwritten:
                        // cobblestone at the edge, fill inside.
                        world.setBlock(cursor.immutable(), wall ? Blocks.COBBLESTONE.defaultBlockState() : fill, Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
        taper(world, box, baseY, fill);
    }

    /**
     * Blends the artificial pad back into the ground in three rings around the
     * footprint. Where the terrain differs from the pad by more than the ring's
     * distance, natural blocks above it are cleared and replaceable gaps at
     * ground level are filled.
     */
    private static void taper(ServerLevel world, BoundingBox box, int baseY, BlockState fill) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Top layer of the pad, one below the building's base.
        int groundY = baseY - 1;
        for (int distance = 1; distance <= 3; distance += 1) {
            for (int x = box.minX() - distance; x <= box.maxX() + distance; x += 1) {
                for (int z = box.minZ() - distance; z <= box.maxZ() + distance; z += 1) {
                    boolean edge = x == box.minX() - distance || x == box.maxX() + distance
                            || z == box.minZ() - distance || z == box.maxZ() + distance;
                    if (!edge || !world.hasChunk(x >> 4, z >> 4)) continue;
                    // Top solid block of this column.
                    int natural = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
                    // Tolerance grows with the ring: one block of difference is left alone in ring
                    // 1, three in ring 3.
                    if (Math.abs(natural - groundY) <= distance) continue;
                    if (natural > groundY) {
                        for (int y = groundY + 1; y <= natural; y += 1) {
                            cursor.set(x, y, z);
                            if (isNatural(world.getBlockState(cursor)) && world.getBlockEntity(cursor) == null) {
                                world.setBlock(cursor.immutable(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                            }
                        }
                    } else {
                        // Only the single block level with the pad is filled, not the whole column
                        // below it.
                        cursor.set(x, groundY, z);
                        BlockState state = world.getBlockState(cursor);
                        if (state.isAir() || state.canBeReplaced()) {
                            world.setBlock(cursor.immutable(), fill, Block.UPDATE_CLIENTS);
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces every jigsaw in the pasted building with its final-state block and moves a
     * villager in where a "bottom" connector marks the tenant spot.
     */
    private static void convertJigsaws(ServerLevel world, BoundingBox box, VillageRole tenant,
                                       BlockPos workstation) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = box.minX(); x <= box.maxX(); x += 1) {
            for (int y = box.minY(); y <= box.maxY(); y += 1) {
                for (int z = box.minZ(); z <= box.maxZ(); z += 1) {
                    cursor.set(x, y, z);
                    if (!world.getBlockState(cursor).is(Blocks.JIGSAW)) continue;
                    BlockPos pos = cursor.immutable();
                    // The jigsaw name has to be read before setBlock replaces the block and its
                    // block entity.
                    boolean isTenantSpot = isVillagerJigsaw(world, pos);
                    world.setBlock(pos, finalState(world, pos), Block.UPDATE_CLIENTS);
                    if (isTenantSpot) moveIn(world, pos, tenant, workstation);
                }
            }
        }
    }

    /**
     * Re-places the pasted building's workstation block with full updates and returns its
     * position, or null if the building has none.
     */
    private static BlockPos registerWorkstation(ServerLevel world, BoundingBox box, Block workstation) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = box.minX(); x <= box.maxX(); x += 1) {
            for (int y = box.minY(); y <= box.maxY(); y += 1) {
                for (int z = box.minZ(); z <= box.maxZ(); z += 1) {
                    cursor.set(x, y, z);
                    if (!world.getBlockState(cursor).is(workstation)) continue;
                    BlockPos pos = cursor.immutable();
                    // Going through air makes the second call a real state change; setting the
                    // same state again would not count as a change.
                    BlockState placedState = world.getBlockState(pos);
                    world.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    world.setBlock(pos, placedState, Block.UPDATE_ALL);
                    // Only the first match is re-placed, scanning X, then Y, then Z.
                    return pos;
                }
            }
        }
        return null;
    }

    private static boolean isVillagerJigsaw(ServerLevel world, BlockPos pos) {
        return world.getBlockEntity(pos) instanceof JigsawBlockEntity jigsaw
                && jigsaw.getName() != null
                && "bottom".equals(jigsaw.getName().getPath());
    }

    // Spawns a persistent villager standing on top of the tenant spot, facing a random way.
    private static void moveIn(ServerLevel world, BlockPos pos, VillageRole tenant,
                               BlockPos workstation) {
        Villager villager = Compat.createVillager(world);
        if (villager == null) return;
        // Centre of the block, standing one block above the former jigsaw.
        villager.snapTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5,
                world.getRandom().nextFloat() * 360.0f, 0.0f);
        // Marked persistent so the villager is not despawned.
        villager.setPersistenceRequired();
        world.addFreshEntity(villager);
    }

    /** Reads the block a jigsaw is configured to become once a building is placed. */
    private static BlockState finalState(ServerLevel world, BlockPos pos) {
        BlockEntity entity = world.getBlockEntity(pos);
        if (entity instanceof JigsawBlockEntity jigsaw) {
            try {
                // If the final state cannot be parsed, the jigsaw turns into air.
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

    public static void clearQueue() {
        QUEUE.clear();
    }
}
