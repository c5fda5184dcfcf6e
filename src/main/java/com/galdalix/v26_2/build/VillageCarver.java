package com.galdalix.v26_2.build;

import com.galdalix.v26_2.Config;
import com.galdalix.v26_2.ModContent;
import com.galdalix.v26_2.GaldaLix;
import com.galdalix.v26_2.compat.Compat;
import com.galdalix.v26_2.worldgen.VillageBuildingPlacer;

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
 * Unfinished villages.
 *
 * When a village chunk loads, part of its blocks are removed again and handed
 * to {@link SiteStore} as a build site, so that villagers can put them back.
 *
 * The floor of each piece stays ({@code unfinished_floor_protection}).
 *
 * The chunk holding the village centre also gets the village's job sites and
 * a build plan. The village centre is the middle of the structure's bounding box.
 */
public final class VillageCarver {

    /**
     * What we may carve out: wood, stone, wool, the glass.
     */
    private static final List<TagKey<Block>> ALLOWED_TAGS = List.of(
            BlockTags.PLANKS, BlockTags.LOGS, BlockTags.STAIRS,
            BlockTags.SLABS, BlockTags.FENCES, BlockTags.WALLS, BlockTags.WOOL
    );
    private static final List<Block> ALLOWED_BLOCKS = List.of(
            Blocks.COBBLESTONE, Blocks.MOSSY_COBBLESTONE, Blocks.STONE_BRICKS,
            Blocks.GLASS, Blocks.GLASS_PANE,
            Compat.stainedGlassPane(DyeColor.WHITE)
    );

    /** Chunks per server tick. */
    private static final int MAX_CHUNKS_PER_TICK = 2;
    /** Upper bound for the queue. */
    private static final int MAX_QUEUE = 1024;

    /**
     * The queue is shared by all levels; each entry carries its own level.
     */
    private record Pending(ServerLevel world, ChunkPos pos) {}

    private static final Deque<Pending> QUEUE = new ArrayDeque<>();

    private VillageCarver() {}

    /** Hook: the chunk was just loaded. */
    public static void onChunkLoad(ServerLevel world, LevelChunk chunk) {
        Config cfg = Config.get();
        // With both features off, nothing is queued.
        if (!cfg.unfinishedVillages && !cfg.generateJobSites) return;

        ChunkPos pos = chunk.getPos();
        if (SiteStore.INSTANCE.isChunkProcessed(world, pos)) return;

        // Only chunks that touch a structure.
        if (chunk.getAllReferences().isEmpty() && chunk.getAllStarts().isEmpty()) return;
        if (QUEUE.size() >= MAX_QUEUE) return; // queue full: the chunk is simply not carved

        QUEUE.add(new Pending(world, pos));
    }

    /** Hook: once per server tick. */
    public static void tick() {
        // Config is read once per tick, so a change takes effect from the next tick.
        Config cfg = Config.get();
        for (int i = 0; i < MAX_CHUNKS_PER_TICK && !QUEUE.isEmpty(); i++) {
            Pending pending = QUEUE.poll();
            if (pending == null) break;

            ServerLevel world = pending.world();
            ChunkPos pos = pending.pos();
            // Skip chunks that have unloaded meanwhile or were already processed.
            if (!world.hasChunk(Compat.chunkX(pos), Compat.chunkZ(pos))) continue;
            // Checked again because the same chunk can be queued more than once before it is
            // processed.
            if (SiteStore.INSTANCE.isChunkProcessed(world, pos)) continue;
            process(world, pos, cfg);
        }
    }

    private static void process(ServerLevel world, ChunkPos chunkPos, Config cfg) {
        // Villages only; other structures are skipped.
        List<StructureStart> starts = world.structureManager().startsForStructure(chunkPos, structure -> {
            Identifier id = Compat.structureId(world, structure);
            // Any namespace matches, as long as the path starts with "village".
            return id != null && id.getPath().startsWith("village");
        });
        // A chunk without a village is not marked, so it is examined again each time it loads.
        if (starts.isEmpty()) return;

        // Marked before any work, so the chunk is never processed twice.
        SiteStore.INSTANCE.markChunkProcessed(world, chunkPos);
        // The level's shared random drives the carve roll, the shuffle seed and the job-site
        // angles.
        RandomSource random = world.getRandom();

        // Job sites belong to the village as a whole, not to one chunk: they are
        // placed only by the chunk that holds the village centre, once per village.
        if (cfg.generateJobSites) {
            for (StructureStart start : starts) {
                if (!start.isValid()) continue;
                BoundingBox bb = start.getBoundingBox();
                // Integer division truncates toward zero. For example, minX -20 and maxX -5 give
                // -25 / 2 = -12.
                int cx = (bb.minX() + bb.maxX()) / 2;
                int cz = (bb.minZ() + bb.maxZ()) / 2;
                if (cx < chunkPos.getMinBlockX() || cx > chunkPos.getMaxBlockX()
                    || cz < chunkPos.getMinBlockZ() || cz > chunkPos.getMaxBlockZ()) continue;
                // Identifies the village by the corner of its bounding box. For example, minX 100
                // and minZ -50 give 3100 - 395950 = -392850.
                long key = bb.minX() * 31L + bb.minZ() * 7919L;
                if (SiteStore.INSTANCE.claimVillage(world, key)) {
                    placeJobSites(world, chunkPos, cx, cz, cfg, random);
                    // One build plan per village, starting at the centre.
                    int cy = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx, cz);
                    // The heightmap gives the first position above the highest motion-blocking,
                    // non-leaf block.
                    VillageBuildingPlacer.enqueue(world, new BlockPos(cx, cy, cz), villageTypeOf(world, start));
                }
            }
        }

