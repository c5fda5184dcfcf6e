/*
 * Queues loaded chunks that carry structure references or starts, then drains that queue a few
 * chunks per server tick, handling only the village structure starts found in each chunk. For the
 * village whose bounding-box centre lies in the chunk, it claims the village once through
 * SiteStore, places job-site blocks on surface columns near the centre and passes the centre to
 * VillageBuildingPlacer. Separately, on a configured chance, it removes a shuffled sample of
 * allowed building blocks from the chunk's village pieces and records each removed position and
 * old state as a BuildSite task. SiteStore holds the processed-chunk and claimed-village state;
 * the static queue serves every level.
 */
package com.galdalix.v1_21_1_mojmap.build;

import com.galdalix.v1_21_1_mojmap.Config;
import com.galdalix.v1_21_1_mojmap.ModContent;
import com.galdalix.v1_21_1_mojmap.GaldaLix;
import com.galdalix.v1_21_1_mojmap.compat.Compat;
import com.galdalix.v1_21_1_mojmap.worldgen.VillageBuildingPlacer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Gives village chunks unfinished features, remembers them as build sites, and places the dedicated
 * job-site blocks.
 *
 * <p>Processes chunks on a small per-tick budget.
 */
public final class VillageCarver {

    /** Block tags that may be carved out of village buildings. */
    private static final List<TagKey<Block>> ALLOWED_TAGS = List.of(
            BlockTags.PLANKS,
            BlockTags.LOGS,
            BlockTags.STAIRS,
            BlockTags.SLABS,
            BlockTags.FENCES,
            BlockTags.WALLS,
            BlockTags.WOOL);

    /**
     * Single blocks that may be carved in addition to the tag matches; isRemovable checks these
     * only after the tags fail.
     */
    private static final List<Block> ALLOWED_BLOCKS = List.of(
            Blocks.COBBLESTONE,
            Blocks.MOSSY_COBBLESTONE,
            Blocks.STONE_BRICKS,
            Blocks.GLASS,
            Blocks.GLASS_PANE,
            Compat.stainedGlassPane(DyeColor.WHITE));

    /**
     * Caps the work done per tick; any further queued chunks wait for later ticks.
     */
    private static final int MAX_CHUNKS_PER_TICK = 2;
    /**
     * Once the queue holds this many entries, newly loaded chunks are not queued, so they are
     * skipped until they load again.
     */
    private static final int MAX_QUEUE = 1024;

    /**
     * The level is stored next to the position because one queue holds chunks from all levels.
     */
    private record Pending(ServerLevel world, ChunkPos pos) {}

    /**
     * Filled at the tail by onChunkLoad and drained from the head by tick, so chunks are handled
     * in load order.
     */
    private static final Deque<Pending> QUEUE = new ArrayDeque<>();

    private VillageCarver() {}

    /**
     * Only cheap filters run here; whether a structure is actually a village is decided later in
     * process. A chunk with neither references nor starts is never queued.
     */
    public static void onChunkLoad(ServerLevel world, LevelChunk chunk) {
        Config cfg = Config.get();
        if (!cfg.unfinishedVillages && !cfg.generateJobSites) {
            return;
        }
        if (SiteStore.INSTANCE.isChunkProcessed(world, chunk.getPos())) {
            return;
        }
        if (chunk.getAllReferences().isEmpty() && chunk.getAllStarts().isEmpty()) {
            return;
        }
        if (QUEUE.size() >= MAX_QUEUE) {
            return;
        }
        QUEUE.add(new Pending(world, chunk.getPos()));
    }

    /**
     * A chunk that has unloaded since it was queued is dropped, not requeued. The processed check
     * runs again because the same chunk can be queued twice if it loads twice before being
     * drained.
     */
    public static void tick() {
        Config cfg = Config.get();
        for (int i = 0; i < MAX_CHUNKS_PER_TICK && !QUEUE.isEmpty(); i++) {
            Pending pending = QUEUE.poll();
            if (pending == null) {
                return;
            }
            ServerLevel world = pending.world();
            ChunkPos pos = pending.pos();
            if (!world.hasChunk(Compat.chunkX(pos), Compat.chunkZ(pos))) {
                continue;
            }
            if (SiteStore.INSTANCE.isChunkProcessed(world, pos)) {
                continue;
            }
            process(world, pos, cfg);
        }
    }

