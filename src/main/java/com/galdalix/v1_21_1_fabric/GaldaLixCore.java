package com.galdalix.v1_21_1_fabric;

import com.galdalix.v1_21_1_fabric.build.SiteStore;
import com.galdalix.v1_21_1_fabric.build.VillageCarver;
import com.galdalix.v1_21_1_fabric.damage.DamageTracker;
import com.galdalix.v1_21_1_fabric.role.RoleDispatcher;
import com.galdalix.v1_21_1_fabric.role.RoleSchedules;
import com.galdalix.v1_21_1_fabric.village.Memorial;
import com.galdalix.v1_21_1_fabric.village.VillageRegistry;
import com.galdalix.v1_21_1_fabric.worldgen.VillageBuildingPlacer;
import com.galdalix.v1_21_1_fabric.worldgen.VillageBuildings;

import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_3218;
import net.minecraft.class_6880;
import net.minecraft.class_7477;
import net.minecraft.server.MinecraftServer;

/**
 * Loader-independent setup and server-lifecycle hooks.
 */
public final class GaldaLixCore {
	/** Ticks between store autosaves while dirty (2400 = 2 min). */
	private static final int AUTOSAVE_INTERVAL = 2400;
	/** Ticks between store pruning and village upkeep. */
	private static final int PRUNE_INTERVAL = 600;

	/**
	 * Count ticks since each task last ran. Nothing resets them on server stop, so a new server in
	 * the same process starts partway through an interval.
	 */
	private static int autosave;
	private static int prune;

	private GaldaLixCore() {
	}

	/**
	 * Config loads first so the steps after it read the file's values rather than the defaults.
	 */
	public static void init() {
		// one-shot setup: config, role schedules, trades
		Config.load();
		RoleSchedules.bind();
		ModTrades.register();

		verifyJobSites();

		GaldaLix.LOGGER.info("[GaldaLix] ready");
	}

	/**
	 * Logs an error for each job-site block whose default state is not registered as its
	 * profession's point of interest.
	 */
	private static void verifyJobSites() {
		// Only each site block's default state is checked. A state with no point of interest
		// counts as a failure.
		int verified = 0;
		for (ModContent.Profession profession : ModContent.PROFESSIONS) {
			class_2680 state = profession.site().method_9564();
			boolean ok = class_7477.method_43989(state).flatMap(class_6880::method_40230)
					.filter(profession.poi()::equals).isPresent();
			if (ok) {
				verified++;
			} else {
				GaldaLix.LOGGER.error("[GaldaLix] {} is not registered as a point of interest; villagers will never take that job",
						profession.name());
			}
		}
		GaldaLix.LOGGER.info("[GaldaLix] {}/{} job sites recognised", verified, ModContent.PROFESSIONS.size());
	}

	public static void onServerStarting(MinecraftServer server) {
		VillageBuildings.addToVillages(server);
	}

	public static void onServerStarted(MinecraftServer server) {
		// load the site store for this save
		SiteStore.INSTANCE.load(server);
	}

	/**
	 * Queues and the village registry are dropped, not persisted; only the site store is saved,
	 * and it is saved last.
	 */
	public static void onServerStopping(MinecraftServer server) {
		VillageCarver.clearQueue();
		VillageBuildings.reset();
		VillageBuildingPlacer.clearQueue();
		VillageRegistry.clear();
		SiteStore.INSTANCE.save(server);
	}

	public static void onChunkLoad(class_3218 world, class_2818 chunk) {
		VillageCarver.onChunkLoad(world, chunk);
	}

	public static void onBlockBroken(class_3218 world, class_2338 pos, class_2680 state, boolean creative) {
		// Blocks broken in creative mode are never recorded as damage.
		if (!creative) {
			DamageTracker.recordDestroyed(world, pos, state, "player");
		}
	}

	public static void onEntityDeath(class_1309 entity) {
		Memorial.record(entity);
	}

	public static void onServerTick(MinecraftServer server) {
		// reset the per-tick work budget, then run the queued carves and placements
		RoleDispatcher.resetBudget();
		VillageCarver.tick();
		VillageBuildingPlacer.tick();

		// periodic pruning + village upkeep
		if (++prune >= PRUNE_INTERVAL) {
			prune = 0;
			SiteStore.INSTANCE.prune();
			VillageRegistry.tickUpkeep(server.method_30002().method_8510());
		}
		// Saves only when the store is dirty; stopping the server saves regardless.
		if (++autosave >= AUTOSAVE_INTERVAL) {
			autosave = 0;
			SiteStore.INSTANCE.saveIfDirty(server);
		}
	}
}
