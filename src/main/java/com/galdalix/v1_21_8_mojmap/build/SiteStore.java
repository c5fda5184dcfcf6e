/*
 * Keeps, for each dimension key, the list of build sites, the packed keys of chunks already
 * scanned, and the village keys already claimed, all in one shared instance. Every mutator sets a
 * dirty flag, and saveIfDirty writes the whole store only when that flag is set. load discards all
 * in-memory state and rebuilds it from the file, so it has to run before any site is added or the
 * additions are lost. findSite picks the nearest usable site for a builder and gives repair sites
 * a distance discount.
 */
package com.galdalix.v1_21_8_mojmap.build;

import com.galdalix.v1_21_8_mojmap.GaldaLix;
import com.galdalix.v1_21_8_mojmap.compat.Compat;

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
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Per dimension: build sites, the set of chunks already scanned for
 * villages, and the set of village keys already claimed. Persists as one
 * gzipped NBT file in the world's data folder.
 */
public final class SiteStore {
	public static final SiteStore INSTANCE = new SiteStore();

	/**
	 * Written under "V"; load accepts any version from 1 up to this value.
	 */
	private static final int DATA_VERSION = 2;

	private final Map<ResourceKey<Level>, List<BuildSite>> sites = new HashMap<>();
	private final Map<ResourceKey<Level>, Set<Long>> processedChunks = new HashMap<>();
	private final Map<ResourceKey<Level>, Set<Long>> knownVillages = new HashMap<>();
	/**
	 * Set by each change and cleared by load and by a successful save; a failed save leaves it
	 * set, so the next saveIfDirty tries again.
	 */
	private boolean dirty;

	private SiteStore() {
	}

	public List<BuildSite> sites(final ServerLevel world) {
		// Returns the live list and creates an empty one if needed; changes made through it are
		// only persisted once something else sets the dirty flag, for example markDirty.
		return this.sites.computeIfAbsent(world.dimension(), k -> new ArrayList<>());
	}

	public boolean isChunkProcessed(final ServerLevel world, final ChunkPos pos) {
		final var set = this.processedChunks.get(world.dimension());
		// A missing set means nothing was ever marked in that dimension, so every chunk counts as
		// unprocessed.
		return set != null && set.contains(Compat.chunkKey(pos));
	}

	public void markChunkProcessed(final ServerLevel world, final ChunkPos pos) {
		this.processedChunks.computeIfAbsent(world.dimension(), k -> new HashSet<>()).add(Compat.chunkKey(pos));
		this.dirty = true;
	}

	/** @return true if this village was not known before */
	public boolean claimVillage(final ServerLevel world, final long villageKey) {
		final var set = this.knownVillages.computeIfAbsent(world.dimension(), k -> new HashSet<>());
		// Set.add returns false for a key that is already present, so a second claim returns false
		// and leaves the dirty flag alone.
		if (!set.add(villageKey)) {
			return false;
		}
		this.dirty = true;
		return true;
	}

	public int knownVillageCount() {
		int n = 0;
		for (final var set : this.knownVillages.values()) {
			n += set.size();
		}
		return n;
	}

	public void addSite(final ServerLevel world, final BuildSite site) {
		// A site that is already done, such as one with no tasks and no scaffold, is never stored.
		if (!site.isDone()) {
			sites(world).add(site);
			this.dirty = true;
		}
	}

	/** Force a save on the next {@link #saveIfDirty}. */
	public void markDirty() {
		this.dirty = true;
	}

	public BuildSite findSite(final ServerLevel world, final BlockPos from, final double radius, final UUID who,
			final long now, final boolean repairOnly) {
		final List<BuildSite> list = this.sites.get(world.dimension());
		if (list == null) {
			return null;
		}
		// Scores must be strictly below radius squared. With radius 10 (best starts at 100), a
		// repair site at distance squared 80 scores 20 and beats a normal site at 30.
		double best = radius * radius;
		BuildSite bestSite = null;
		for (final BuildSite site : list) {
			// Skips sites that are finished, backing off, claimed by another builder whose lease
			// is still running, or not repairs when repairOnly is set.
			if (site.isDone() || site.isBlocked(now) || !site.isClaimable(who, now)
					|| (repairOnly && !site.isRepair())) {
				continue;
			}
			final double d = site.anchor().distSqr(from);
			// The range test uses the raw distance, so the repair discount changes the ranking but
			// not the reach.
			if (d > radius * radius) {
				continue;
			}
			// repair sites are preferred: their distance counts a quarter
			final double score = site.isRepair() ? d * 0.25 : d;
			if (score < best) {
				best = score;
				bestSite = site;
			}
		}
		return bestSite;
	}

