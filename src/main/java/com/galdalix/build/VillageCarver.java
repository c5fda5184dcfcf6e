/*
 * Collects loaded chunks that carry structure data into a bounded static queue, and tick drains at
 * most two of them per call to work on village structures found there. For each village whose
 * bounding-box centre lies in the processed chunk, it claims the village once through SiteStore,
 * scatters job-site blocks around the centre and queues a building with VillageBuildingPlacer.
 * With a configured chance it then removes a shuffled sample of allowed blocks above each piece's
 * protected floor and stores their original states as tasks of a BuildSite. SiteStore's
 * processed-chunk marks keep a chunk from being handled twice.
 */
package com.galdalix.build;

import com.galdalix.Config;
import com.galdalix.ModContent;
import com.galdalix.GaldaLix;
import com.galdalix.worldgen.VillageBuildingPlacer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_3341;
import net.minecraft.class_3443;
import net.minecraft.class_3449;
import net.minecraft.class_3481;
import net.minecraft.class_4158;
import net.minecraft.class_5321;
import net.minecraft.class_5819;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

public final class VillageCarver {

    /**
     * Block tags whose members count as removable, consulted only after every exclusion in
     * isRemovable has passed.
     */
    private static final List<class_6862<class_2248>> ALLOWED_TAGS = List.of(
            class_3481.field_15471, class_3481.field_15475, class_3481.field_15459,
            class_3481.field_15469, class_3481.field_16584, class_3481.field_15504,
            class_3481.field_15481);

    /**
     * Single blocks that are removable besides the tag list; checked last in isRemovable.
     */
    private static final List<class_2248> ALLOWED_BLOCKS = List.of(
            class_2246.field_10445, class_2246.field_9989, class_2246.field_10056,
            class_2246.field_10033, class_2246.field_10285, class_2246.field_9991);

    /**
     * Caps the chunks tick processes per call, since one processed chunk can read many blocks and
     * write many more.
     */
    private static final int MAX_CHUNKS_PER_TICK = 2;
    /**
     * Once this many chunks are pending, onChunkLoad drops new ones; they are only seen again if
     * they load again.
     */
    private static final int MAX_QUEUE = 1024;

    /**
     * A pending chunk kept with its world so chunks from several worlds can share one queue.
     */
    private record Pending(class_3218 world, class_1923 pos) {}

    /**
     * FIFO shared by onChunkLoad, which appends at the tail, and tick, which polls from the head.
     */
    private static final Deque<Pending> QUEUE = new ArrayDeque<>();

    private VillageCarver() {
    }

    /**
     * Queues the chunk only when a feature is enabled, it is not marked processed, it has
     * structure data and the queue has room; every check here is cheap and the real work waits for
     * tick.
     */
    public static void onChunkLoad(class_3218 world, class_2818 chunk) {
        Config cfg = Config.get();
        if (!cfg.unfinishedVillages && !cfg.generateJobSites) return;
        if (SiteStore.INSTANCE.isChunkProcessed(world, chunk.method_12004())) return;
        // Cheap pre-filter: only chunks with structure starts or references are queued.
        if (chunk.method_12179().isEmpty() && chunk.method_12016().isEmpty()) return;
        if (QUEUE.size() >= MAX_QUEUE) return;
        QUEUE.add(new Pending(world, chunk.method_12004()));
    }

    /**
     * Skipped entries still use up the per-tick limit, because the loop counter also increments on
     * continue.
     */
    public static void tick() {
        Config cfg = Config.get();
        for (int handled = 0; handled < MAX_CHUNKS_PER_TICK && !QUEUE.isEmpty(); handled++) {
            Pending pending = QUEUE.poll();
            if (pending == null) return;
            class_3218 world = pending.world();
            class_1923 pos = pending.pos();
            // A chunk that unloaded since being queued is dropped, not requeued.
            if (!world.method_8393(pos.field_9181, pos.field_9180)) continue;
            // Rechecked because a chunk that loads again while still queued can be in the queue
            // twice.
            if (SiteStore.INSTANCE.isChunkProcessed(world, pos)) continue;
            process(world, pos, cfg);
        }
    }

