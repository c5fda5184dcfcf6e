/*
 * Queues loaded chunks that hold structure starts or references, then drains that queue two chunks
 * per tick. For each chunk with village starts, it marks the chunk processed in SiteStore, and
 * from the chunk holding a village's box centre it plants job-site blocks and queues a village
 * building, once per village claimed in SiteStore. When enabled and the random roll allows, it
 * then removes a shuffled budget of building blocks above the protected floor layers and records
 * them as tasks of one BuildSite. The static queue is shared by all levels and capped, so loads
 * beyond the cap are dropped.
 */
package com.galdalix.v1_21_11_mojmap.build;

import com.galdalix.v1_21_11_mojmap.Config;
import com.galdalix.v1_21_11_mojmap.ModContent;
import com.galdalix.v1_21_11_mojmap.GaldaLix;
import com.galdalix.v1_21_11_mojmap.compat.Compat;
import com.galdalix.v1_21_11_mojmap.worldgen.VillageBuildingPlacer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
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
 * Turns loaded village chunks into unfinished build sites and plants the job
 * site blocks a villager needs to take a profession.
 *
 * Chunk loads are queued and drained a few chunks per tick.
 */
public final class VillageCarver {

    private VillageCarver() {}

    /**
     * Only blocks matching these are ever removed, so the ground, air and the
     * rest of a structure stay untouched.
     */
    private static final List<TagKey<Block>> ALLOWED_TAGS = List.of(
            BlockTags.PLANKS,
            BlockTags.LOGS,
            BlockTags.STAIRS,
            BlockTags.SLABS,
            BlockTags.FENCES,
            BlockTags.WALLS,
            BlockTags.WOOL);

    /**
     * Single blocks allowed besides ALLOWED_TAGS; isRemovable checks the tags first and this list
     * last.
     */
    private static final List<Block> ALLOWED_BLOCKS = List.of(
            Blocks.COBBLESTONE,
            Blocks.MOSSY_COBBLESTONE,
            Blocks.STONE_BRICKS,
            Blocks.GLASS,
            Blocks.GLASS_PANE,
            Compat.stainedGlassPane(DyeColor.WHITE));

    /**
     * Each entry keeps its level because the one static queue serves every level.
     */
    private record Pending(ServerLevel world, ChunkPos pos) {}

    private static final Deque<Pending> QUEUE = new ArrayDeque<>();
    /**
     * Limits work per server tick; chunks dropped or skipped by tick still count toward this
     * limit.
     */
    private static final int MAX_CHUNKS_PER_TICK = 2;
    /**
     * Once this many chunks wait, new loads are ignored without being marked processed, so a later
     * load of the same chunk can queue it again.
     */
    private static final int MAX_QUEUE = 1024;

    /**
     * Filters cheaply before queueing: both features off, an already processed chunk, or a chunk
     * with no structure start or reference is never queued. A chunk loaded twice before processing
     * is queued twice; tick skips the second copy only if the first one got marked.
     */
    public static void onChunkLoad(ServerLevel world, LevelChunk chunk) {
        Config cfg = Config.get();
        if (!cfg.unfinishedVillages && !cfg.generateJobSites) return;
        if (SiteStore.INSTANCE.isChunkProcessed(world, chunk.getPos())) return;
        if (chunk.getAllReferences().isEmpty() && chunk.getAllStarts().isEmpty()) {
            return;
        }
        if (QUEUE.size() >= MAX_QUEUE) return;
        QUEUE.add(new Pending(world, chunk.getPos()));
    }

    public static void tick() {
        Config cfg = Config.get();
        for (int i = 0; i < MAX_CHUNKS_PER_TICK && !QUEUE.isEmpty(); i++) {
            Pending pending = QUEUE.poll();
            // Guards against poll returning null even though the loop already checks isEmpty.
            if (pending == null) break;
            ServerLevel world = pending.world();
            ChunkPos pos = pending.pos();
            // A chunk unloaded since queueing is dropped, not re-queued.
            if (!world.hasChunk(Compat.chunkX(pos), Compat.chunkZ(pos))) continue;
            if (SiteStore.INSTANCE.isChunkProcessed(world, pos)) continue;
            process(world, pos, cfg);
        }
    }

