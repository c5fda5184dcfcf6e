/*
 * Holds per-dimension world data in memory: open build sites, processed chunk keys and claimed
 * village keys, all keyed by dimension. Mutating methods set a dirty flag, and saveIfDirty writes
 * the whole state to one compressed NBT file only when that flag is set. load wipes everything and
 * rebuilds it from that file, so it must run before the maps are used for a server. The file has a
 * version int "V" and a list "W" with one compound per dimension: id "d", sites "S", chunk keys
 * "C" and village keys "V".
 */
package com.galdalix.v26_2.build;

import com.galdalix.v26_2.GaldaLix;
import com.galdalix.v26_2.compat.Compat;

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
 * Saved world data per dimension: unfinished build sites, the chunks already processed and the
 * villages already claimed.
 */
public final class SiteStore {

	/**
	 * One shared instance whose contents last until the next load or clear.
	 */
	public static final SiteStore INSTANCE = new SiteStore();

	/** Version of the on-disk layout; files outside 1..DATA_VERSION are ignored. */
	private static final int DATA_VERSION = 2;
	private static final long[] EMPTY_LONGS = new long[0];

	private final Map<ResourceKey<Level>, List<BuildSite>> sites = new HashMap<>();
	private final Map<ResourceKey<Level>, Set<Long>> processedChunks = new HashMap<>();
	/** Villages already claimed; saved so they persist across restarts. */
	private final Map<ResourceKey<Level>, Set<Long>> knownVillages = new HashMap<>();
	/**
	 * Cleared only by load and by a successful save, so a failed write leaves it set and a later
	 * saveIfDirty retries.
	 */
	private boolean dirty;

	private SiteStore() {
	}

	/**
	 * Returns the live list, creating it if needed; adding to it directly does not set dirty, so
	 * such callers must call markDirty.
	 */
	public List<BuildSite> sites(ServerLevel world) {
		return sites.computeIfAbsent(world.dimension(), key -> new ArrayList<>());
	}

	public boolean isChunkProcessed(ServerLevel world, ChunkPos pos) {
		Set<Long> set = processedChunks.get(world.dimension());
		// A missing set means nothing was ever marked in that dimension.
		return set != null && set.contains(Compat.chunkKey(pos));
	}

	public void markChunkProcessed(ServerLevel world, ChunkPos pos) {
		processedChunks.computeIfAbsent(world.dimension(), key -> new HashSet<>()).add(Compat.chunkKey(pos));
		dirty = true;
	}

	/** Records a village; returns true only the first time a given key is seen. */
	public boolean claimVillage(ServerLevel world, long villageKey) {
		Set<Long> set = knownVillages.computeIfAbsent(world.dimension(), key -> new HashSet<>());
		// Set.add returns false for a key already present, so a repeat claim leaves dirty
		// untouched.
		if (!set.add(villageKey)) {
			return false;
		}
		dirty = true;
		return true;
	}

	public int knownVillageCount() {
		int n = 0;
		for (Set<Long> set : knownVillages.values()) {
			n += set.size();
		}
		return n;
	}

	public void addSite(ServerLevel world, BuildSite site) {
		// A site with no tasks and no scaffold is never stored.
		if (site.isDone()) {
			return;
		}
		sites(world).add(site);
		dirty = true;
	}

	public void markDirty() {
		dirty = true;
	}

	/** The nearest open site within the radius that this builder may claim, or null. */
	public BuildSite findSite(ServerLevel world, BlockPos from, double radius, UUID who, long now, boolean repairOnly) {
		List<BuildSite> list = sites.get(world.dimension());
		if (list == null) {
			return null;
		}
		// The best score starts at radius squared, so a site is only picked when its score is
		// strictly lower. With radius 10, a repair at distance 8 (d=64) scores 16 and beats a new
		// build at distance 5 (d=25); a new build at exactly distance 10 scores 100 and is never
		// picked.
		double best = radius * radius;
		BuildSite bestSite = null;
		for (BuildSite site : list) {
			// Skips finished sites, sites on cooldown, and sites whose lease is held by another
			// builder and has not expired.
			if (site.isDone() || site.isBlocked(now) || !site.isClaimable(who, now)) {
				continue;
			}
			if (repairOnly) {
				if (!site.isRepair()) {
					continue;
				}
			}
			// Distance is measured to the site's anchor, not to its nearest remaining task.
			double d = site.anchor().distSqr(from);
			if (d <= radius * radius) {
				// Repairs count as nearer than they are, so they are preferred.
				double score = site.isRepair() ? d * 0.25 : d;
				if (score < best) {
					best = score;
					bestSite = site;
				}
			}
		}
		return bestSite;
	}

	/** How many open repair jobs have their anchor within the radius. */
	public int repairJobsNear(ServerLevel world, BlockPos from, double radius) {
		List<BuildSite> list = sites.get(world.dimension());
		if (list == null) {
			return 0;
		}
		double r2 = radius * radius;
		int n = 0;
		for (BuildSite site : list) {
			if (!site.isDone() && site.isRepair() && site.anchor().distSqr(from) <= r2) {
				n++;
			}
		}
		return n;
	}

	public void prune() {
		for (List<BuildSite> list : sites.values()) {
			// removeIf returns true only if something was removed, so dirty is set just then.
			if (list.removeIf(BuildSite::isDone)) {
				dirty = true;
			}
		}
	}

	public int totalSites() {
		int n = 0;
		for (List<BuildSite> list : sites.values()) {
			n += list.size();
		}
		return n;
	}