    private static void process(class_3218 world, class_1923 chunkPos, Config cfg) {
        class_2378<class_3195> registry =
                world.method_30349().method_30530(class_7924.field_41246);

        // Matches on the id path alone, so any namespace's structure whose path starts with
        // "village" is included.
        List<class_3449> starts = world.method_27056().method_41035(
                chunkPos,
                structure -> {
                    class_2960 id = registry.method_10221(structure);
                    return id != null && id.method_12832().startsWith("village");
                });
        // Chunks without a village start return before being marked, so they can be queued again
        // on a later load.
        if (starts.isEmpty()) return;

        // Marked before any placement, so later loads skip this chunk even when the random roll
        // below does nothing.
        SiteStore.INSTANCE.markChunkProcessed(world, chunkPos);
        class_5819 random = world.method_8409();

        for (class_3449 start : starts) {
            // Populate each village once, from the chunk holding its centre, with job sites and a queued building.
            if (start.method_16657() && cfg.generateJobSites) {
                class_3341 box = start.method_14969();
                // Integer midpoint of the box, e.g. minX 100 and maxX 131 give cx 115; only the
                // chunk containing this column passes the test below.
                int cx = (box.method_35415() + box.method_35418()) / 2;
                int cz = (box.method_35417() + box.method_35420()) / 2;
                if (cx >= chunkPos.method_8326() && cx <= chunkPos.method_8327()
                        && cz >= chunkPos.method_8328() && cz <= chunkPos.method_8329()) {
                    // Key from the box's min corner: minX 100 and minZ 40 give 100*31 + 40*7919 =
                    // 319860.
                    long villageKey = box.method_35415() * 31L + box.method_35417() * 7_919L;
                    if (SiteStore.INSTANCE.claimVillage(world, villageKey)) {
                        placeJobSites(world, chunkPos, cx, cz, cfg, random);
                        // Queue a village building at the surface of the village centre.
                        int cy = world.method_8624(class_2902.class_2903.field_13203, cx, cz);
                        VillageBuildingPlacer.enqueue(world, new class_2338(cx, cy, cz),
                                villageTypeOf(world, start));
                    }
                }
            }
        }

        if (!cfg.unfinishedVillages) return;
        // A roll above unfinishedChunkChance ends here; with chance 0.3 a roll of 0.5 exits and a
        // roll of 0.2 continues.
        if (random.method_43058() > cfg.unfinishedChunkChance) return;

        List<class_2338> candidates = new ArrayList<>();
        // The list stays near 256 entries: collectCandidates returns once it exceeds that, and
        // this check stops the rest of a start's pieces.
        for (class_3449 start2 : starts) {
            for (class_3443 piece : start2.method_14963()) {
                collectCandidates(world, piece.method_14935(), chunkPos, cfg, candidates);
                if (candidates.size() > 256) break;
            }
        }
        if (candidates.isEmpty()) return;

        // Shuffling spreads removals over all pieces instead of favouring the lowest layers
        // scanned first.
        Collections.shuffle(candidates, new Random(random.method_43055()));
        // For example 40 configured blocks and 12 candidates give a budget of 12.
        int budget = Math.min(cfg.unfinishedBlocksPerChunk, candidates.size());

        List<BuildSite.Task> tasks = new ArrayList<>(budget);
        for (int i = 0; i < budget; i++) {
            class_2338 pos = candidates.get(i);
            class_2680 state = world.method_8320(pos);
            // Overlapping piece boxes can list a position twice; after its first removal it no
            // longer passes this test, so that budget slot goes unused.
            if (!isRemovable(state)) continue;
            // The state is captured before clearing so the task holds what stood there.
            tasks.add(new BuildSite.Task(pos.method_10062(), state));
            world.method_8652(pos, class_2246.field_10124.method_9564(), 2);
        }
        if (!tasks.isEmpty()) {
            // The site is anchored at the first task, which after the shuffle is a random
            // candidate.
            SiteStore.INSTANCE.addSite(world, new BuildSite(tasks.get(0).pos(), tasks));
        }
    }