	/** Unfinished repair sites within {@code radius} of {@code from}. */
	public int repairJobsNear(final ServerLevel world, final BlockPos from, final double radius) {
		final List<BuildSite> list = this.sites.get(world.dimension());
		if (list == null) {
			return 0;
		}
		final double r2 = radius * radius;
		int n = 0;
		for (final BuildSite site : list) {
			// Counts claimed and blocked sites as well; only finished or non-repair sites are left
			// out.
			if (!site.isDone() && site.isRepair() && site.anchor().distSqr(from) <= r2) {
				n++;
			}
		}
		return n;
	}

	public void prune() {
		for (final List<BuildSite> list : this.sites.values()) {
			// Marks dirty only when at least one finished site was actually removed.
			if (list.removeIf(BuildSite::isDone)) {
				this.dirty = true;
			}
		}
	}

	public int totalSites() {
		int n = 0;
		for (final var l : this.sites.values()) {
			n += l.size();
		}
		return n;
	}

	public int totalRemainingBlocks() {
		int n = 0;
		for (final var l : this.sites.values()) {
			for (final var s : l) {
				n += s.remainingCount();
			}
		}
		return n;
	}

	public void clear() {
		this.sites.clear();
		this.processedChunks.clear();
		this.knownVillages.clear();
		// Marks dirty so that the next save overwrites the file with an empty world list.
		this.dirty = true;
	}

	// ---- persistence ----

	private static Path file(final MinecraftServer server) {
		// One file, <world>/data/galdalix_sites.nbt, holds all dimensions together.
		return server.getWorldPath(LevelResource.ROOT).resolve("data").resolve("galdalix_sites.nbt");
	}

