/*
 * Keeps three kinds of state for each dimension in one shared instance: the list of build sites,
 * the keys of chunks already swept, and the keys of villages that already had a growth request.
 * Methods that change this state set a dirty flag, and saveIfDirty writes everything to one
 * compressed NBT file in the world's data folder. load wipes memory first and then fills it from
 * that file. findSite chooses a site for a builder, while prune and save drop finished sites.
 */
package com.galdalix.v1_21_11_mojmap.build;

import com.galdalix.v1_21_11_mojmap.GaldaLix;
import com.galdalix.v1_21_11_mojmap.compat.Compat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;

/**
 * All build sites in the world, persisted as one compressed NBT file per server.
 * Changes only mark the store dirty; it is written out when saved.
 */
public final class SiteStore {
    /**
     * Single shared instance, and load replaces its contents for the running server.
     */
    public static final SiteStore INSTANCE = new SiteStore();

    /**
     * Written as "V" at the root; load accepts only versions from 1 up to this value.
     */
    private static final int DATA_VERSION = 2;
    /**
     * Fallback when an array tag is missing from the file.
     */
    private static final long[] EMPTY_LONGS = new long[0];

    private final Map<ResourceKey<Level>, List<BuildSite>> sites = new HashMap<>();
    /** Chunks already swept for constructions - the cheap "is this new?" test. */
    private final Map<ResourceKey<Level>, Set<Long>> processedChunks = new HashMap<>();
    /** Villages this world already had growth requests for; persisted with the sites. */
    private final Map<ResourceKey<Level>, Set<Long>> knownVillages = new HashMap<>();

    /**
     * Cleared only by load or after a successful write, so a failed save keeps it set.
     */
    private boolean dirty;

    private SiteStore() {
    }

    /**
     * Returns the live list and creates an empty one if needed; adding to it directly does not set
     * dirty, so such callers must call markDirty.
     */
    public List<BuildSite> sites(ServerLevel world) {
        return sites.computeIfAbsent(world.dimension(), k -> new ArrayList<>());
    }

    public boolean isChunkProcessed(ServerLevel world, ChunkPos pos) {
        Set<Long> set = processedChunks.get(world.dimension());
        // A dimension with no set yet counts as unprocessed.
        return set != null && set.contains(Compat.chunkKey(pos));
    }

    public void markChunkProcessed(ServerLevel world, ChunkPos pos) {
        processedChunks.computeIfAbsent(world.dimension(), k -> new HashSet<>())
                .add(Compat.chunkKey(pos));
        dirty = true;
    }

    /** True when this village had no growth request before -- and records it. */
    public boolean claimVillage(ServerLevel world, long villageKey) {
        Set<Long> set = knownVillages.computeIfAbsent(world.dimension(), k -> new HashSet<>());
        // Set.add returns false for a key already present, so a repeat call returns false and
        // leaves dirty unchanged.
        if (!set.add(villageKey)) return false;
        dirty = true;
        return true;
    }

    public int knownVillageCount() {
        int n = 0;
        for (Set<Long> s : knownVillages.values()) n += s.size();
        return n;
    }

    public void addSite(ServerLevel world, BuildSite site) {
        // Finished sites are never stored.
        if (!site.isDone()) {
            sites(world).add(site);
            dirty = true;
        }
    }

    public void markDirty() {
        dirty = true;
    }

    /** Closest open site within maxDist of the builder, with repair sites counted as nearer. */
    public BuildSite findSite(ServerLevel world, BlockPos from, double maxDist,
                              UUID builder, long gameTime, boolean repairOnly) {
        // Uses get rather than sites(), so a lookup never creates an empty list.
        List<BuildSite> list = sites.get(world.dimension());
        if (list == null) return null;
        // Squared distances avoid square roots, and starting best at the squared limit means only
        // sites in range can win.
        double best = maxDist * maxDist;
        BuildSite bestSite = null;
        for (BuildSite site : list) {
            if (site.isDone() || site.isBlocked(gameTime)) continue;
            if (!site.isClaimable(builder, gameTime)) continue;
            if (repairOnly && !site.isRepair()) continue;
            double d = site.anchor().distSqr(from);
            // The range test uses the raw distance, so the repair discount below never reaches
            // past maxDist.
            if (d > maxDist * maxDist) continue;
            // Work on what has fallen sorts ahead of new construction.
            double score = site.isRepair() ? d * 0.25 : d;
            // Strict comparison keeps the earlier site in list order when scores tie.
            if (score < best) {
                best = score;
                bestSite = site;
            }
        }
        return bestSite;
    }