        // Carves only when the roll is at most unfinished_chunk_chance; a chance of 0.25 carves
        // about one chunk in four.
        if (cfg.unfinishedVillages && !(random.nextDouble() > cfg.unfinishedChunkChance)) {
            // Collect the candidates of ALL pieces of the chunk, then cut at most
            // unfinished_blocks_per_chunk of them.
            List<BlockPos> candidates = new ArrayList<>();
            for (StructureStart start : starts) {
                for (StructurePiece piece : start.getPieces()) {
                    collectCandidates(world, piece.getBoundingBox(), chunkPos, cfg, candidates);
                    // This stops the pieces of this start once there are more than 256 candidates.
                    // Each later start can still add one candidate before breaking.
                    if (candidates.size() > 256) break;
                }
            }
            if (candidates.isEmpty()) return; // nothing to cut

            // shuffle → varied shapes rather than a clean cylinder
            Collections.shuffle(candidates, new Random(random.nextLong()));
            // There can be fewer tasks than the budget, because some candidates fail the recheck
            // below.
            int budget = Math.min(cfg.unfinishedBlocksPerChunk, candidates.size());

            List<BuildSite.Task> tasks = new ArrayList<>(budget);
            for (int i = 0; i < budget; i++) {
                BlockPos p = candidates.get(i);
                BlockState state = world.getBlockState(p);
                // Rechecked because overlapping pieces can list the same position twice; after the
                // first removal that position is air.
                if (!isRemovable(state)) continue;
                // The state is read before the block is cleared, so the task keeps what stood
                // there.
                tasks.add(new BuildSite.Task(p.immutable(), state));
                // Clients only, no neighbour updates on removal.
                world.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
            if (!tasks.isEmpty()) {
                // After the shuffle, the site's anchor is a random one of its removed blocks.
                SiteStore.INSTANCE.addSite(world, new BuildSite(tasks.get(0).pos(), tasks));
            }
        }
    }

    /**
     * Places the village's job sites on free surface spots in rings around the
     * village centre, limited to this chunk.
     */
    private static void placeJobSites(ServerLevel world, ChunkPos chunkPos, int centreX, int centreZ,
                                      Config cfg, RandomSource random) {
        // Even a config value of 0 or below places one of each variant.
        int quota = Math.max(1, cfg.jobSitesPerVillage);
        // With guaranteed_village_buildings only these job sites are placed;
        // otherwise the police desk and apothecary table join them.
        List<Block> guaranteedSet = cfg.guaranteedVillageBuildings
                ? List.of(ModContent.TOWN_HALL_DESK, ModContent.BUILDER_WORKBENCH,
                        ModContent.LAMPLIGHTER_POST, ModContent.FEED_TROUGH,
                        ModContent.EXPEDITION_TABLE)
                : List.of(ModContent.TOWN_HALL_DESK, ModContent.POLICE_DESK,
                        ModContent.BUILDER_WORKBENCH, ModContent.LAMPLIGHTER_POST,
                        ModContent.FEED_TROUGH, ModContent.EXPEDITION_TABLE,
                        ModContent.APOTHECARY_TABLE);

        // Per-variant count: spread the placed buildings as evenly as possible.
        int[] placed = new int[guaranteedSet.size()];   // index-aligned with guaranteedSet
        int done = 0;
        // Columns already tried.
        Set<Long> usedPositions = new HashSet<>();

        // Ring outward from the centre until the quota is reached.
        for (int radius = 2; radius <= 10 && done < (guaranteedSet.size() * quota); radius++) {
            for (int attempt = 0; attempt < 24; attempt++) {
                var r = random;
                double angle = r.nextDouble() * Math.PI * 2.0;
                int px = centreX + (int) Math.round(Math.cos(angle) * radius);
                int pz = centreZ + (int) Math.round(Math.sin(angle) * radius);
                // Only positions inside this chunk.
                if (px < chunkPos.getMinBlockX() || px > chunkPos.getMaxBlockX()
                    || pz < chunkPos.getMinBlockZ() || pz > chunkPos.getMaxBlockZ()) continue;
                // Packs px into the high 32 bits and pz into the low 32. The mask stops a negative
                // pz from sign-extending over px, so px 1 and pz -1 become 0x1FFFFFFFF.
                if (!usedPositions.add(((long) px << 32) ^ (pz & 0xFFFFFFFFL))) continue;

                BlockPos spot = surfaceSpot(world, px, pz);
                if (spot == null) continue;
                // the variant with the FEWEST placed so far (by index into the set).
                int bi = leastPlaced(placed, quota);
                // Every variant has reached its quota, so the search ends here, even partway
                // through a ring.
                if (bi < 0) return;
                Block desk = guaranteedSet.get(bi);
                world.setBlock(spot, desk.defaultBlockState(), Block.UPDATE_ALL);
                // A rejected spot is not counted. Its column stays in usedPositions and is not
                // tried again.
                if (world.getBlockState(spot).getBlock() != desk) {
                    GaldaLix.LOGGER.warn("[GaldaLix] job site at {} REJECTED", spot.toShortString());
                    continue;
                }
                placed[bi]++;
                done++;
            }
        }
    }
    /** Index of the guaranteed-set variant with the FEWEST placed so far that is still under
     *  quota, or -1 if there is none. */
    private static int leastPlaced(int[] placed, int quota) {
        int bi = -1;
        for (int i = 0; i < placed.length; i++) {
            if (placed[i] >= quota) continue;
            // Ties go to the lowest index, so variants earlier in the list are placed first.
            if (bi < 0 || placed[i] < placed[bi]) bi = i;
        }
        return bi;
    }