    private static void process(ServerLevel world, ChunkPos chunkPos, Config cfg) {
        // Keeps only structures whose id path starts with "village", such as "village_plains".
        List<StructureStart> starts = world.structureManager()
                .startsForStructure(chunkPos, s -> {
                    Identifier id = Compat.structureId(world, s);
                    return id != null && id.getPath().startsWith("village");
                });
        // Chunks without village starts are not marked, so a later load queues and checks them
        // again.
        if (starts.isEmpty()) return;

        // Mark processed even when carving is disabled.
        SiteStore.INSTANCE.markChunkProcessed(world, chunkPos);
        RandomSource random = world.getRandom();

        for (StructureStart start : starts) {
            if (!start.isValid() || !cfg.generateJobSites) continue;
            BoundingBox box = start.getBoundingBox();
            // Place a village's job sites once, from the chunk holding its
            // centre, so overlapping chunks do not each plant a full set.
            int cx = (box.minX() + box.maxX()) / 2;
            int cz = (box.minZ() + box.maxZ()) / 2;
            // Only the chunk containing the centre proceeds; for minX 100 and maxX 131 the centre
            // X is 115, handled by the chunk spanning 112 to 127.
            if (cx < chunkPos.getMinBlockX() || cx > chunkPos.getMaxBlockX()
                    || cz < chunkPos.getMinBlockZ() || cz > chunkPos.getMaxBlockZ()) {
                continue;
            }
            // Key from the box's minimum corner, e.g. minX 10, minZ 2 gives 310 + 15838 = 16148;
            // the village is handled only when SiteStore accepts this claim.
            long villageKey = (box.minX() * 31L) + (box.minZ() * 7919L);
            if (!SiteStore.INSTANCE.claimVillage(world, villageKey)) continue;
            placeJobSites(world, chunkPos, cx, cz, cfg, random);
            // Queue a village building at the surface of the village centre.
            int cy = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx, cz);
            VillageBuildingPlacer.enqueue(world, new BlockPos(cx, cy, cz), villageTypeOf(world, start));
        }

        if (!cfg.unfinishedVillages) return;
        // nextDouble lies in [0, 1), so a chance of 0.3 lets roughly 30% of chunks through and 1.0
        // lets all through.
        if (random.nextDouble() > cfg.unfinishedChunkChance) return;

        List<BlockPos> candidates = new ArrayList<>();
        for (StructureStart start : starts) {
            for (StructurePiece piece : start.getPieces()) {
                collectCandidates(world, piece.getBoundingBox(), chunkPos,
                        cfg, candidates);
                // This break only leaves the piece loop of one start, and collectCandidates
                // returns after the size passes 256, so the cap is loose and only bounds the scan.
                if (candidates.size() > 256) break;
            }
        }
        if (candidates.isEmpty()) return;

        // Shuffles with a java.util.Random seeded from the level's random, so which blocks go is
        // random.
        Collections.shuffle(candidates, new Random(random.nextLong()));
        // E.g. 40 blocks per chunk with 12 candidates gives a budget of 12.
        int budget = Math.min(cfg.unfinishedBlocksPerChunk, candidates.size());