    /** How many pending repair jobs lie within the radius. */
    public int repairJobsNear(ServerLevel world, BlockPos from, double radius) {
        List<BuildSite> list = sites.get(world.dimension());
        if (list == null) return 0;
        // Inclusive bound, so a site exactly at the radius counts.
        double r2 = radius * radius;
        int n = 0;
        for (BuildSite site : list)
            if (!site.isDone() && site.isRepair() && site.anchor().distSqr(from) <= r2) n++;
        return n;
    }

    /**
     * removeIf reports whether anything was removed, and only then is the store marked dirty.
     */
    public void prune() {
        for (List<BuildSite> list : sites.values())
            if (list.removeIf(BuildSite::isDone))
                dirty = true;
    }

    public int totalSites() {
        int n = 0;
        for (List<BuildSite> list : sites.values()) n += list.size();
        return n;
    }

    public int totalRemainingBlocks() {
        int n = 0;
        for (List<BuildSite> list : sites.values())
            for (BuildSite site : list) n += site.remainingCount();
        return n;
    }

    public void clear() {
        sites.clear();
        processedChunks.clear();
        knownVillages.clear();
        // Marked dirty so the next saveIfDirty writes the emptied state over the old file.
        dirty = true;
    }

    // --- persistence ---

    private static Path file(MinecraftServer server) {
        // Resolves to data/galdalix_sites.nbt under the world's root folder.
        return server.getWorldPath(LevelResource.ROOT)
                .resolve("data").resolve("galdalix_sites.nbt");
    }

    public void load(MinecraftServer server) {
        // Cleared before the existence check, so a missing file leaves an empty store that is not
        // dirty.
        sites.clear();
        processedChunks.clear();
        knownVillages.clear();
        dirty = false;
        Path path = file(server);
        if (!Files.exists(path)) return;
        try {
            CompoundTag root = NbtIo.readCompressed(path,
                    NbtAccounter.create(64L * 1024 * 1024));
            // A missing version reads as 0 and is rejected, leaving the store empty.
            int version = root.getIntOr("V", 0);
            // Only versions 1 up to the current one are understood.
            if (version < 1 || version > DATA_VERSION) {
                GaldaLix.LOGGER.warn(
                        "[GaldaLix] site data version mismatch, ignoring it");
                return;
            }
            DefaultedRegistry<Block> blockLookup = BuiltInRegistries.BLOCK;
            ListTag worlds = root.getListOrEmpty("W");
            for (int i = 0; i < worlds.size(); i++) {
                CompoundTag wNbt = worlds.getCompoundOrEmpty(i);
                Identifier dimId = Identifier.tryParse(wNbt.getStringOr("d", ""));
                // An unparsable dimension id skips that whole world entry, including its chunk and
                // village keys.
                if (dimId == null) continue;
                ResourceKey<Level> key = ResourceKey.create(
                        Registries.DIMENSION, dimId);

                List<BuildSite> list = new ArrayList<>();
                ListTag siteList = wNbt.getListOrEmpty("S");
                for (int s = 0; s < siteList.size(); s++) {
                    CompoundTag sNbt = siteList.getCompoundOrEmpty(s);
                    // A missing anchor reads as packed 0.
                    BlockPos anchor = BlockPos.of(sNbt.getLongOr("a", 0));
                    List<BuildSite.Task> tasks = new ArrayList<>();
                    ListTag taskList = sNbt.getListOrEmpty("T");
                    for (int t = 0; t < taskList.size(); t++) {
                        CompoundTag tNbt = taskList.getCompoundOrEmpty(t);
                        BlockState state = Compat.blockStateFromNbt(
                                tNbt.getCompoundOrEmpty("s"));
                        tasks.add(new BuildSite.Task(BlockPos.of(tNbt.getLongOr("p", 0)), state));
                    }
                    long[] scaffold = sNbt.getLongArray("sc").orElse(EMPTY_LONGS);
                    // Drops entries with no tasks and no scaffolding, the same condition as
                    // BuildSite.isDone.
                    if (tasks.isEmpty() && scaffold.length == 0) continue;
                    BuildSite site = new BuildSite(anchor, tasks, sNbt.getBooleanOr("r", false));
                    // Scaffold positions are added in saved order, so topScaffold returns the last
                    // one saved.
                    for (long packed : scaffold) site.addScaffold(BlockPos.of(packed));
                    list.add(site);
                }
                // put replaces any earlier list, so if a dimension appears twice the later entry
                // wins.
                sites.put(key, list);

                Set<Long> done = new HashSet<>();
                for (long c : wNbt.getLongArray("C").orElse(EMPTY_LONGS)) done.add(c);
                processedChunks.put(key, done);

                Set<Long> villages = new HashSet<>();
                for (long v : wNbt.getLongArray("V").orElse(EMPTY_LONGS)) villages.add(v);
                knownVillages.put(key, villages);
            }
            GaldaLix.LOGGER.info(
                    "[GaldaLix] loaded {} build sites ({} blocks left to place)",
                    totalSites(), totalRemainingBlocks());
        } catch (IOException | RuntimeException e) {
            // Worlds read before the failure stay loaded, so the store may hold part of the file.
            GaldaLix.LOGGER.error(
                    "[GaldaLix] could not read site data", e);
        }
    }

