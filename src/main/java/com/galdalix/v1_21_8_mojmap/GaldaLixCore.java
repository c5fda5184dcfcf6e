package com.galdalix.v1_21_8_mojmap;

import com.galdalix.v1_21_8_mojmap.build.SiteStore;
import com.galdalix.v1_21_8_mojmap.build.VillageCarver;
import com.galdalix.v1_21_8_mojmap.damage.DamageTracker;
import com.galdalix.v1_21_8_mojmap.role.RoleDispatcher;
import com.galdalix.v1_21_8_mojmap.role.RoleSchedules;
import com.galdalix.v1_21_8_mojmap.village.Memorial;
import com.galdalix.v1_21_8_mojmap.village.VillageRegistry;
import com.galdalix.v1_21_8_mojmap.worldgen.VillageBuildingPlacer;
import com.galdalix.v1_21_8_mojmap.worldgen.VillageBuildings;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Loader-agnostic mod core. Platform entrypoints delegate lifecycle and event hooks here.
 */
public final class GaldaLixCore {

    /**
     * Both intervals count server ticks. At 20 ticks per second, 2400 is 2 min and 600 is 30 s.
     */
    private static final int AUTOSAVE_INTERVAL = 2400;      // ~2 minutes
    private static final int PRUNE_INTERVAL = 600;          // ~30 seconds
    private static int autosave;
    private static int prune;

    private GaldaLixCore() {
    }

    /** Loads the config, binds schedules, registers trades and checks the job sites. */
    public static void init() {
        // Runs first, so the steps below and later ticks read the values from the file rather than
        // the built-in defaults.
        Config.load();
        RoleSchedules.bind();
        ModTrades.register();
        verifyJobSites();
        GaldaLix.LOGGER.info("[GaldaLix] ready");
    }

    /** Checks that each job block's default state resolves to its profession's point of interest; failures are only logged. */
    private static void verifyJobSites() {
        int recognised = 0;
        for (ModContent.Profession profession : ModContent.PROFESSIONS) {
            net.minecraft.world.level.block.state.BlockState state = profession.site().defaultBlockState();
            // Matches by registry key, so a block claimed by some other point_of_interest type
            // still counts as a failure.
            boolean ok = net.minecraft.world.entity.ai.village.poi.PoiTypes.forState(state)
                    .flatMap(net.minecraft.core.Holder::unwrapKey)
                    .filter(profession.poi()::equals)
                    .isPresent();
            if (ok) {
                recognised++;
            } else {
                // Only logged: init continues and the rest of the mod still loads.
                GaldaLix.LOGGER.error("[GaldaLix] {} is not registered as a point of interest; "
                        + "villagers will never take that job", profession.name());
            }
        }
        GaldaLix.LOGGER.info("[GaldaLix] {}/{} job sites recognised", recognised,
                ModContent.PROFESSIONS.size());
    }

    /** A server is coming up: add the mod's buildings to villages. */
    public static void onServerStarting(MinecraftServer server) {
        VillageBuildings.addToVillages(server);
    }

    /** Server started: load persisted sites. */
    public static void onServerStarted(MinecraftServer server) {
        SiteStore.INSTANCE.load(server);
    }

    /** Server stopping: persist and keep static runtime caches from crossing worlds. */
    public static void onServerStopping(MinecraftServer server) {
        // These caches are static and would otherwise carry one world's state into the next server
        // started in the same process.
        VillageCarver.clearQueue();
        VillageBuildings.reset();
        VillageBuildingPlacer.clearQueue();
        VillageRegistry.clear();
        SiteStore.INSTANCE.save(server);
    }

    /** A chunk loaded on the server. */
    public static void onChunkLoad(ServerLevel world, LevelChunk chunk) {
        VillageCarver.onChunkLoad(world, chunk);
    }

    /** Player block break; creative breaks are ignored. */
    public static void onBlockBroken(ServerLevel world, BlockPos pos, BlockState state, boolean creative) {
        // Blocks broken in creative mode never reach the damage record.
        if (!creative) {
            DamageTracker.recordDestroyed(world, pos, state, "player");
        }
    }

    /** Living entity death: record a memorial. */
    public static void onEntityDeath(LivingEntity entity) {
        Memorial.record(entity);
    }

    /** Server tick: refresh the villager work budget, periodically prune and autosave. */
    public static void onServerTick(MinecraftServer server) {
        // Reset before any work runs this tick, so each tick gets a full budget.
        RoleDispatcher.resetBudget();
        VillageCarver.tick();
        VillageBuildingPlacer.tick();
        // The pre-increment fires on the 600th tick, then the counter restarts from 0.
        if (++prune >= PRUNE_INTERVAL) {
            prune = 0;
            SiteStore.INSTANCE.prune();
            // Upkeep for all villages is timed from the overworld's game time, whichever dimension
            // a village is in.
            VillageRegistry.tickUpkeep(server.overworld().getGameTime());
        }
        if (++autosave >= AUTOSAVE_INTERVAL) {
            // Only writes when something changed since the last save.
            autosave = 0;
            SiteStore.INSTANCE.saveIfDirty(server);
        }
    }
}
