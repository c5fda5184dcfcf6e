package com.galdalix.v1_21_11_mojmap;

import com.galdalix.v1_21_11_mojmap.build.SiteStore;
import com.galdalix.v1_21_11_mojmap.build.VillageCarver;
import com.galdalix.v1_21_11_mojmap.damage.DamageTracker;
import com.galdalix.v1_21_11_mojmap.role.RoleDispatcher;
import com.galdalix.v1_21_11_mojmap.role.RoleSchedules;
import com.galdalix.v1_21_11_mojmap.village.Memorial;
import com.galdalix.v1_21_11_mojmap.village.VillageRegistry;
import com.galdalix.v1_21_11_mojmap.worldgen.VillageBuildingPlacer;
import com.galdalix.v1_21_11_mojmap.worldgen.VillageBuildings;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The mod's behaviour, wired to whichever lifecycle events the platform offers.
 *
 * <p>Registration is not here; the platform code only calls these hooks.
 */
public final class GaldaLixCore {

    /** Autosave interval: 2 minutes. Saves the site store if it changed. */
    private static final int AUTOSAVE_INTERVAL = 2400;

    /** How often the site store is pruned and village upkeep runs. */
    private static final int PRUNE_INTERVAL = 600;

    private GaldaLixCore() {}

    /** Loads the config, binds the role schedules, registers trades and checks the job sites. */
    public static void init() {
        // Loaded first so every later step that reads Config.get() sees the file's values, not the
        // defaults.
        Config.load();
        RoleSchedules.bind();
        ModTrades.register();
        // Only logs; a missing job site does not stop start-up. It reads the game's
        // block-state-to-POI map, so the types must already be registered when init runs.
        verifyJobSites();
        GaldaLix.LOGGER.info("[GaldaLix] ready");
    }

    /** A profession without a point of interest is a villager that can never take the job. */
    private static void verifyJobSites() {
        int ok = 0;
        for (var p : ModContent.PROFESSIONS) {
            // Only the default state is looked up; poiType claims every state of the block, so one
            // is enough.
            var fromBlock = PoiTypes.forState(p.site().defaultBlockState());
            var mapped = fromBlock.flatMap(Holder::unwrapKey);
            // The block must map to this profession's own key; a block claimed by a different
            // point of interest counts as a failure.
            if (mapped.filter(p.poi()::equals).isPresent()) {
                ok++;
            } else {
                GaldaLix.LOGGER.error("[GaldaLix] {} is not registered as a point of interest; villagers will never take that job",
                        p.name());
            }
        }
        GaldaLix.LOGGER.info("[GaldaLix] {}/{} job sites recognised", ok, ModContent.PROFESSIONS.size());
    }

    public static void onServerStarting(MinecraftServer server) {
        VillageBuildings.addToVillages(server);
    }

    /** Reads the site store for this server. */
    public static void onServerStarted(MinecraftServer server) {
        SiteStore.INSTANCE.load(server);
    }

    /**
     * Clears the queued work and the village registry so nothing carries over into the next
     * world, and writes the site store.
     */
    public static void onServerStopping(MinecraftServer server) {
        // Static state outlives a server within the same JVM, for example when a single-player
        // world is closed and another opened.
        VillageCarver.clearQueue();
        VillageBuildings.reset();
        VillageBuildingPlacer.clearQueue();
        VillageRegistry.clear();
        SiteStore.INSTANCE.save(server);
    }

    public static void onChunkLoad(ServerLevel world, LevelChunk chunk) {
        VillageCarver.onChunkLoad(world, chunk);
    }

    /** Records blocks broken by players outside creative mode as village damage. */
    public static void onBlockBroken(ServerLevel world, BlockPos pos, BlockState state, boolean creative) {
        if (!creative) DamageTracker.recordDestroyed(world, pos, state, "player");
    }

    /** Every death is passed on; the memorial decides which of them a village remembers. */
    public static void onEntityDeath(LivingEntity entity) {
        Memorial.record(entity);
    }

    /**
     * Not reset when the server stops, so the first prune and autosave in the next world may come
     * early.
     */
    private static int autosave;
    private static int prune;

    /** Runs every server tick. */
    public static void onServerTick(MinecraftServer server) {
        // Refill the per-tick villager work budget.
        RoleDispatcher.resetBudget();
        VillageCarver.tick();
        VillageBuildingPlacer.tick();
        // Runs every 600 ticks, which is 30 seconds at 20 ticks a second. Upkeep is given the
        // overworld's game time.
        if (++prune >= PRUNE_INTERVAL) {
            prune = 0;
            SiteStore.INSTANCE.prune();
            VillageRegistry.tickUpkeep(server.overworld().getGameTime());
        }
        // Runs every 2400 ticks and only writes when the store reports changes.
        if (++autosave >= AUTOSAVE_INTERVAL) {
            autosave = 0;
            SiteStore.INSTANCE.saveIfDirty(server);
        }
    }

}