    /**
     * Tries 24 random angles on each radius from 2 to 10 around the centre, within the chunk,
     * until every kind has been placed wanted times or the radii run out.
     */
    private static void placeJobSites(class_3218 world, class_1923 chunkPos, int centreX, int centreZ,
                                      Config cfg, class_5819 random) {
        // At least one of each kind is sought even when the config value is 0 or negative.
        int wanted = Math.max(1, cfg.jobSitesPerVillage);
        // Guaranteed mode uses the fixed village-building set; otherwise police and apothecary join the pool.
        List<class_2248> kinds = cfg.guaranteedVillageBuildings
                ? List.of(ModContent.TOWN_HALL_DESK, ModContent.BUILDER_WORKBENCH, ModContent.LAMPLIGHTER_POST,
                ModContent.FEED_TROUGH, ModContent.EXPEDITION_TABLE)
                : List.of(ModContent.TOWN_HALL_DESK, ModContent.POLICE_DESK, ModContent.BUILDER_WORKBENCH,
                ModContent.LAMPLIGHTER_POST, ModContent.FEED_TROUGH, ModContent.EXPEDITION_TABLE,
                ModContent.APOTHECARY_TABLE);
        // placed[i] counts successes for kinds.get(i); done totals them for the radius loop bound.
        int[] placed = new int[kinds.size()];
        int done = 0;
        Set<Long> usedColumns = new HashSet<>();
        // Place least-covered kinds first on growing radii at random angles, never reusing a column.
        for (int radius = 2; radius <= 10 && done < kinds.size() * wanted; radius++) {
            for (int attempt = 0; attempt < 24; attempt++) {
                double angle = random.method_43058() * Math.PI * 2.0;
                // Rounded polar offset: radius 2 at angle 0 gives x+2, z+0; at small radii several
                // angles round to one column, which the used-column set then rejects.
                int x = centreX + (int) Math.round(Math.cos(angle) * radius);
                int z = centreZ + (int) Math.round(Math.sin(angle) * radius);
                // Points outside the chunk are skipped so no block is written into a neighbouring
                // chunk.
                if (x < chunkPos.method_8326() || x > chunkPos.method_8327()
                        || z < chunkPos.method_8328() || z > chunkPos.method_8329()) continue;
                // Packs x into the high 32 bits and z into the low 32; masking z keeps a negative
                // z from flipping x's bits. A column is marked used even when its surface check
                // fails, so it is not retried.
                if (!usedColumns.add(((long) x << 32) ^ (z & 0xFFFFFFFFL))) continue;
                class_2338 spot = surfaceSpot(world, x, z);
                if (spot == null) continue;
                int index = leastPlaced(placed, wanted);
                // -1 means every kind already reached wanted, which ends the whole placement.
                if (index < 0) return;
                class_2248 block = kinds.get(index);
                // Flag 3 updates neighbours and clients; the read-back checks the block actually stuck.
                world.method_8652(spot, block.method_9564(), 3);
                if (world.method_8320(spot).method_26204() != block) {
                    GaldaLix.LOGGER.warn("[GaldaLix] job site at {} REJECTED",
                            spot.method_23854());
                    // A rejected block is not counted and its column stays used.
                    continue;
                }
                placed[index]++;
                done++;
            }
        }
    }

    /**
     * Returns the index of the kind with the fewest placements still below wanted, ties going to
     * the lowest index; placed {1,0,0} with wanted 1 gives 1, and all full gives -1.
     */
    private static int leastPlaced(int[] placed, int wanted) {
        int best = -1;
        for (int i = 0; i < placed.length; i++) {
            if (placed[i] >= wanted) continue;
            if (best < 0 || placed[i] < placed[best]) best = i;
        }
        return best;
    }