        List<BuildSite.Task> tasks = new ArrayList<>(budget);
        for (int i = 0; i < budget; i++) {
            BlockPos pos = candidates.get(i);
            BlockState state = world.getBlockState(pos);
            // Overlapping pieces can list one position twice; the second time it is already air
            // and is skipped, so a chunk can get fewer tasks than the budget.
            if (!isRemovable(state)) continue;
            // Keeps the original state alongside the position of the removed block.
            tasks.add(new BuildSite.Task(pos.immutable(), state));
            // Flag 2 = send to clients, no neighbour updates.
            world.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
        }
        if (!tasks.isEmpty()) {
            // One build site per chunk.
            SiteStore.INSTANCE.addSite(world, new BuildSite(tasks.get(0).pos(), tasks));
        }
    }

    /**
     * Spreads up to {@code jobSitesPerVillage} of each profession's job site
     * around the village centre, within this chunk.
     */
    private static void placeJobSites(ServerLevel world, ChunkPos chunkPos,
                                      int centreX, int centreZ, Config cfg, RandomSource random) {
        // Values of zero or less still ask for one of each kind.
        int wanted = Math.max(1, cfg.jobSitesPerVillage);
        // The guaranteed set leaves out the police desk and apothecary table.
        List<Block> kinds = cfg.guaranteedVillageBuildings
                ? List.of(ModContent.TOWN_HALL_DESK, ModContent.BUILDER_WORKBENCH,
                        ModContent.LAMPLIGHTER_POST, ModContent.FEED_TROUGH,
                        ModContent.EXPEDITION_TABLE)
                : List.of(ModContent.TOWN_HALL_DESK, ModContent.POLICE_DESK,
                        ModContent.BUILDER_WORKBENCH, ModContent.LAMPLIGHTER_POST,
                        ModContent.FEED_TROUGH, ModContent.EXPEDITION_TABLE,
                        ModContent.APOTHECARY_TABLE);
        // Placement counts parallel to kinds, by index.
        int[] placed = new int[kinds.size()];
        int done = 0;
        // Column key packs x into the high 32 bits and z into the low; masking z stops its sign
        // bits from overwriting x when z is negative.
        Set<Long> usedColumns = new HashSet<>();

        // Tries rings from radius 2 to 10 with 24 random angles each, at most 216 spots, and stops
        // once every kind reaches wanted. Radius 5 at angle π/2 gives offset (0, 5).
        for (int radius = 2; radius <= 10 && done < kinds.size() * wanted; radius++) {
            for (int attempt = 0; attempt < 24; attempt++) {
                double angle = random.nextDouble() * Math.PI * 2D;
                int x = centreX + (int) Math.round(Math.cos(angle) * radius);
                int z = centreZ + (int) Math.round(Math.sin(angle) * radius);
                // Spots outside this chunk are skipped, so a centre near the chunk edge yields
                // fewer sites.
                if (x < chunkPos.getMinBlockX() || x > chunkPos.getMaxBlockX()
                        || z < chunkPos.getMinBlockZ() || z > chunkPos.getMaxBlockZ()) continue;
                if (!usedColumns.add(((long) x << 32) ^ (z & 0xFFFFFFFFL))) continue;

                BlockPos spot = surfaceSpot(world, x, z);
                if (spot == null) continue;

                // Picks the kind with the fewest placements still below wanted, so kinds fill
                // evenly; -1 means all are done mid-ring.
                int index = leastPlaced(placed, wanted);
                if (index < 0) return;
                Block block = kinds.get(index);
                world.setBlock(spot, block.defaultBlockState(), Block.UPDATE_ALL);
                // Confirm the block is actually there; only count placements
                // that really succeeded.
                if (world.getBlockState(spot).getBlock() != block) {
                    GaldaLix.LOGGER.warn("[GaldaLix] job site at {} REJECTED",
                            spot.toShortString());
                    continue;
                }
                placed[index]++;
                done++;
            }
        }
    }

    /**
     * Returns the lowest index with the smallest count below wanted, or -1 when none remains; for
     * placed {1, 0, 1} and wanted 2 it returns 1.
     */
    private static int leastPlaced(int[] placed, int wanted) {
        int best = -1;
        for (int i = 0; i < placed.length; i++) {
            if (placed[i] >= wanted) continue;
            if (best < 0 || placed[i] < placed[best]) best = i;
        }
        return best;
    }

    /**
     * The free spot just above the surface at (x, z), on solid ground without a
     * block entity and with free space above, or null.
     */
    private static BlockPos surfaceSpot(ServerLevel world, int x, int z) {
        // The heightmap gives the first y above the highest motion-blocking non-leaf block, so pos
        // is the column's lowest open cell on top.
        int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos pos = new BlockPos(x, y, z);
        if (!world.getBlockState(pos).canBeReplaced()) return null;
        BlockPos below = pos.below();
        BlockState floor = world.getBlockState(below);
        // The floor must conduct redstone and hold no block entity, which rules out chests and
        // similar blocks.
        if (!floor.isRedstoneConductor(world, below) || world.getBlockEntity(below) != null) return null;
        if (floor.is(BlockTags.BEDS) || floor.is(BlockTags.CROPS) || floor.getBlock() == Blocks.FARMLAND
                || floor.getBlock() == Blocks.BELL) return null;
        // Needs a replaceable block above too, giving two blocks of clearance.
        if (!world.getBlockState(pos.above()).canBeReplaced()) return null;
        return pos;
    }


    /**
     * Scans the piece's box, clipped to this chunk, layer by layer from the bottom, appending
     * removable positions without block entities to out.
     */
    private static void collectCandidates(ServerLevel world, BoundingBox box,
                                          ChunkPos chunkPos,
                                          Config cfg,
                                          List<BlockPos> out) {
        // Clip the piece's footprint to this chunk.
        int minX = Math.max(box.minX(), chunkPos.getMinBlockX());
        int maxX = Math.min(box.maxX(), chunkPos.getMaxBlockX());
        int minZ = Math.max(box.minZ(), chunkPos.getMinBlockZ());
        int maxZ = Math.min(box.maxZ(), chunkPos.getMaxBlockZ());
        if (minX > maxX || minZ > maxZ) return;

        // Leave the bottom layers of each piece intact.
        int minY = box.minY() + cfg.unfinishedFloorProtection + 1;
        int maxY = box.maxY();

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    cursor.set(x, y, z);
                    BlockState state = world.getBlockState(cursor);
                    if (!isRemovable(state)) continue;
                    if (world.getBlockEntity(cursor) != null) continue;
                    // Copies the cursor, because it is overwritten on the next step.
                    out.add(cursor.immutable());
                    if (out.size() > 256) return;
                }
            }
        }
    }

    /**
     * Exclusions come before the allow lists, so a block that matches both, such as a job site in
     * an allowed tag, is kept.
     */
    private static boolean isRemovable(BlockState state) {
        if (state.isAir()) return false;
        if (state.is(BlockTags.BEDS) || state.is(BlockTags.DOORS)) return false;
        // Keep the bell, plants, composters and job sites.
        if (state.is(BlockTags.CROPS) || state.is(RepairFilter.SAPLINGS)
                || state.getBlock() == Blocks.BELL || state.getBlock() == Blocks.COMPOSTER
                || isJobSite(state)) return false;
        for (TagKey<Block> tag : ALLOWED_TAGS) {
            if (state.is(tag)) return true;
        }
        return ALLOWED_BLOCKS.contains(state.getBlock());
    }

    private static String villageTypeOf(ServerLevel world, StructureStart start) {
        Identifier id = Compat.structureId(world, start.getStructure());
        // Falls back to "plains" when the structure id cannot be resolved; otherwise a path such
        // as "village_desert".
        return id == null ? "plains" : id.getPath();
    }

    public static boolean isJobSite(BlockState state) {
        return poiKeyFor(state.getBlock()) != null;
    }

    /**
     * Maps each mod job-site block to its POI key, or null for any other block; the shop counter
     * is mapped here although placeJobSites never places it.
     */
    public static ResourceKey<PoiType> poiKeyFor(Block block) {
        if (block == ModContent.POLICE_DESK) return ModContent.POLICE_POI_KEY;
        if (block == ModContent.BUILDER_WORKBENCH) return ModContent.BUILDER_POI_KEY;
        if (block == ModContent.LAMPLIGHTER_POST) return ModContent.SCOUT_POI_KEY;
        if (block == ModContent.FEED_TROUGH) return ModContent.BREEDER_POI_KEY;
        if (block == ModContent.EXPEDITION_TABLE) return ModContent.EXPLORER_POI_KEY;
        if (block == ModContent.TOWN_HALL_DESK) return ModContent.MAYOR_POI_KEY;
        if (block == ModContent.APOTHECARY_TABLE) return ModContent.DOCTOR_POI_KEY;
        if (block == ModContent.SHOP_COUNTER) return ModContent.SHOPKEEPER_POI_KEY;
        return null;
    }

    /**
     * Number of chunks waiting, never more than MAX_QUEUE.
     */
    public static int queueSize() {
        return QUEUE.size();
    }

    /** Drops all queued chunks. */
    public static void clearQueue() {
        QUEUE.clear();
    }
}
