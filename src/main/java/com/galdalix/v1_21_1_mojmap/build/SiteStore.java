/*
 * Keeps three maps per dimension in memory: construction sites, processed chunk keys and known
 * village keys. It writes them to one compressed NBT file under the world's data folder. Mutators
 * set a dirty flag that saveIfDirty checks, and save clears it only after a successful write. load
 * clears all three maps and refills them from the file, skipping sites with no tasks and no
 * scaffold. findSite picks a site for a builder by distance, favouring repair sites, while prune
 * removes finished sites and save leaves them out.
 */
package com.galdalix.v1_21_1_mojmap.build;

import com.galdalix.v1_21_1_mojmap.GaldaLix;
import com.galdalix.v1_21_1_mojmap.compat.Compat;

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
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;

/** Persists known villages, processed chunks and construction sites. */
public final class SiteStore {

    /**
     * Single shared store; its state spans every dimension and persists until clear or load resets
     * it.
     */
    public static final SiteStore INSTANCE = new SiteStore();

    /**
     * Written as the root "V" entry; load accepts versions 1 through this value and ignores any
     * other file.
     */
    private static final int DATA_VERSION = 2;
    private static final long[] EMPTY_LONGS = new long[0];

    /**
     * Lists are created on demand by sites(), so a dimension missing here simply has no sites.
     */
    private final Map<ResourceKey<Level>, List<BuildSite>> sites = new HashMap<>();
    /**
     * Keys come from Compat.chunkKey, so checks and marks must both go through it to match.
     */
    private final Map<ResourceKey<Level>, Set<Long>> processedChunks = new HashMap<>();
    /** Villages already seen, by their key. */
    private final Map<ResourceKey<Level>, Set<Long>> knownVillages = new HashMap<>();
    /**
     * Edits made through BuildSite's own methods do not touch this flag; markDirty exists for
     * those.
     */
    private boolean dirty;

    private SiteStore() {
    }

    public List<BuildSite> sites(ServerLevel world) {
        // Returns the live list and stores an empty one for a new dimension, so a caller adding to
        // it changes the store without setting dirty.
        return sites.computeIfAbsent(world.dimension(), k -> new ArrayList<>());
    }

    public boolean isChunkProcessed(ServerLevel world, ChunkPos pos) {
        // Uses get rather than computeIfAbsent so a query never creates an entry.
        Set<Long> set = processedChunks.get(world.dimension());
        return set != null && set.contains(Compat.chunkKey(pos));
    }

    public void markChunkProcessed(ServerLevel world, ChunkPos pos) {
        processedChunks.computeIfAbsent(world.dimension(), k -> new HashSet<>()).add(Compat.chunkKey(pos));
        dirty = true;
    }

    /** Records a village and tells whether it is new. */
    public boolean claimVillage(ServerLevel world, long villageKey) {
        Set<Long> set = knownVillages.computeIfAbsent(world.dimension(), k -> new HashSet<>());
        // Set.add returns false for a key already present, so a repeat claim reports the village
        // as not new and leaves dirty unchanged.
        if (!set.add(villageKey)) {
            return false;
        }
        dirty = true;
        return true;
    }

    public int knownVillageCount() {
        int n = 0;
        // Sums across all dimensions.
        for (Set<Long> s : knownVillages.values()) {
            n += s.size();
        }
        return n;
    }

    public void addSite(ServerLevel world, BuildSite site) {
        // A site with no tasks and no scaffold is dropped rather than stored.
        if (!site.isDone()) {
            sites(world).add(site);
            dirty = true;
        }
    }

    /** Marks the data as changed so the next {@link #saveIfDirty} writes it. */
    public void markDirty() {
        dirty = true;
    }

    /**
     * The best site within [radius] that is not done, not blocked and claimable by [who];
     * repair sites count at a quarter of their squared distance. With [repairOnly] only
     * repair sites are considered.
     */
    public BuildSite findSite(ServerLevel world, BlockPos from, double radius, UUID who,
                              long now, boolean repairOnly) {
        List<BuildSite> list = sites.get(world.dimension());
        // No entry means no site was ever requested or loaded for this dimension.
        if (list == null) {
            return null;
        }
        // Starting at radius squared means only a score strictly below it wins. A plain site
        // exactly on the radius edge is never chosen, while a repair site there still scores a
        // quarter of that and can win.
        double best = radius * radius;
        BuildSite bestSite = null;
        for (BuildSite site : list) {
            if (site.isDone() || site.isBlocked(now) || !site.isClaimable(who, now)) {
                continue;
            }
            if (repairOnly && !site.isRepair()) {
                continue;
            }
            // The squared distance is three-dimensional, so height difference counts too.
            double d = site.anchor().distSqr(from);
            if (d > radius * radius) {
                continue;
            }
            // Quartering the squared distance equals halving the distance. A repair site 20 blocks
            // away (d 400, score 100) beats a build site 12 blocks away (d 144).
            double score = site.isRepair() ? d * 0.25 : d;
            if (score < best) {
                best = score;
                bestSite = site;
            }
        }
        return bestSite;
    }