    public void save(MinecraftServer server) {
        Path path = file(server);
        try {
            // Creates the data folder on first save.
            Files.createDirectories(path.getParent());
            CompoundTag root = new CompoundTag();
            root.putInt("V", DATA_VERSION);

            ListTag worlds = new ListTag();
            // Union of all three key sets, so a dimension holding only chunk or village keys is
            // still written.
            Set<ResourceKey<Level>> keys = new HashSet<>(sites.keySet());
            keys.addAll(processedChunks.keySet());
            keys.addAll(knownVillages.keySet());
            for (ResourceKey<Level> key : keys) {
                CompoundTag wNbt = new CompoundTag();
                wNbt.putString("d", key.identifier().toString());

                ListTag siteList = new ListTag();
                // Dimensions with no site list write an empty "S" list.
                for (BuildSite site : sites.getOrDefault(key, List.of())) {
                    // Never persist finished sites: they have no work left.
                    if (site.isDone()) continue;
                    CompoundTag sNbt = new CompoundTag();
                    sNbt.putLong("a", site.anchor().asLong());
                    sNbt.putBoolean("r", site.isRepair());
                    ListTag taskList = new ListTag();
                    for (BuildSite.Task task : site.remaining()) {
                        CompoundTag tNbt = new CompoundTag();
                        tNbt.putLong("p", task.pos().asLong());
                        // States are written with NbtUtils and read back through
                        // Compat.blockStateFromNbt.
                        tNbt.put("s", NbtUtils.writeBlockState(task.state()));
                        taskList.add(tNbt);
                    }
                    sNbt.put("T", taskList);
                    List<BlockPos> scaffold = site.scaffold();
                    long[] scaffoldArr = new long[scaffold.size()];
                    for (int s = 0; s < scaffold.size(); s++) scaffoldArr[s] = scaffold.get(s).asLong();
                    // Packed positions keep list order, which load relies on for topScaffold.
                    sNbt.putLongArray("sc", scaffoldArr);
                    siteList.add(sNbt);
                }
                wNbt.put("S", siteList);

                Set<Long> done = processedChunks.getOrDefault(key, Set.of());
                long[] arr = new long[done.size()];
                int i = 0;
                for (long c : done) arr[i++] = c;
                // HashSet order is arbitrary, so the array order can differ between saves, but
                // load reads it back into a set.
                wNbt.putLongArray("C", arr);

                Set<Long> villages = knownVillages.getOrDefault(key, Set.of());
                long[] varr = new long[villages.size()];
                int j = 0;
                for (long v : villages) varr[j++] = v;
                wNbt.putLongArray("V", varr);

                worlds.add(wNbt);
            }
            root.put("W", worlds);

            NbtIo.writeCompressed(root, path);
            // Reached only after the write succeeds, so a failed write leaves the store dirty and
            // saveIfDirty tries again.
            dirty = false;
        } catch (IOException | RuntimeException e) {
            GaldaLix.LOGGER.error(
                    "[GaldaLix] could not write site data", e);
        }
    }

    public void saveIfDirty(MinecraftServer server) {
        // Skips disk writes when nothing has changed since the last load or save.
        if (dirty) save(server);
    }
}
