package com.galdalix.v1_21_8_mojmap.build;

import com.galdalix.v1_21_8_mojmap.Config;
import com.galdalix.v1_21_8_mojmap.ModContent;
import com.galdalix.v1_21_8_mojmap.GaldaLix;
import com.galdalix.v1_21_8_mojmap.compat.Compat;
import com.galdalix.v1_21_8_mojmap.worldgen.VillageBuildingPlacer;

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
 * Processes chunks of loaded villages: places the mod's job-site blocks once
 * per village, queues the village for building growth, and optionally carves
 * blocks out of village structures so they look partly built, recording each
 * removed block as a {@link BuildSite} task to be rebuilt later.
 * <p>
 * Chunks are queued on load and processed a few per tick.
 */
public final class VillageCarver {

    /**
     * Block tags eligible for removal when carving unfinished buildings.
     */
    private static final List<TagKey<Block>> ALLOWED_TAGS = List.of(
            BlockTags.PLANKS, BlockTags.LOGS, BlockTags.STAIRS, BlockTags.SLABS,
            BlockTags.FENCES, BlockTags.WALLS, BlockTags.WOOL);

    private static final List<Block> ALLOWED_BLOCKS = List.of(
            Blocks.COBBLESTONE, Blocks.MOSSY_COBBLESTONE, Blocks.STONE_BRICKS,
            Blocks.GLASS, Blocks.GLASS_PANE,
            Compat.stainedGlassPane(DyeColor.WHITE));

    private record Pending(ServerLevel world, ChunkPos pos) {}
    private static final Deque<Pending> QUEUE = new ArrayDeque<>();
    /**
     * At 20 ticks per second this handles at most 40 chunks a second.
     */
    private static final int MAX_CHUNKS_PER_TICK = 2;
    private static final int MAX_QUEUE = 1024;

    private VillageCarver() {}

    public static void onChunkLoad(ServerLevel world, LevelChunk chunk) {
        Config cfg = Config.get();
        if (!cfg.unfinishedVillages && !cfg.generateJobSites) return;
        if (SiteStore.INSTANCE.isChunkProcessed(world, chunk.getPos())) return;
        if (chunk.getAllReferences().isEmpty() && chunk.getAllStarts().isEmpty()) return;
        // When the queue is full the chunk is dropped without being marked, so a later load can
        // queue it again.
        if (QUEUE.size() >= MAX_QUEUE) return;
        QUEUE.add(new Pending(world, chunk.getPos()));
    }

    public static void tick() {
        Config cfg = Config.get();
        for (int i = 0; i < MAX_CHUNKS_PER_TICK && !QUEUE.isEmpty(); i++) {
            Pending pending = QUEUE.poll();
            if (pending == null) return;
            ServerLevel world = pending.world();
            ChunkPos pos = pending.pos();
            // A chunk unloaded since it was queued is skipped without being marked and is retried
            // on its next load.
            if (!world.hasChunk(Compat.chunkX(pos), Compat.chunkZ(pos))) continue;
            if (SiteStore.INSTANCE.isChunkProcessed(world, pos)) continue;
            process(world, pos, cfg);
        }
    }

