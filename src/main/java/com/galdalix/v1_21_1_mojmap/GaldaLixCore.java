/*
 * Receives the lifecycle, chunk, block-break, death and tick events that loader code forwards, and
 * hands each to the matching subsystem. init loads the config before anything else, then binds
 * role schedules, registers trades and checks that every job-site block resolves to its own point
 * of interest. Server start loads the site store; server stop clears the static queues and the
 * village registry, then saves the store. Each server tick resets the shared work budget and
 * advances the carver and placer queues, while two static counters run slower jobs: pruning and
 * village upkeep every 600 ticks, and a save of a dirty store every 2400.
 */
package com.galdalix.v1_21_1_mojmap;

import com.galdalix.v1_21_1_mojmap.build.SiteStore;
import com.galdalix.v1_21_1_mojmap.build.VillageCarver;
import com.galdalix.v1_21_1_mojmap.damage.DamageTracker;
import com.galdalix.v1_21_1_mojmap.role.RoleDispatcher;
import com.galdalix.v1_21_1_mojmap.role.RoleSchedules;
import com.galdalix.v1_21_1_mojmap.village.Memorial;
import com.galdalix.v1_21_1_mojmap.village.VillageRegistry;
import com.galdalix.v1_21_1_mojmap.worldgen.VillageBuildingPlacer;
import com.galdalix.v1_21_1_mojmap.worldgen.VillageBuildings;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Loader-agnostic entry points; loader-specific code forwards its events here.
 */
public final class GaldaLixCore {
	private GaldaLixCore() {
	}

	private static final int AUTOSAVE_INTERVAL = 2400; // 2 minutes
	private static final int PRUNE_INTERVAL = 600;     // 30 seconds
	/**
	 * Count server ticks since each slow job last ran.
	 */
	private static int autosave;
	private static int prune;

	public static void init() {
		// Runs first so that everything called after it that reads Config.get() sees the file's
		// values rather than the defaults.
		Config.load();
		RoleSchedules.bind();
		ModTrades.register(); // our offers -- see ModTrades
		verifyJobSites();
		GaldaLix.LOGGER.info("[GaldaLix] ready");
	}

	/**
	 * Check profession registration rather than assuming it.
	 */
	private static void verifyJobSites() {
		int good = 0;
		for (ModContent.Profession p : ModContent.PROFESSIONS) {
			BlockState state = p.site().defaultBlockState();
			// A profession passes only if its site block's default state maps to a point of
			// interest whose key equals the profession's own key; a state with no point of
			// interest, or with a different one, fails.
			boolean ok = PoiTypes.forState(state)
				.flatMap(Holder::unwrapKey)
				.filter(p.poi()::equals)
				.isPresent();
			if (ok) {
				good++;
			} else {
				GaldaLix.LOGGER.error("[GaldaLix] {} is not registered as a point of interest; "
					+ "villagers will never take that job", p.name());
			}
		}
		// With all eight professions correctly registered this logs "8/8 job sites recognised".
		GaldaLix.LOGGER.info("[GaldaLix] {}/{} job sites recognised", good, ModContent.PROFESSIONS.size());
	}

	public static void onServerStarting(MinecraftServer server) {
		VillageBuildings.addToVillages(server);
	}

	public static void onServerStarted(MinecraftServer server) {
		SiteStore.INSTANCE.load(server);
	}

	public static void onServerStopping(MinecraftServer server) {
		// Drop queued work and static village state so none of it carries over into a later server.
		VillageCarver.clearQueue();
		VillageBuildings.reset();
		VillageBuildingPlacer.clearQueue();
		// The site store is still saved after the registry is cleared, because it is a separate
		// object.
		VillageRegistry.clear();	SiteStore.INSTANCE.save(server);
	}

	public static void onChunkLoad(ServerLevel level, LevelChunk chunk) {
		VillageCarver.onChunkLoad(level, chunk);
	}

	public static void onBlockBroken(ServerLevel level, BlockPos pos, BlockState state, boolean creative) {
		// Creative-mode breaks are not recorded, so only survival breaks reach the damage tracker,
		// tagged as caused by a player.
		if (!creative) {
			DamageTracker.recordDestroyed(level, pos, state, "player");
		}
	}

	public static void onEntityDeath(LivingEntity entity) {
		Memorial.record(entity);
	}

	public static void onServerTick(MinecraftServer server) {
		// Fresh work budget for this tick.
		RoleDispatcher.resetBudget();
		VillageCarver.tick();
		VillageBuildingPlacer.tick();
		// The job runs on the 600th tick, after which the counter restarts from zero; upkeep is
		// given the overworld's game time.
		if (++prune >= PRUNE_INTERVAL) {
			prune = 0;
			SiteStore.INSTANCE.prune();
			VillageRegistry.tickUpkeep(server.overworld().getGameTime());
		}
		// Every 2400th tick the store is written, but only if saveIfDirty finds changes.
		if (++autosave >= AUTOSAVE_INTERVAL) {
			autosave = 0;
			SiteStore.INSTANCE.saveIfDirty(server);
		}
	}
}
