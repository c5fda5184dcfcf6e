/*
 * Routes loader callbacks into the mod's subsystems: init() runs once to load the config and
 * register data, the lifecycle hooks load, clear and save shared state around a server's run, and
 * onServerTick drives queued work plus two call counters that fire pruning every 600 calls and
 * autosaving every 2400. The counters are static and are not reset when a server stops, so their
 * phase carries over to the next server started in the same process.
 */
package com.galdalix.v1_21_8_fabric;

import com.galdalix.v1_21_8_fabric.build.SiteStore;
import com.galdalix.v1_21_8_fabric.build.VillageCarver;
import com.galdalix.v1_21_8_fabric.damage.DamageTracker;
import com.galdalix.v1_21_8_fabric.role.RoleDispatcher;
import com.galdalix.v1_21_8_fabric.role.RoleSchedules;
import com.galdalix.v1_21_8_fabric.village.Memorial;
import com.galdalix.v1_21_8_fabric.village.VillageRegistry;
import com.galdalix.v1_21_8_fabric.worldgen.VillageBuildingPlacer;
import com.galdalix.v1_21_8_fabric.worldgen.VillageBuildings;

import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_3218;
import net.minecraft.class_6880;
import net.minecraft.class_7477;
import net.minecraft.server.MinecraftServer;

/**
 * The version-independent game logic: server lifecycle, event handling, and the periodic chores.
 * Loader entrypoints call these methods; this class never registers events itself.
 */
public final class GaldaLixCore {
    private GaldaLixCore() {}

    private static final int PRUNE_INTERVAL = 600;
    private static final int AUTOSAVE_INTERVAL = 2400;
    private static int prune;
    private static int autosave;

    public static void init() {
        // Loading first means any later Config.get() in this sequence sees the file's values
        // instead of the field defaults.
        Config.load();
        RoleSchedules.bind();
        ModTrades.register();
        verifyJobSites();
        GaldaLix.LOGGER.info("[GaldaLix] ready");
    }

    /**
     * Logs an error for each job site whose default block state is not mapped to its profession's
     * point of interest, then logs how many job sites were recognised.
     */
    private static void verifyJobSites() {
        int ok = 0;
        for (ModContent.Profession profession : ModContent.PROFESSIONS) {
            // Only the default state is checked; the lookup finds the point-of-interest entry for
            // that state and takes its key, and a missing entry or a different key both count as
            // not recognised.
            class_2680 state = profession.site().method_9564();
            boolean onTheBlock = class_7477.method_43989(state)
                    .flatMap(class_6880::method_40230)
                    .filter(profession.poi()::equals)
                    .isPresent();
            if (onTheBlock) {
                ok++;
            } else {
                GaldaLix.LOGGER.error(
                        "[GaldaLix] {} is not registered as a point of interest; villagers will never take that job",
                        profession.name());
            }
        }
        GaldaLix.LOGGER.info("[GaldaLix] {}/{} job sites recognised", ok, ModContent.PROFESSIONS.size());
    }

    // --- server lifecycle -----------------------------------------------------

    public static void onServerStarting(MinecraftServer server) {
        VillageBuildings.addToVillages(server);
    }

    public static void onServerStarted(MinecraftServer server) {
        SiteStore.INSTANCE.load(server);
    }

    public static void onServerStopping(MinecraftServer server) {
        // The in-memory queues and the village registry are emptied so none of their contents
        // carries into the next server started in the same process, and the site store is written
        // last.
        VillageCarver.clearQueue();
        VillageBuildings.reset();
        VillageBuildingPlacer.clearQueue();
        VillageRegistry.clear();
        SiteStore.INSTANCE.save(server);
    }

    // --- events ----------------------------------------------------------------

    public static void onChunkLoad(class_3218 level, class_2818 chunk) {
        VillageCarver.onChunkLoad(level, chunk);
    }

    public static void onBlockBroken(class_3218 level, class_2338 pos, class_2680 state, boolean creative) {
        // Creative-mode breaks return early, so only non-creative breaks reach the damage tracker,
        // tagged with the source "player".
        if (creative) return;
        DamageTracker.recordDestroyed(level, pos, state, "player");
    }

    public static void onEntityDeath(class_1309 entity) {
        Memorial.record(entity);
    }

    // --- server tick -----------------------------------------------------------

    public static void onServerTick(MinecraftServer server) {
        // Start each tick with a fresh villager work budget.
        RoleDispatcher.resetBudget();

        VillageCarver.tick();
        VillageBuildingPlacer.tick();

        // Both counters start at 0 and rise on each call: pruning fires on calls 600, 1200, 1800,
        // 2400 and so on, and autosave on call 2400, so every fourth prune shares a tick with a
        // save.
        if (++prune >= PRUNE_INTERVAL) {
            prune = 0;
            SiteStore.INSTANCE.prune();
            VillageRegistry.tickUpkeep(server.method_30002().method_8510());
        }
        if (++autosave >= AUTOSAVE_INTERVAL) {
            autosave = 0;
            SiteStore.INSTANCE.saveIfDirty(server);
        }
    }
}