    /** The position for a job site: on the surface, freely standing on a solid floor. */
    private static BlockPos surfaceSpot(ServerLevel world, int x, int z) {
        // Leaves are ignored by this heightmap, so top can lie inside leaves; the replaceability
        // check below decides those cases.
        BlockPos top = new BlockPos(x, world.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
        // Occupied by something that cannot be replaced: no desk goes there.
        if (!world.getBlockState(top).canBeReplaced()) return null;

        BlockPos floor = top.below();
        BlockState state = world.getBlockState(floor);
        // The floor must be a full conductor block with no block entity, so chests and similar
        // blocks are excluded.
        if (!state.isRedstoneConductor(world, floor) || world.getBlockEntity(floor) != null) return null;
        // No workstations on beds, crops, farmland or bells.
        if (state.is(BlockTags.BEDS) || state.is(BlockTags.CROPS)
            || state.getBlock() == Blocks.FARMLAND || state.getBlock() == Blocks.BELL) return null;
        // One block of free space above as well.
        if (!world.getBlockState(top.above()).canBeReplaced()) return null;
        return top;
    }

    /**
     * All blocks of the piece inside the chunk that may be carved out.
     * The floor stays (see class doc).
     */
    private static void collectCandidates(ServerLevel world, BoundingBox box, ChunkPos chunkPos, Config cfg,
                                           List<BlockPos> out) {
        // Only the part of the box that lies in this chunk.
        int minX = Math.max(box.minX(), chunkPos.getMinBlockX());
        int maxX = Math.min(box.maxX(), chunkPos.getMaxBlockX());
        int minZ = Math.max(box.minZ(), chunkPos.getMinBlockZ());
        int maxZ = Math.min(box.maxZ(), chunkPos.getMaxBlockZ());
        // The box does not reach into this chunk.
        if (minX > maxX || minZ > maxZ) return;

        // The bottom layer of the box is always kept, plus unfinished_floor_protection layers
        // above it. With minY 64 and a protection of 1, carving starts at 66.
        int minY = box.minY() + cfg.unfinishedFloorProtection + 1;
        int maxY = box.maxY();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    pos.set(x, y, z);
                    BlockState state = world.getBlockState(pos);
                    if (!isRemovable(state)) continue;
                    if (world.getBlockEntity(pos) != null) continue; // blocks with block entities stay

                    out.add(pos.immutable());
                    if (out.size() > 256) return; // enough candidates
                }
            }
        }
    }

    private static boolean isRemovable(BlockState state) {
        // The exclusions are checked first, so a block that is both excluded and in an allowed tag
        // is never removed.
        if (state.isAir()) return false;
        // Beds, doors, crops, saplings, bells, composters and job sites are never removed.
        if (state.is(BlockTags.BEDS) || state.is(BlockTags.DOORS) || state.is(BlockTags.CROPS)
            || state.is(RepairFilter.SAPLINGS)
                || state.getBlock() == Blocks.BELL || state.getBlock() == Blocks.COMPOSTER
                || isJobSite(state)) return false;
        for (TagKey<Block> tag : ALLOWED_TAGS) {
            if (state.is(tag)) return true;
        }
        // Among stained glass panes, only the white one is allowed.
        return ALLOWED_BLOCKS.contains(state.getBlock());
    }

    /** Which type of village lies here, falling back to "plains". */
    private static String villageTypeOf(ServerLevel world, StructureStart start) {
        Identifier id = Compat.structureId(world, start.getStructure());
        return id == null ? "plains" : id.getPath();
    }

    // ---- job sites ---------------------------------------------------------------

    public static boolean isJobSite(BlockState state) {
        // The shop counter counts as a job site, so it is never carved, although it is never
        // placed here.
        return poiKeyFor(state.getBlock()) != null;
    }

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

    public static int queueSize() {
        return QUEUE.size();
    }

    /** Drops all pending chunks. */
    public static void clearQueue() {
        QUEUE.clear();
    }
}