    private static void process(ServerLevel world, ChunkPos chunkPos, Config cfg) {
        // Keeps structures whose id path begins with "village", in any namespace, so a path like
        // village_desert matches.
        List<StructureStart> starts = world.structureManager().startsForStructure(chunkPos, structure -> {
            ResourceLocation id = Compat.structureId(world, structure);
            return id != null && id.getPath().startsWith("village");
        });
        if (starts.isEmpty()) {
            return;
        }
        // The chunk is marked before either feature runs, so the unfinished-village roll below
        // happens at most once per chunk. Chunks with no village start are not marked and may be
        // queued again on a later load.
        SiteStore.INSTANCE.markChunkProcessed(world, chunkPos);

        RandomSource random = world.getRandom();

        // ---- job sites: one claim per village, however many chunks the village spans ----
        for (StructureStart start : starts) {
            if (!start.isValid() || !cfg.generateJobSites) {
                continue;
            }
            BoundingBox box = start.getBoundingBox();
            // Integer midpoint, truncated toward zero: minX -40 and maxX 9 give -31 / 2 = -15.
            int cx = (box.minX() + box.maxX()) / 2;
            int cz = (box.minZ() + box.maxZ()) / 2;
            // Only the chunk holding the centre continues, so a village spanning many chunks
            // places job sites from one chunk.
            if (cx < chunkPos.getMinBlockX()
                    || cx > chunkPos.getMaxBlockX()
                    || cz < chunkPos.getMinBlockZ()
                    || cz > chunkPos.getMaxBlockZ()) {
                continue;
            }
            // Key built from the box's minimum corner: minX 16 and minZ -32 give 496 + (-253408) =
            // -252912.
            long villageKey = box.minX() * 31L + box.minZ() * 7919L;
            // Job sites and the building request happen only when claimVillage returns true for
            // this key.
            if (SiteStore.INSTANCE.claimVillage(world, villageKey)) {
                placeJobSites(world, chunkPos, cx, cz, cfg, random);
                // queue the village centre for building placement
                int cy = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx, cz);
                VillageBuildingPlacer.enqueue(world, new BlockPos(cx, cy, cz), villageTypeOf(world, start));
            }
        }

        // ---- unfinished villages: scar a subsample of village chunks ----
        if (!cfg.unfinishedVillages) {
            return;
        }
        // nextDouble lies in [0, 1); with a chance of 0.25 the chunk goes on only when the roll is
        // at most 0.25, and a chance of 1 or more always goes on.
        if (random.nextDouble() > cfg.unfinishedChunkChance) {
            return;
        }

        // After the size check trips, the inner break stops the current start's pieces, but each
        // later start still calls collectCandidates, which can add one more position before
        // returning.
        List<BlockPos> candidates = new ArrayList<>();
        for (StructureStart start : starts) {
            for (StructurePiece piece : start.getPieces()) {
                collectCandidates(world, piece.getBoundingBox(), chunkPos, cfg, candidates);
                if (candidates.size() > 256) {
                    break;
                }
            }
        }
        if (candidates.isEmpty()) {
            return;
        }