	public int totalRemainingBlocks() {
		int n = 0;
		for (List<BuildSite> list : sites.values()) {
			for (BuildSite site : list) {
				n += site.remainingCount();
			}
		}
		return n;
	}

	public void clear() {
		sites.clear();
		processedChunks.clear();
		knownVillages.clear();
		// Marked dirty so the next saveIfDirty overwrites the file with the empty state.
		dirty = true;
	}

	private static Path file(MinecraftServer server) {
		return server.getWorldPath(LevelResource.ROOT).resolve("data").resolve("galdalix_sites.nbt");
	}

	public void load(MinecraftServer server) {
		// Cleared first so a missing, unreadable or mismatched file leaves empty state.
		sites.clear();
		processedChunks.clear();
		knownVillages.clear();
		dirty = false;
		Path path = file(server);
		if (!Files.exists(path)) {
			return;
		}
		try {
			// Reading is capped at 64 MiB; a larger file throws and is logged by the catch below.
			CompoundTag root = NbtIo.readCompressed(path, NbtAccounter.create(64L * 1024 * 1024));
			// A file without "V" reads as version 0 and is ignored.
			int version = root.getIntOr("V", 0);
			if (version < 1 || version > DATA_VERSION) { // v1 files still load
				GaldaLix.LOGGER.warn("[GaldaLix] site data version mismatch, ignoring it");
				return;
			}
			DefaultedRegistry<Block> blockLookup = BuiltInRegistries.BLOCK;
			ListTag worlds = root.getListOrEmpty("W");
			for (int i = 0; i < worlds.size(); i++) {
				CompoundTag wNbt = worlds.getCompoundOrEmpty(i);
				// An entry with a missing or unparsable dimension id is skipped along with its
				// sites, chunks and villages.
				Identifier dimId = Identifier.tryParse(wNbt.getStringOr("d", ""));
				if (dimId == null) {
					continue;
				}
				ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, dimId);
				List<BuildSite> list = new ArrayList<>();
				ListTag siteList = wNbt.getListOrEmpty("S");
				for (int s = 0; s < siteList.size(); s++) {
					CompoundTag sNbt = siteList.getCompoundOrEmpty(s);
					BlockPos anchor = BlockPos.of(sNbt.getLongOr("a", 0L));
					List<BuildSite.Task> tasks = new ArrayList<>();
					ListTag taskList = sNbt.getListOrEmpty("T");
					for (int t = 0; t < taskList.size(); t++) {
						CompoundTag tNbt = taskList.getCompoundOrEmpty(t);
						BlockState state = Compat.blockStateFromNbt(tNbt.getCompoundOrEmpty("s"));
						tasks.add(new BuildSite.Task(BlockPos.of(tNbt.getLongOr("p", 0L)), state));
					}
					long[] scaffold = sNbt.getLongArray("sc").orElse(EMPTY_LONGS);
					// Sites with neither tasks nor scaffold are dropped, matching
					// BuildSite.isDone.
					if (!tasks.isEmpty() || scaffold.length > 0) {
						BuildSite site = new BuildSite(anchor, tasks, sNbt.getBooleanOr("r", false));
						for (long packed : scaffold) {
							site.addScaffold(BlockPos.of(packed));
						}
						list.add(site);
					}
				}
				// Each dimension is stored once its sites are read, so if a later entry throws,
				// the dimensions already read stay loaded.
				sites.put(key, list);

				Set<Long> done = new HashSet<>();
				for (long c : wNbt.getLongArray("C").orElse(EMPTY_LONGS)) {
					done.add(c);
				}
				processedChunks.put(key, done);

				Set<Long> villages = new HashSet<>();
				for (long v : wNbt.getLongArray("V").orElse(EMPTY_LONGS)) {
					villages.add(v);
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
		Path path = file(server);
		try {
			Files.createDirectories(path.getParent());
			CompoundTag root = new CompoundTag();
			root.putInt("V", DATA_VERSION);
			ListTag worlds = new ListTag();
			// The union of all three key sets ensures that a dimension with only processed chunks
			// or villages is still written.
			Set<ResourceKey<Level>> keys = new HashSet<>(sites.keySet());
			keys.addAll(processedChunks.keySet());
			keys.addAll(knownVillages.keySet());
			for (ResourceKey<Level> key : keys) {
				CompoundTag wNbt = new CompoundTag();
				wNbt.putString("d", key.identifier().toString());

				ListTag siteList = new ListTag();
				for (BuildSite site : sites.getOrDefault(key, List.of())) {
					// Finished sites are left out, so they vanish on the next load.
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
						tNbt.put("s", NbtUtils.writeBlockState(task.state()));
						taskList.add(tNbt);
					}
					sNbt.put("T", taskList);
					List<BlockPos> scaffold = site.scaffold();
					// Scaffold positions keep their list order, so topScaffold returns the same
					// block after a reload.
					long[] scaffoldArr = new long[scaffold.size()];
					for (int s = 0; s < scaffold.size(); s++) {
						scaffoldArr[s] = scaffold.get(s).asLong();
					}
					sNbt.putLongArray("sc", scaffoldArr);
					siteList.add(sNbt);
				}
				wNbt.put("S", siteList);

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
			// Reached only after the write succeeds.
			dirty = false;
		} catch (IOException | RuntimeException e) {
			GaldaLix.LOGGER.error("[GaldaLix] could not write site data", e);
		}
	}

	public void saveIfDirty(MinecraftServer server) {
		if (dirty) {
			save(server);
		}
	}
}