	/**
	 * Clearing first means a missing file, a version mismatch or a read error all leave the store
	 * empty rather than stale.
	 */
	public void load(final MinecraftServer server) {
		this.sites.clear();
		this.processedChunks.clear();
		this.knownVillages.clear();
		this.dirty = false;
		final Path path = file(server);
		if (!Files.exists(path)) {
			return;
		}
		try {
			// Caps the amount read at 64 MiB; data beyond that limit makes the read throw and is
			// handled by the catch below.
			final CompoundTag root = NbtIo.readCompressed(path, NbtAccounter.create(64 * 1024 * 1024));
			final int version = root.getIntOr("V", 0);
			// versions 1 up to DATA_VERSION are readable; anything else is ignored
			if (version < 1 || version > DATA_VERSION) {
				GaldaLix.LOGGER.warn("[GaldaLix] site data version mismatch, ignoring it");
				return;
			}
			@SuppressWarnings("deprecation")
			final DefaultedRegistry<Block> blockLookup = BuiltInRegistries.BLOCK;
			final ListTag worlds = root.getListOrEmpty("W");
			for (int i = 0; i < worlds.size(); i++) {
				final CompoundTag wNbt = worlds.getCompoundOrEmpty(i);
				final ResourceLocation dimId = ResourceLocation.tryParse(wNbt.getStringOr("d", ""));
				// An unparseable dimension id skips that entry; the other dimensions still load.
				if (dimId == null) {
					continue;
				}
				final ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, dimId);
				final List<BuildSite> list = new ArrayList<>();
				final ListTag siteList = wNbt.getListOrEmpty("S");
				for (int s = 0; s < siteList.size(); s++) {
					final CompoundTag sNbt = siteList.getCompoundOrEmpty(s);
					// Positions are stored as BlockPos packed longs; a missing anchor falls back
					// to 0, which unpacks to the origin.
					final BlockPos anchor = BlockPos.of(sNbt.getLongOr("a", 0L));
					final List<BuildSite.Task> tasks = new ArrayList<>();
					final ListTag taskList = sNbt.getListOrEmpty("T");
					for (int t = 0; t < taskList.size(); t++) {
						final CompoundTag tNbt = taskList.getCompoundOrEmpty(t);
						final BlockState state = Compat.blockStateFromNbt(tNbt.getCompoundOrEmpty("s"));
						tasks.add(new BuildSite.Task(BlockPos.of(tNbt.getLongOr("p", 0L)), state));
					}
					// a site with only scaffolding left still needs clearing
					final long[] scaffold = sNbt.getLongArray("sc").orElse(new long[0]);
					// Sites with neither tasks nor scaffold are dropped, because they would
					// already count as done.
					if (!tasks.isEmpty() || scaffold.length > 0) {
						final BuildSite site = new BuildSite(anchor, tasks, sNbt.getBooleanOr("r", false));
						for (final long packed : scaffold) {
							site.addScaffold(BlockPos.of(packed));
						}
						list.add(site);
					}
				}
				// Replaces rather than merges, so a dimension listed twice in the file keeps only
				// its last entry.
				this.sites.put(key, list);
				final Set<Long> done = new HashSet<>();
				for (final long c : wNbt.getLongArray("C").orElse(new long[0])) {
					done.add(c);
				}
				this.processedChunks.put(key, done);
				final Set<Long> villages = new HashSet<>();
				for (final long v : wNbt.getLongArray("V").orElse(new long[0])) {
					villages.add(v);
				}
				this.knownVillages.put(key, villages);
			}
			GaldaLix.LOGGER.info("[GaldaLix] loaded {} build sites ({} blocks left to place)",
					totalSites(), totalRemainingBlocks());
		} catch (final IOException | RuntimeException e) {
			// Dimensions read before the failure stay in memory; the rest are left empty.
			GaldaLix.LOGGER.error("[GaldaLix] could not read site data", e);
		}
	}

	public void save(final MinecraftServer server) {
		final Path path = file(server);
		try {
			Files.createDirectories(path.getParent());
			final CompoundTag root = new CompoundTag();
			root.putInt("V", DATA_VERSION);
			final ListTag worlds = new ListTag();
			// Uses the union of the three maps' keys, so a dimension that has only scanned chunks
			// or villages is still written.
			final Set<ResourceKey<Level>> keys = new HashSet<>(this.sites.keySet());
			keys.addAll(this.processedChunks.keySet());
			keys.addAll(this.knownVillages.keySet());
			for (final var key : keys) {
				final CompoundTag wNbt = new CompoundTag();
				wNbt.putString("d", key.location().toString());
				final ListTag siteList = new ListTag();
				for (final BuildSite site : this.sites.getOrDefault(key, List.of())) {
					// Finished sites are skipped, so they disappear from the file even if prune
					// was never called.
					if (site.isDone()) {
						continue;
					}
					final CompoundTag sNbt = new CompoundTag();
					sNbt.putLong("a", site.anchor().asLong());
					sNbt.putBoolean("r", site.isRepair());
					final ListTag taskList = new ListTag();
					for (final BuildSite.Task task : site.remaining()) {
						final CompoundTag tNbt = new CompoundTag();
						tNbt.putLong("p", task.pos().asLong());
						tNbt.put("s", NbtUtils.writeBlockState(task.state()));
						taskList.add(tNbt);
					}
					sNbt.put("T", taskList);
					// scaffold positions in the order they were added
					final List<BlockPos> scaffold = site.scaffold();
					// Keeps the order they were added in, so topScaffold returns the same position
					// after a reload.
					final long[] scaffoldArr = new long[scaffold.size()];
					for (int s = 0; s < scaffold.size(); s++) {
						scaffoldArr[s] = scaffold.get(s).asLong();
					}
					sNbt.putLongArray("sc", scaffoldArr);
					siteList.add(sNbt);
				}
				wNbt.put("S", siteList);
				final Set<Long> done = this.processedChunks.getOrDefault(key, Set.of());
				final long[] arr = new long[done.size()];
				int i = 0;
				for (final long c : done) {
					arr[i++] = c;
				}
				wNbt.putLongArray("C", arr);
				final Set<Long> villages = this.knownVillages.getOrDefault(key, Set.of());
				final long[] varr = new long[villages.size()];
				int j = 0;
				for (final long v : villages) {
					varr[j++] = v;
				}
				wNbt.putLongArray("V", varr);
				worlds.add(wNbt);
			}
			root.put("W", worlds);
			NbtIo.writeCompressed(root, path);
			// Cleared only after the compressed write has returned without an exception.
			this.dirty = false;
		} catch (final IOException | RuntimeException e) {
			GaldaLix.LOGGER.error("[GaldaLix] could not write site data", e);
		}
	}

	public void saveIfDirty(final MinecraftServer server) {
		if (this.dirty) {
			save(server);
		}
	}
}