        // Collections.shuffle needs a java.util.Random, so one is seeded from the level's random
        // source.
        Collections.shuffle(candidates, new Random(random.nextLong()));
        // For example, 12 configured blocks and 5 candidates give a budget of 5.
        int budget = Math.min(cfg.unfinishedBlocksPerChunk, candidates.size());
        List<BuildSite.Task> tasks = new ArrayList<>(budget);
        for (int i = 0; i < budget; i++) {
            BlockPos pos = candidates.get(i);
            BlockState state = world.getBlockState(pos);
            // Overlapping piece boxes can list the same position twice; by its second turn it is
            // air and is skipped here.
            if (!isRemovable(state)) {
                continue;
            }
            // The immutable position and the original state are kept so the block can be rebuilt
            // later.
            tasks.add(new BuildSite.Task(pos.immutable(), state));
            // Flag 2 sends the change to clients without neighbour updates.
            world.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
        }
        if (!tasks.isEmpty()) {
            // The site is keyed on the first removed position.
            SiteStore.INSTANCE.addSite(world, new BuildSite(tasks.get(0).pos(), tasks));
        }
    }

    /** Places job-site blocks around the village centre, within this chunk. */
    private static void placeJobSites(
            ServerLevel world, ChunkPos chunkPos, int centreX, int centreZ, Config cfg, RandomSource random) {
        // At least one of each kind is wanted, even if the config holds zero or a negative count.
        int wanted = Math.max(1, cfg.jobSitesPerVillage);
        // The guaranteed list has five kinds, leaving out the police desk and apothecary table;
        // the other has seven.
        List<Block> kinds = cfg.guaranteedVillageBuildings
                ? List.of(
                        ModContent.TOWN_HALL_DESK,
                        ModContent.BUILDER_WORKBENCH,
                        ModContent.LAMPLIGHTER_POST,
                        ModContent.FEED_TROUGH,
                        ModContent.EXPEDITION_TABLE)
                : List.of(
                        ModContent.TOWN_HALL_DESK,
                        ModContent.POLICE_DESK,
                        ModContent.BUILDER_WORKBENCH,
                        ModContent.LAMPLIGHTER_POST,
                        ModContent.FEED_TROUGH,
                        ModContent.EXPEDITION_TABLE,
                        ModContent.APOTHECARY_TABLE);
        int[] placed = new int[kinds.size()];
        int done = 0;
        // land each block on a distinct column
        Set<Long> usedColumns = new HashSet<>();
        // Up to 9 rings of 24 random angles, 216 tries at most. The target, e.g. 5 kinds × 2 = 10,
        // is checked only between rings; within a ring, leastPlaced returning -1 ends the method.
        for (int radius = 2; radius <= 10 && done < kinds.size() * wanted; radius++) {
            for (int attempt = 0; attempt < 24; attempt++) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                // Radius 3 at angle π/4 gives 3 × 0.707 ≈ 2.12, which rounds to an offset of 2.
                int x = centreX + (int) Math.round(Math.cos(angle) * radius);
                int z = centreZ + (int) Math.round(Math.sin(angle) * radius);
                // Points outside this chunk are skipped, so a centre near a chunk edge can end up
                // with fewer sites.
                if (x < chunkPos.getMinBlockX()
                        || x > chunkPos.getMaxBlockX()
                        || z < chunkPos.getMinBlockZ()
                        || z > chunkPos.getMaxBlockZ()) {
                    continue;
                }
                // Packs x into the high 32 bits and z into the low 32 bits. A column is marked
                // used before it is validated, so a rejected column is never tried again.
                if (!usedColumns.add(((long) x << 32) ^ (z & 0xffffffffL))) {
                    continue;
                }
                BlockPos spot = surfaceSpot(world, x, z);
                if (spot == null) {
                    continue;
                }
                // pick the role with the fewest placements so far
                int index = leastPlaced(placed, wanted);
                if (index < 0) {
                    return;
                }
                Block block = kinds.get(index);
                // flag 3: block update plus client sync
                world.setBlock(spot, block.defaultBlockState(), 3);
                // Reading the block back catches a placement that did not take; its counters stay
                // unchanged and its column stays used.
                if (world.getBlockState(spot).getBlock() != block) {
                    GaldaLix.LOGGER.warn("[GaldaLix] job site at {} REJECTED", spot.toShortString());
                    continue;
                }
                placed[index]++;
                done++;
            }
        }
    }

    /** Index of the role with the fewest sites so far (and still under quota), or -1 if all full. */
    private static int leastPlaced(int[] placed, int wanted) {
        // The strict comparison sends ties to the lowest index: placed [1,0,0] with wanted 2
        // returns 1.
        int best = -1;
        for (int i = 0; i < placed.length; i++) {
            if (placed[i] >= wanted) {
                continue;
            }
            if (best < 0 || placed[i] < placed[best]) {
                best = i;
            }
        }
        return best;
    }

    /** The free spot on top of the column's surface, or null if it cannot hold a job site. */
    private static BlockPos surfaceSpot(ServerLevel world, int x, int z) {
        // The heightmap gives the first y above the motion-blocking surface, ignoring leaves.
        int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos pos = new BlockPos(x, y, z);
        if (!world.getBlockState(pos).canBeReplaced()) {
            return null;
        }
        BlockPos below = pos.below();
        BlockState floor = world.getBlockState(below);
        // The floor must be a solid conducting block with no block entity, so containers and
        // similar blocks cannot carry a site.
        if (!floor.isRedstoneConductor(world, below) || world.getBlockEntity(below) != null) {
            return null;
        }
        if (floor.is(BlockTags.BEDS) || floor.is(BlockTags.CROPS) || floor.getBlock() == Blocks.FARMLAND
                || floor.getBlock() == Blocks.BELL) {
            return null;
        }
        // The block above must also be replaceable, giving two blocks of clearance.
        if (!world.getBlockState(pos.above()).canBeReplaced()) {
            return null;
        }
        return pos;
    }

    /**
     * Clips the piece box to this chunk's columns and scans upward from box.minY + protection + 1,
     * e.g. minY 64 and protection 1 start at 66. Blocks with block entities are left out, and the
     * scan returns once more than 256 positions are listed.
     */
    private static void collectCandidates(
            ServerLevel world, BoundingBox box, ChunkPos chunkPos, Config cfg, List<BlockPos> out) {
        int minX = Math.max(box.minX(), chunkPos.getMinBlockX());
        int maxX = Math.min(box.maxX(), chunkPos.getMaxBlockX());
        int minZ = Math.max(box.minZ(), chunkPos.getMinBlockZ());
        int maxZ = Math.min(box.maxZ(), chunkPos.getMaxBlockZ());
        if (minX > maxX || minZ > maxZ) {
            return;
        }
        int minY = box.minY() + cfg.unfinishedFloorProtection + 1;
        int maxY = box.maxY();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    cursor.set(x, y, z);
                    BlockState state = world.getBlockState(cursor);
                    if (isRemovable(state) && world.getBlockEntity(cursor) == null) {
                        out.add(cursor.immutable());
                        if (out.size() > 256) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * The deny checks run first, so a block matching both a denied and an allowed tag is kept.
     * After that the allowed tags decide, then the single-block list.
     */
    private static boolean isRemovable(BlockState state) {
        if (state.isAir()) {
            return false;
        }
        if (state.is(BlockTags.BEDS)
                || state.is(BlockTags.DOORS)
                || state.is(BlockTags.CROPS)
                || state.is(RepairFilter.SAPLINGS)
                || state.getBlock() == Blocks.BELL
                || state.getBlock() == Blocks.COMPOSTER
                || isJobSite(state)) {
            return false;
        }
        for (TagKey<Block> tag : ALLOWED_TAGS) {
            if (state.is(tag)) {
                return true;
            }
        }
        return ALLOWED_BLOCKS.contains(state.getBlock());
    }

    /** The village structure's id path, or "plains" if the structure has no id. */
    private static String villageTypeOf(ServerLevel world, StructureStart start) {
        // Village starts are filtered by a "village" path prefix, so the result normally carries
        // that prefix; the "plains" fallback does not.
        ResourceLocation id = Compat.structureId(world, start.getStructure());
        return id == null ? "plains" : id.getPath();
    }

    // ---- job-site blocks ----

    /** True for any block in this mod's job-site family. */
    public static boolean isJobSite(BlockState state) {
        // Shop counters count here too, though placeJobSites never places them, so carving leaves
        // them alone.
        return poiKeyFor(state.getBlock()) != null;
    }

    /** The POI a job-site block registers, or null if the block is not a job site. */
    public static ResourceKey<PoiType> poiKeyFor(Block block) {
        if (block == ModContent.POLICE_DESK) {
            return ModContent.POLICE_POI_KEY;
        }
        if (block == ModContent.BUILDER_WORKBENCH) {
            return ModContent.BUILDER_POI_KEY;
        }
        if (block == ModContent.LAMPLIGHTER_POST) {
            return ModContent.SCOUT_POI_KEY;
        }
        if (block == ModContent.FEED_TROUGH) {
            return ModContent.BREEDER_POI_KEY;
        }
        if (block == ModContent.EXPEDITION_TABLE) {
            return ModContent.EXPLORER_POI_KEY;
        }
        if (block == ModContent.TOWN_HALL_DESK) {
            return ModContent.MAYOR_POI_KEY;
        }
        if (block == ModContent.APOTHECARY_TABLE) {
            return ModContent.DOCTOR_POI_KEY;
        }
        if (block == ModContent.SHOP_COUNTER) {
            return ModContent.SHOPKEEPER_POI_KEY;
        }
        return null;
    }

    /**
     * Pending entries not yet drained by tick.
     */
    public static int queueSize() {
        return QUEUE.size();
    }

    /**
     * Dropped chunks are not marked processed, so a chunk is handled again only if it loads again
     * later.
     */
    public static void clearQueue() {
        QUEUE.clear();
    }
}