    private static void process(ServerLevel world, ChunkPos chunkPos, Config cfg) {
        List<StructureStart> starts = world.structureManager().startsForStructure(chunkPos, s -> {
            var id = Compat.structureId(world, s);
            return id != null && id.getPath().startsWith("village");
        });
        if (starts.isEmpty()) return;
        // The chunk is marked only once a village start is found. Chunks with references but no
        // village start are checked again each time they load.
        SiteStore.INSTANCE.markChunkProcessed(world, chunkPos);

        RandomSource random = world.getRandom();
        for (StructureStart start : starts) {
            if (!start.isValid()) continue;
            BoundingBox sbb = start.getBoundingBox();
            if (cfg.generateJobSites) {
                // This is the integer midpoint, and Java division rounds toward zero. For example,
                // minX -40 and maxX 39 give -1 / 2 = 0.
                int cx = (sbb.minX() + sbb.maxX()) / 2;
                int cz = (sbb.minZ() + sbb.maxZ()) / 2;
                // Only the chunk holding the village centre settles the village.
                if (cx < chunkPos.getMinBlockX() || cx > chunkPos.getMaxBlockX()
                        || cz < chunkPos.getMinBlockZ() || cz > chunkPos.getMaxBlockZ()) continue;
                // Key derived from the start's min corner, so each village is claimed once.
                long villageKey = sbb.minX() * 31L + sbb.minZ() * 7919L;
                if (SiteStore.INSTANCE.claimVillage(world, villageKey)) {
                    placeJobSites(world, chunkPos, cx, cz, cfg, random);
                    int cy = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx, cz);
                    VillageBuildingPlacer.enqueue(world, new BlockPos(cx, cy, cz), villageTypeOf(world, start));
                }
            }
        }
        if (!cfg.unfinishedVillages) return;
        // nextDouble is in [0, 1), so a chance of 1 always carves and a chance of 0 practically
        // never does.
        if (random.nextDouble() > cfg.unfinishedChunkChance) return;

        // Gather removal candidates from every structure piece overlapping this chunk.
        List<BlockPos> candidates = new ArrayList<>();
        for (StructureStart start : starts) {
            for (StructurePiece piece : start.getPieces()) {
                collectCandidates(world, piece.getBoundingBox(), chunkPos, cfg, candidates);
                // This break leaves only the current start's pieces. The next start still runs
                // collectCandidates, which adds at least one more position before it returns.
                if (candidates.size() > 256) break;
            }
        }
        if (candidates.isEmpty()) return;

        // The shuffle is seeded from the level's random source, because Collections.shuffle needs
        // a java.util.Random.
        Collections.shuffle(candidates, new Random(random.nextLong()));
        // The budget limits attempts, not removals. For example, 5 blocks per chunk with 300
        // candidates gives 5 attempts, and some of them may be skipped.
        int budget = Math.min(cfg.unfinishedBlocksPerChunk, candidates.size());
        List<BuildSite.Task> tasks = new ArrayList<>(budget);
        for (int i = 0; i < budget; i++) {
            BlockPos pos = candidates.get(i);
            BlockState original = world.getBlockState(pos);
            // Overlapping pieces can list the same position twice. The first visit turns it to
            // air, so the repeat fails this check and uses up a budget slot without removing
            // anything.
            if (!isRemovable(original)) continue;
            // The exact original state, including facing and shape, is kept so the rebuild can
            // restore it.
            tasks.add(new BuildSite.Task(pos.immutable(), original));
            // Only clients are told of the change. Neighbours get no update, so the blocks around
            // the gap keep their state.
            world.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        if (!tasks.isEmpty()) {
            // The site is anchored at the first surviving task's position.
            SiteStore.INSTANCE.addSite(world, new BuildSite(tasks.get(0).pos(), tasks));
        }
    }

