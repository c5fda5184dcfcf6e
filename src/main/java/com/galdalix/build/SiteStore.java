/*
 * Keeps three per-dimension maps in one shared instance and persists them to a single NBT file.
 * Each mutator here sets a dirty flag, and saveIfDirty writes only when the flag is set. Changes
 * made through the live list from sites() or directly to a BuildSite are not seen here, so callers
 * use markDirty for those. load first empties all three maps and then refills them from disk,
 * which discards anything held in memory. findSite and repairJobsNear read the same site lists
 * that prune later trims of finished sites.
 */
package com.galdalix.build;

import com.galdalix.GaldaLix;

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

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2512;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_7922;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Persistent registry, per dimension, of:
 * - queued build and repair sites still owing blocks,
 * - the chunks already processed,
 * - the villages already claimed.
 *
 * Stored as one NBT file per save (galdalix_sites.nbt), with a version number.
 */
public final class SiteStore {
    /**
     * The one shared store; its maps outlive a server, so load or clear resets them.
     */
    public static final SiteStore INSTANCE = new SiteStore();

    /**
     * load accepts versions 1 through this value, and save always writes this value.
     */
    private static final int DATA_VERSION = 2;
    /**
     * Fallback when a long-array tag is absent.
     */
    private static final long[] EMPTY_LONGS = new long[0];

    private final Map<class_5321<class_1937>, List<BuildSite>> sites = new HashMap<>();
    private final Map<class_5321<class_1937>, Set<Long>> processedChunks = new HashMap<>();
    private final Map<class_5321<class_1937>, Set<Long>> knownVillages = new HashMap<>();
    /**
     * Cleared only by a successful save or by the start of load.
     */
    private boolean dirty;

    private SiteStore() {
    }

    public List<BuildSite> sites(class_3218 level) {
        // Creates the list on first access, so callers can add to it. It is the live list, and
        // adding to it does not mark the store dirty.
        return sites.computeIfAbsent(level.method_27983(), k -> new ArrayList<>());
    }

    public boolean isChunkProcessed(class_3218 level, class_1923 pos) {
        Set<Long> set = processedChunks.get(level.method_27983());
        // Keyed by the chunk position's packed long; an unseen dimension reports false without
        // creating a set.
        return set != null && set.contains(pos.method_8324());
    }

    public void markChunkProcessed(class_3218 level, class_1923 pos) {
        processedChunks.computeIfAbsent(level.method_27983(), k -> new HashSet<>())
            .add(pos.method_8324());
        dirty = true;
    }

    /** Records a village; true if it was not known yet. */
    public boolean claimVillage(class_3218 level, long villageKey) {
        // A duplicate key returns false and leaves dirty untouched.
        Set<Long> set = knownVillages.computeIfAbsent(
            level.method_27983(), k -> new HashSet<>());
        if (!set.add(villageKey)) {
            return false;
        }
        dirty = true;
        return true;
    }

    public int knownVillageCount() {
        int count = 0;
        for (Set<Long> set : knownVillages.values()) {
            count += set.size();
        }
        return count;
    }

    public void addSite(class_3218 level, BuildSite site) {
        // Sites with no tasks and no scaffold are never stored.
        if (site.isDone()) {
            return;
        }
        sites(level).add(site);
        dirty = true;
    }

    public void markDirty() {
        dirty = true;
    }

    /**
     * Best open, unblocked site within the radius that who may claim,
     * measured from its anchor; repair sites count at a quarter of their
     * squared distance.
     */
    public BuildSite findSite(class_3218 level, class_2338 from, double radius,
                              UUID who, long now, boolean repairsOnly) {
        List<BuildSite> list = sites.get(level.method_27983());
        if (list == null) {
            return null;
        }
        // best starts at radius squared, so a site must score strictly below it. A build site at
        // exactly the radius scores equal and is not chosen.
        double best = radius * radius;
        BuildSite bestSite = null;
        for (BuildSite site : list) {
            if (site.isDone() || site.isBlocked(now)
                || !site.isClaimable(who, now)
                || (repairsOnly && !site.isRepair())) {
                continue;
            }
            double d = site.anchor().method_10262(from);
            // The range test uses the raw squared distance, so the repair discount never extends
            // reach.
            if (d > radius * radius) {
                continue;
            }
            // Worked example: a repair site 20 blocks away has d = 400 and scores 100, which beats
            // a build site 12 blocks away with score 144.
            double score = site.isRepair() ? d * 0.25 : d;
            if (score < best) {
                best = score;
                bestSite = site;
            }
        }
        return bestSite;
    }