    /** Unfinished repair sites within [radius] of [from]. */
    public int repairJobsNear(ServerLevel world, BlockPos from, double radius) {
        List<BuildSite> list = sites.get(world.dimension());
        if (list == null) {
            return 0;
        }
        double r2 = radius * radius;
        int n = 0;
        for (BuildSite site : list) {
            // Finished repair sites still in the list are not counted.
            if (!site.isDone() && site.isRepair() && site.anchor().distSqr(from) <= r2) {
                n++;
            }
        }
        return n;
    }

    public void prune() {
        for (List<BuildSite> list : sites.values()) {
            // removeIf reports whether anything was removed, so dirty is set only when a finished
            // site was actually dropped.
            if (list.removeIf(BuildSite::isDone)) {
                dirty = true;
            }
        }
    }

    public int totalSites() {
        int n = 0;
        for (List<BuildSite> l : sites.values()) {
            n += l.size();
        }
        return n;
    }

    public int totalRemainingBlocks() {
        int n = 0;
        for (List<BuildSite> l : sites.values()) {
            for (BuildSite s : l) {
                // Counts queued tasks only; scaffold blocks awaiting removal are not included.
                n += s.remainingCount();
            }
        }
        return n;
    }

    public void clear() {
        sites.clear();
        processedChunks.clear();
        knownVillages.clear();
        // Setting dirty makes the next saveIfDirty write a file with no dimensions, replacing the
        // stored data.
        dirty = true;
    }

    private static Path file(MinecraftServer server) {
        // Resolves to data/galdalix_sites.nbt under the world's root folder.
        return server.getWorldPath(LevelResource.ROOT).resolve("data").resolve("galdalix_sites.nbt");
    }