    /**
     * Scatter the village's job-site kinds around its centre, each
     * {@code jobSitesPerVillage} times, on ring positions that lie inside this
     * chunk:
     * <ul>
     *   <li>only on suitable ground, see {@link #surfaceSpot};</li>
     *   <li>one site per column;</li>
     *   <li>stops once every quota is met, or after the last ring.</li>
     * </ul>
     */
    private static void placeJobSites(ServerLevel world, ChunkPos seed, int cx, int cz, Config cfg, RandomSource random) {
        // At least one of each kind is placed, even when the setting is zero or negative.
        int per = Math.max(1, cfg.jobSitesPerVillage);
        // With guaranteed buildings on, there are 5 kinds. At 2 per kind the target is 10 sites,
        // and police desks and apothecary tables are left out.
        List<Block> kinds = cfg.guaranteedVillageBuildings
                ? List.of(ModContent.TOWN_HALL_DESK, ModContent.BUILDER_WORKBENCH,
                ModContent.LAMPLIGHTER_POST, ModContent.FEED_TROUGH, ModContent.EXPEDITION_TABLE)
                : List.of(ModContent.TOWN_HALL_DESK, ModContent.POLICE_DESK,
                ModContent.BUILDER_WORKBENCH, ModContent.LAMPLIGHTER_POST,
                ModContent.FEED_TROUGH, ModContent.EXPEDITION_TABLE, ModContent.APOTHECARY_TABLE);
        int[] done = new int[kinds.size()];
        int placed = 0;
        Set<Long> occupied = new HashSet<>();
        // Expanding rings around the village centre, a fixed number of random angles per ring.
        for (int ring = 2; ring <= 10 && placed < kinds.size() * per; ring++) {
            for (int attempt = 0; attempt < 24; attempt++) {
                double theta = random.nextDouble() * Math.PI * 2.0;
                int x = cx + (int) Math.round(Math.cos(theta) * ring);
                int z = cz + (int) Math.round(Math.sin(theta) * ring);
                // Ring points up to 10 blocks out can fall outside the centre chunk. Those points
                // are skipped and are never retried from neighbouring chunks.
                if (x < seed.getMinBlockX() || x > seed.getMaxBlockX()
                        || z < seed.getMinBlockZ() || z > seed.getMaxBlockZ()) continue;
                // The key packs x into the high 32 bits and z into the low 32 bits. Rounded angles
                // often land on the same column, and this set rejects the repeats.
                if (!occupied.add(((long) x << 32) ^ (z & 0xFFFFFFFFL))) continue;   // one site per column
                BlockPos spot = surfaceSpot(world, x, z);
                if (spot == null) continue;   // no suitable ground here
                // The least-placed kind is filled first, and ties go to the lowest index. The list
                // order therefore decides which kind gets the first site.
                int idx = leastPlaced(done, per);
                // The ring loop's quota check runs only between rings. Within a ring, this return
                // ends placement once every kind is full.
                if (idx < 0) return;          // every class is full
                Block block = kinds.get(idx);
                world.setBlock(spot, block.defaultBlockState(), Block.UPDATE_ALL);
                // Verify the block actually took.
                BlockState now = world.getBlockState(spot);
                // A rejected placement leaves the counters unchanged, so a later attempt can still
                // fill that kind's quota.
                if (now.getBlock() == block) {
                    done[idx]++;
                    placed++;
                } else {
                    GaldaLix.LOGGER.warn("[GaldaLix] job site at {} REJECTED", spot.toShortString());
                }
            }
        }
    }

    /** Index of the site class that still owes sites and has the fewest placed — -1 when every class is full. */
    private static int leastPlaced(int[] done, int per) {
        int best = -1;
        for (int i = 0; i < done.length; i++)
            if (done[i] < per && (best < 0 || done[i] < done[best])) best = i;
        return best;
    }

    /**
     * The surface position at (x, z) suitable for a job site, or null. Rules:
     * <ul>
     *   <li>the surface is taken from MOTION_BLOCKING_NO_LEAVES, so leaves are ignored;</li>
     *   <li>the spot and the block above it must be replaceable;</li>
     *   <li>the floor must be a solid block without a block entity, and not a
     *       bed, crop, farmland or bell.</li>
     * </ul>
     */
    private static BlockPos surfaceSpot(ServerLevel world, int x, int z) {
        int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos pos = new BlockPos(x, y, z);
        // The heightmap gives the first position above the surface, so this is the spot the block
        // would occupy.
        if (!world.getBlockState(pos).canBeReplaced()) return null;        // top is not free
        BlockPos floor = pos.below();
        BlockState there = world.getBlockState(floor);
        // Being a redstone conductor is used here as the test for a full, solid floor.
        if (!there.isRedstoneConductor(world, floor)) return null;         // not a solid floor
        if (world.getBlockEntity(floor) != null) return null;              // floor has a block entity
        if (there.is(net.minecraft.tags.BlockTags.BEDS)
                || there.is(net.minecraft.tags.BlockTags.CROPS)
                || there.getBlock() == net.minecraft.world.level.block.Blocks.FARMLAND
                || there.getBlock() == net.minecraft.world.level.block.Blocks.BELL) return null;  // protected floor
        BlockState above2 = world.getBlockState(pos.above());
        if (!above2.canBeReplaced()) return null;                          // headroom needed
        return pos;
    }

