/*
 * Connects the mod to the server lifecycle. init() loads the config, binds role schedules,
 * registers trades and checks that every job-site block maps to its point of interest. The server
 * start, stop, chunk, block and death hooks forward straight to the village, building and damage
 * subsystems. Each server tick resets the role budget, advances the carver and placer queues, and
 * uses two static counters to prune and run village upkeep every 600 ticks and to autosave dirty
 * sites every 2400 ticks.
 */
package com.galdalix.v26_2;

import com.galdalix.v26_2.build.SiteStore;
import com.galdalix.v26_2.build.VillageCarver;
import com.galdalix.v26_2.damage.DamageTracker;
import com.galdalix.v26_2.role.RoleDispatcher;
import com.galdalix.v26_2.role.RoleSchedules;
import com.galdalix.v26_2.village.Memorial;
import com.galdalix.v26_2.village.VillageRegistry;
import com.galdalix.v26_2.worldgen.VillageBuildingPlacer;
import com.galdalix.v26_2.worldgen.VillageBuildings;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Static lifecycle and event hooks of the mod.
 */
public final class GaldaLixCore {
	private static final int AUTOSAVE_INTERVAL = 2400;
	private static final int PRUNE_INTERVAL = 600;
	private static int autosave;
	private static int prune;

	private GaldaLixCore() {
	}

	public static void init() {
		// Runs first, so any later step that reads Config.get() sees the values from the file.
		Config.load();
		RoleSchedules.bind();
		ModTrades.register();
		verifyJobSites();
		GaldaLix.LOGGER.info("[GaldaLix] ready");
	}

	/**
	 * Logs every profession whose job-site block is not recognised as its point of interest.
	 */
	private static void verifyJobSites() {
		int recognised = 0;
		for (ModContent.Profession profession : ModContent.PROFESSIONS) {
			BlockState state = profession.site().defaultBlockState();
			// True only when the block's default state maps to a PoI whose key equals the
			// profession's key. A block claimed by a different PoI, or by none, is reported below.
			boolean ok = PoiTypes.forState(state)
					.flatMap(Holder::unwrapKey)
					.filter(profession.poi()::equals)
					.isPresent();
			if (ok) {
				recognised++;
			} else {
				GaldaLix.LOGGER.error(
						"[GaldaLix] {} is not registered as a point of interest; villagers will never take that job",
						profession.name());
			}
		}
		// Logs, for example, 7/8 when one of the eight professions failed the check.
		GaldaLix.LOGGER.info("[GaldaLix] {}/{} job sites recognised", recognised, ModContent.PROFESSIONS.size());
	}

	public static void onServerStarting(MinecraftServer server) {
		VillageBuildings.addToVillages(server);
	}

	public static void onServerStarted(MinecraftServer server) {
		SiteStore.INSTANCE.load(server);
	}

	public static void onServerStopping(MinecraftServer server) {
		// Clears static queues and registries so that a later server in the same process starts
		// without state left from this one.
		VillageCarver.clearQueue();
		VillageBuildings.reset();
		VillageBuildingPlacer.clearQueue();
		VillageRegistry.clear();
		SiteStore.INSTANCE.save(server);
	}

	public static void onChunkLoad(ServerLevel world, LevelChunk chunk) {
		VillageCarver.onChunkLoad(world, chunk);
	}

	public static void onBlockBroken(ServerLevel world, BlockPos pos, BlockState state, boolean creative) {
		// Only non-creative breaks are recorded, with "player" as the cause.
		if (!creative)
			DamageTracker.recordDestroyed(world, pos, state, "player");
	}

	public static void onEntityDeath(LivingEntity entity) {
		Memorial.record(entity);
	}

	public static void onServerTick(MinecraftServer server) {
		// Reset before any other work this tick, so the budget covers exactly one tick.
		RoleDispatcher.resetBudget();
		VillageCarver.tick();
		VillageBuildingPlacer.tick();

		// Pre-increment means the first prune runs on the 600th tick call, after which the counter
		// restarts from 0.
		if (++prune >= PRUNE_INTERVAL) {
			prune = 0;
			SiteStore.INSTANCE.prune();
			VillageRegistry.tickUpkeep(server.overworld().getGameTime());
		}
		// Saves every 2400 ticks, and only when the store reports changes. onServerStopping always
		// performs a full save.
		if (++autosave >= AUTOSAVE_INTERVAL) {
			autosave = 0;
			SiteStore.INSTANCE.saveIfDirty(server);
		}
	}
}