    public void load(MinecraftServer server) {
        // Everything is reset and dirty is cleared first, so a missing or rejected file leaves an
        // empty store that is not written until something changes.
        sites.clear();
        processedChunks.clear();
        knownVillages.clear();
        dirty = false;
        Path path = file(server);
        if (!Files.exists(path)) {
            return;
        }
        try {
            // The accounter caps the read at 64 MiB (64 * 1024 * 1024); exceeding it aborts the
            // read into the catch below.
            CompoundTag root = NbtIo.readCompressed(path, NbtAccounter.create(64 * 1024 * 1024));
            // A missing "V" reads as 0, so a file without it is rejected as a mismatch.
            int version = root.getInt("V");
            if (version < 1 || version > DATA_VERSION) {
                GaldaLix.LOGGER.warn("[GaldaLix] site data version mismatch, ignoring it");
                return;
            }
            DefaultedRegistry<Block> blockLookup = BuiltInRegistries.BLOCK;
            ListTag worlds = root.getList("W", Tag.TAG_COMPOUND);
            for (int i = 0; i < worlds.size(); i++) {
                CompoundTag wNbt = worlds.getCompound(i);
                ResourceLocation dimId = ResourceLocation.tryParse(wNbt.getString("d"));
                // A malformed dimension id skips that dimension entirely, including its chunks and
                // villages.
                if (dimId == null) {
                    continue;
                }
                ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, dimId);

                List<BuildSite> list = new ArrayList<>();
                ListTag siteList = wNbt.getList("S", Tag.TAG_COMPOUND);
                for (int s = 0; s < siteList.size(); s++) {
                    CompoundTag sNbt = siteList.getCompound(s);
                    BlockPos anchor = BlockPos.of(sNbt.getLong("a"));
                    List<BuildSite.Task> tasks = new ArrayList<>();
                    ListTag taskList = sNbt.getList("T", Tag.TAG_COMPOUND);
                    for (int t = 0; t < taskList.size(); t++) {
                        CompoundTag tNbt = taskList.getCompound(t);
                        BlockState state = Compat.blockStateFromNbt(tNbt.getCompound("s"));
                        tasks.add(new BuildSite.Task(BlockPos.of(tNbt.getLong("p")), state));
                    }
                    long[] scaffold = sNbt.getLongArray("sc");
                    // Matches addSite: a site with nothing left to place or tear down is not
                    // restored.
                    if (tasks.isEmpty() && scaffold.length == 0) {
                        continue;
                    }
                    // A missing "r" flag reads as false, giving a regular build site.
                    BuildSite site = new BuildSite(anchor, tasks, sNbt.getBoolean("r"));
                    for (long packed : scaffold) {
                        site.addScaffold(BlockPos.of(packed));
                    }
                    list.add(site);
                }
                // put replaces, so a dimension listed twice keeps only its last entry.
                sites.put(key, list);

                Set<Long> done = new HashSet<>();
                for (long c : wNbt.getLongArray("C")) {
                    done.add(c);
                }
                processedChunks.put(key, done);

                Set<Long> villages = new HashSet<>();
                for (long v : wNbt.getLongArray("V")) {
                    villages.add(v);
                }
                knownVillages.put(key, villages);
            }
            GaldaLix.LOGGER.info("[GaldaLix] loaded {} build sites ({} blocks left to place)",
                    totalSites(), totalRemainingBlocks());
        } catch (IOException | RuntimeException e) {
            // Dimensions read before the failure stay loaded, so a read error can leave a partly
            // filled store.
            GaldaLix.LOGGER.error("[GaldaLix] could not read site data", e);
        }
    }

    public void save(MinecraftServer server) {
        Path path = file(server);
        try {
            Files.createDirectories(path.getParent());
            CompoundTag root = new CompoundTag();
            root.putInt("V", DATA_VERSION);
            ListTag worlds = new ListTag();
            // The union of keys means a dimension with only chunks or villages and no sites is
            // still written.
            Set<ResourceKey<Level>> keys = new HashSet<>(sites.keySet());
            keys.addAll(processedChunks.keySet());
            keys.addAll(knownVillages.keySet());
            for (ResourceKey<Level> key : keys) {
                CompoundTag wNbt = new CompoundTag();
                wNbt.putString("d", key.location().toString());

                ListTag siteList = new ListTag();
                for (BuildSite site : sites.getOrDefault(key, List.of())) {
                    // Finished sites are left out of the file but stay in memory until prune
                    // removes them.
                    if (site.isDone()) {
                        continue;
                    }
                    CompoundTag sNbt = new CompoundTag();
                    sNbt.putLong("a", site.anchor().asLong());
                    sNbt.putBoolean("r", site.isRepair());
                    ListTag taskList = new ListTag();
                    for (BuildSite.Task task : site.remaining()) {
                        CompoundTag tNbt = new CompoundTag();
                        tNbt.putLong("p", task.pos().asLong());
                        // Stores the full state, properties included, so the same variant is
                        // rebuilt on load.
                        tNbt.put("s", NbtUtils.writeBlockState(task.state()));
                        taskList.add(tNbt);
                    }
                    sNbt.put("T", taskList);
                    List<BlockPos> scaffold = site.scaffold();
                    long[] scaffoldArr = new long[scaffold.size()];
                    for (int s = 0; s < scaffold.size(); s++) {
                        scaffoldArr[s] = scaffold.get(s).asLong();
                    }
                    sNbt.putLongArray("sc", scaffoldArr);
                    siteList.add(sNbt);
                }
                wNbt.put("S", siteList);

                // getOrDefault avoids creating map entries while saving.
                Set<Long> done = processedChunks.getOrDefault(key, Set.of());
                long[] arr = new long[done.size()];
                int i = 0;
                for (long c : done) {
                    arr[i++] = c;
                }
                wNbt.putLongArray("C", arr);

                Set<Long> villages = knownVillages.getOrDefault(key, Set.of());
                long[] varr = new long[villages.size()];
                int j = 0;
                for (long v : villages) {
                    varr[j++] = v;
                }
                wNbt.putLongArray("V", varr);
                worlds.add(wNbt);
            }
            root.put("W", worlds);
            NbtIo.writeCompressed(root, path);
            // Reached only after the write returns; on an error dirty stays set, so the next
            // saveIfDirty tries again.
            dirty = false;
        } catch (IOException | RuntimeException e) {
            GaldaLix.LOGGER.error("[GaldaLix] could not write site data", e);
        }
    }

    public void saveIfDirty(MinecraftServer server) {
        // Skips the write when nothing has set dirty since the last load or successful save.
        if (dirty) {
            save(server);
        }
    }

}