    /**
     * Collect removable blocks inside the part of {@code box} that lies in this
     * chunk, skipping the bottom {@code unfinishedFloorProtection} layers above
     * the box floor. Stops once more than 256 candidates are collected.
     */
    private static void collectCandidates(ServerLevel world, BoundingBox box, ChunkPos chunkPos, Config cfg,
            List<BlockPos> out) {
        int minX = Math.max(box.minX(), chunkPos.getMinBlockX());
        int maxX = Math.min(box.maxX(), chunkPos.getMaxBlockX());
        int minZ = Math.max(box.minZ(), chunkPos.getMinBlockZ());
        int maxZ = Math.min(box.maxZ(), chunkPos.getMaxBlockZ());
        if (minX > maxX || minZ > maxZ) return;
        // Example: with box minY 64 and protection 2, scanning starts at 67, so layers 64 to 66
        // are never carved.
        int minY = box.minY() + cfg.unfinishedFloorProtection + 1;
        int maxY = box.maxY();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    cursor.set(x, y, z);
                    // Blocks with a block entity are excluded here but are not checked again
                    // before removal.
                    if (isRemovable(world.getBlockState(cursor)) && world.getBlockEntity(cursor) == null) {
                        // The cursor is reused, so each stored position must be an immutable copy.
                        out.add(cursor.immutable());
                        if (out.size() > 256) return;
                    }
                }
            }
        }
    }

    /**
     * May this block be removed as construction damage on a village structure?
     * Beds, doors, crops, saplings, bells, composters and job sites are never
     * removed; otherwise only the allowed tags and blocks qualify.
     */
    private static boolean isRemovable(BlockState state) {
        if (state.isAir()) return false;
        if (state.is(net.minecraft.tags.BlockTags.BEDS)) return false;
        if (state.is(net.minecraft.tags.BlockTags.DOORS)) return false;
        if (state.is(net.minecraft.tags.BlockTags.CROPS)) return false;
        if (state.is(com.galdalix.v1_21_8_mojmap.build.RepairFilter.SAPLINGS)) return false;
        if (state.getBlock() == net.minecraft.world.level.block.Blocks.BELL) return false;
        if (state.getBlock() == net.minecraft.world.level.block.Blocks.COMPOSTER) return false;
        // The role controllers rely on the job-site blocks.
        if (isJobSite(state)) return false;
        // Allowed tags are checked before the block list, and a single matching tag is enough.
        for (TagKey<Block> tag : ALLOWED_TAGS) if (state.is(tag)) return true;
        return ALLOWED_BLOCKS.contains(state.getBlock());
    }

    /** Path of the village structure's id, or "plains" when the id cannot be resolved. */
    private static String villageTypeOf(ServerLevel world, StructureStart start) {
        ResourceLocation id = Compat.structureId(world, start.getStructure());
        return id == null ? "plains" : id.getPath();
    }

    public static boolean isJobSite(BlockState state) { return poiKeyFor(state.getBlock()) != null; }

    /** The job site's POI key, or null when the block is not a job site. */
    public static ResourceKey<PoiType> poiKeyFor(Block block) {
        if (block == ModContent.POLICE_DESK) return ModContent.POLICE_POI_KEY;
        if (block == ModContent.BUILDER_WORKBENCH) return ModContent.BUILDER_POI_KEY;
        if (block == ModContent.LAMPLIGHTER_POST) return ModContent.SCOUT_POI_KEY;
        if (block == ModContent.FEED_TROUGH) return ModContent.BREEDER_POI_KEY;
        if (block == ModContent.EXPEDITION_TABLE) return ModContent.EXPLORER_POI_KEY;
        if (block == ModContent.TOWN_HALL_DESK) return ModContent.MAYOR_POI_KEY;
        if (block == ModContent.APOTHECARY_TABLE) return ModContent.DOCTOR_POI_KEY;
        // Shop counters are never placed by this class but still count as job sites, so carving
        // leaves them alone.
        if (block == ModContent.SHOP_COUNTER) return ModContent.SHOPKEEPER_POI_KEY;
        return null;
    }

    public static int queueSize() { return QUEUE.size(); }
    public static void clearQueue() { QUEUE.clear(); }
}