    /** Open repair sites within the radius, blocked ones included. */
    public int repairJobsNear(class_3218 level, class_2338 from, double radius) {
        // Unlike findSite, this counts blocked and claimed repair sites too.
        List<BuildSite> list = sites.get(level.method_27983());
        if (list == null) {
            return 0;
        }
        double r2 = radius * radius;
        int count = 0;
        for (BuildSite site : list) {
            if (!site.isDone() && site.isRepair()
                && site.anchor().method_10262(from) <= r2) {
                count++;
            }
        }
        return count;
    }

    public void prune() {
        // Dirty is set only if some list actually lost a site.
        for (List<BuildSite> list : sites.values()) {
            if (list.removeIf(BuildSite::isDone)) {
                dirty = true;
            }
        }
    }

    public int totalSites() {
        int total = 0;
        for (List<BuildSite> list : sites.values()) {
            total += list.size();
        }
        return total;
    }

    public int totalRemainingBlocks() {
        int total = 0;
        for (List<BuildSite> list : sites.values()) {
            for (BuildSite site : list) {
                total += site.remainingCount();
            }
        }
        return total;
    }

    public void clear() {
        sites.clear();
        processedChunks.clear();
        knownVillages.clear();
        // Dirty so the next saveIfDirty writes out the emptied state.
        dirty = true;
    }

    private static Path file(MinecraftServer server) {
        // The file sits in the data folder below the directory the server resolves for that
        // constant.
        return server.method_27050(class_5218.field_24188)
            .resolve("data")
            .resolve("galdalix_sites.nbt");
    }

    public void load(MinecraftServer server) {
        // Clearing first means that a missing file, a bad version or a read error leaves an empty
        // store that is not dirty.
        sites.clear();
        processedChunks.clear();
        knownVillages.clear();
        dirty = false;

        Path file = file(server);
        if (!Files.exists(file)) {
            return;
        }
        try {
            // The read is capped at 64 * 1024 * 1024 = 67,108,864 bytes; a larger file throws and
            // is caught below.
            class_2487 root = class_2507.method_30613(
                file, class_2505.method_53899(64 * 1024 * 1024L));
            // A missing version tag reads as 0 and is rejected along with any newer version.
            int version = root.method_68083("V", 0);
            if (version < 1 || version > DATA_VERSION) {
                GaldaLix.LOGGER.warn("[GaldaLix] site data version mismatch, ignoring it");
                return;
            }

            class_7922<class_2248> blocks = class_7923.field_41175;
            class_2499 worlds = root.method_68569("W");
            for (int i = 0; i < worlds.size(); i++) {
                class_2487 wNbt = worlds.method_68582(i);
                class_2960 dimId = class_2960.method_12829(wNbt.method_68564("d", ""));
                // An id that fails to parse gives null, and that whole dimension entry is skipped.
                if (dimId == null) {
                    continue;
                }
                class_5321<class_1937> key =
                    class_5321.method_29179(class_7924.field_41223, dimId);

                List<BuildSite> list = new ArrayList<>();
                class_2499 siteList = wNbt.method_68569("S");
                for (int s = 0; s < siteList.size(); s++) {
                    class_2487 sNbt = siteList.method_68582(s);
                    // A missing anchor or task position reads as 0L and decodes from that packed
                    // value.
                    class_2338 anchor = class_2338.method_10092(sNbt.method_68080("a", 0L));
                    List<BuildSite.Task> tasks = new ArrayList<>();
                    class_2499 taskList = sNbt.method_68569("T");
                    for (int t = 0; t < taskList.size(); t++) {
                        class_2487 tNbt = taskList.method_68582(t);
                        // Block states are decoded against the block registry.
                        class_2680 state = class_2512.method_10681(
                            blocks, tNbt.method_68568("s"));
                        tasks.add(new BuildSite.Task(
                            class_2338.method_10092(tNbt.method_68080("p", 0L)), state));
                    }
                    long[] scaffold = sNbt.method_10565("sc").orElse(EMPTY_LONGS);
                    // Matches addSite by not recreating sites that have nothing left.
                    if (!tasks.isEmpty() || scaffold.length > 0) {
                        BuildSite site =
                            new BuildSite(anchor, tasks, sNbt.method_68566("r", false));
                        for (long packed : scaffold) {
                            site.addScaffold(class_2338.method_10092(packed));
                        }
                        list.add(site);
                    }
                }
                // put replaces any earlier entry, so a repeated dimension id keeps only its last
                // entry.
                sites.put(key, list);

                Set<Long> set = new HashSet<>();
                for (long packed : wNbt.method_10565("C").orElse(EMPTY_LONGS)) {
                    set.add(packed);
                }
                processedChunks.put(key, set);

                Set<Long> villages = new HashSet<>();
                for (long packed : wNbt.method_10565("V").orElse(EMPTY_LONGS)) {
                    villages.add(packed);
                }
                knownVillages.put(key, villages);
            }
            GaldaLix.LOGGER.info("[GaldaLix] loaded {} build sites ({} blocks left to place)",
                totalSites(), totalRemainingBlocks());
        } catch (IOException | RuntimeException e) {
            GaldaLix.LOGGER.error("[GaldaLix] could not read site data", e);
        }
    }