    private static class_2338 surfaceSpot(class_3218 world, int x, int z) {
        // The heightmap top gives the first position above the column's surface, which is then
        // checked as a spot.
        int y = world.method_8624(class_2902.class_2903.field_13203, x, z);
        class_2338 pos = new class_2338(x, y, z);
        // Accept only replaceable space over a solid floor without a block entity and with free headroom.
        if (!world.method_8320(pos).method_45474()) return null;
        class_2338 below = pos.method_10074();
        class_2680 floor = world.method_8320(below);
        if (!floor.method_26212(world, below) || world.method_8321(below) != null) return null;
        if (floor.method_26164(class_3481.field_16443) || floor.method_26164(class_3481.field_20341)
                || floor.method_26204() == class_2246.field_10362
                || floor.method_26204() == class_2246.field_16332) return null;
        if (!world.method_8320(pos.method_10084()).method_45474()) return null;
        return pos;
    }

    /**
     * Clips the piece box to this chunk's columns and scans it bottom-up, skipping the lowest
     * unfinishedFloorProtection + 1 layers; box minY 64 with protection 2 starts at 67, leaving 64
     * to 66 intact.
     */
    private static void collectCandidates(class_3218 world, class_3341 box, class_1923 chunkPos, Config cfg, List<class_2338> out) {
        int minX = Math.max(box.method_35415(), chunkPos.method_8326());
        int maxX = Math.min(box.method_35418(), chunkPos.method_8327());
        int minZ = Math.max(box.method_35417(), chunkPos.method_8328());
        int maxZ = Math.min(box.method_35420(), chunkPos.method_8329());
        // The piece does not overlap this chunk.
        if (minX > maxX || minZ > maxZ) return;
        int minY = box.method_35416() + cfg.unfinishedFloorProtection + 1;
        int maxY = box.method_35419();
        // One cursor is reused for every position, so each accepted one is stored through
        // method_10062 rather than the cursor itself.
        class_2338.class_2339 cursor = new class_2338.class_2339();
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    cursor.method_10103(x, y, z);
                    class_2680 state = world.method_8320(cursor);
                    // Blocks with a block entity are skipped, since a task records only a block
                    // state.
                    if (isRemovable(state) && world.method_8321(cursor) == null) {
                        out.add(cursor.method_10062());
                        if (out.size() > 256) return;
                    }
                }
            }
        }
    }

    /**
     * Exclusions run first, so air, the excluded tags, field_16332, field_17563 and any job-site
     * block stay put even if an allowed tag also lists them; only then do the allow lists decide.
     */
    private static boolean isRemovable(class_2680 state) {
        if (state.method_26215()) return false;
        if (state.method_26164(class_3481.field_16443)) return false;
        if (state.method_26164(class_3481.field_15495)) return false;
        if (state.method_26164(class_3481.field_20341)) return false;
        if (state.method_26164(RepairFilter.SAPLINGS)) return false;
        if (state.method_26204() == class_2246.field_16332) return false;
        if (state.method_26204() == class_2246.field_17563) return false;
        if (isJobSite(state)) return false;
        for (class_6862<class_2248> tag : ALLOWED_TAGS) {
            if (state.method_26164(tag)) return true;
        }
        return ALLOWED_BLOCKS.contains(state.method_26204());
    }

    private static String villageTypeOf(class_3218 world, class_3449 start) {
        class_2378<class_3195> registry = world.method_30349().method_30530(class_7924.field_41246);
        // Returns the structure id's path, or "plains" when the registry has no id for it.
        class_2960 id = registry.method_10221(start.method_16656());
        return id == null ? "plains" : id.method_12832();
    }

    /**
     * A block counts as a job site exactly when poiKeyFor maps it, so both methods follow the same
     * block list.
     */
    public static boolean isJobSite(class_2680 state) {
        return poiKeyFor(state.method_26204()) != null;
    }

    /**
     * SHOP_COUNTER is mapped here though placeJobSites never places it, so isJobSite and
     * isRemovable still protect shop counters.
     */
    public static class_5321<class_4158> poiKeyFor(class_2248 block) {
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

    /**
     * Cleared chunks are not marked processed, so they can be queued again when they next load.
     */
    public static void clearQueue() {
        QUEUE.clear();
    }
}