    public void save(MinecraftServer server) {
        Path file = file(server);
        try {
            Files.createDirectories(file.getParent());
            class_2487 root = new class_2487();
            root.method_10569("V", DATA_VERSION);

            class_2499 worlds = new class_2499();
            // The union of keys ensures that a dimension with only chunks or villages is still
            // written.
            Set<class_5321<class_1937>> keys = new HashSet<>(sites.keySet());
            keys.addAll(processedChunks.keySet());
            keys.addAll(knownVillages.keySet());
            for (class_5321<class_1937> key : keys) {
                class_2487 wNbt = new class_2487();
                wNbt.method_10582("d", key.method_29177().toString());

                class_2499 siteList = new class_2499();
                for (BuildSite site : sites.getOrDefault(key, List.of())) {
                    // Finished sites are dropped on write even if prune has not run.
                    if (site.isDone()) {
                        continue;
                    }
                    class_2487 sNbt = new class_2487();
                    sNbt.method_10544("a", site.anchor().method_10063());
                    sNbt.method_10556("r", site.isRepair());
                    class_2499 taskList = new class_2499();
                    for (BuildSite.Task task : site.remaining()) {
                        class_2487 tNbt = new class_2487();
                        tNbt.method_10544("p", task.pos().method_10063());
                        tNbt.method_10566("s", class_2512.method_10686(task.state()));
                        taskList.add(tNbt);
                    }
                    sNbt.method_10566("T", taskList);
                    List<class_2338> scaffold = site.scaffold();
                    // Array order matches list order, so the scaffold's last entry, which
                    // topScaffold returns, is the same after reload.
                    long[] scaffoldArr = new long[scaffold.size()];
                    for (int s = 0; s < scaffold.size(); s++) {
                        scaffoldArr[s] = scaffold.get(s).method_10063();
                    }
                    sNbt.method_10564("sc", scaffoldArr);
                    siteList.add(sNbt);
                }
                wNbt.method_10566("S", siteList);

                Set<Long> set = processedChunks.getOrDefault(key, Set.of());
                // Set iteration order is arbitrary, which is harmless because load reads the
                // values back into a set.
                long[] chunks = new long[set.size()];
                int i = 0;
                for (long packed : set) {
                    chunks[i++] = packed;
                }
                wNbt.method_10564("C", chunks);

                Set<Long> villages = knownVillages.getOrDefault(key, Set.of());
                long[] villageArr = new long[villages.size()];
                int j = 0;
                for (long packed : villages) {
                    villageArr[j++] = packed;
                }
                wNbt.method_10564("V", villageArr);
                worlds.add(wNbt);
            }
            root.method_10566("W", worlds);
            class_2507.method_30614(root, file);
            // Reached only after the write succeeds; on failure dirty stays true, so saveIfDirty
            // retries next time.
            dirty = false;
        } catch (IOException | RuntimeException e) {
            GaldaLix.LOGGER.error("[GaldaLix] could not write site data", e);
        }
    }

    public void saveIfDirty(MinecraftServer server) {
        // Skips the disk write when nothing has changed since the last save or load.
        if (dirty) {
            save(server);
        }
    }
}
