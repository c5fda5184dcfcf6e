/*
 * Routes the loader callbacks into the mod's subsystems and runs periodic work from the server
 * tick. Two static counters count onServerTick calls. Every 600th call prunes the site store and
 * runs village upkeep, and every 2400th call saves the site store if it has changed. Neither
 * counter is reset on server stop, so after a restart in the same process the first prune or save
 * can come before a full interval.
 */
package com.galdalix;

import com.galdalix.build.SiteStore;
import com.galdalix.build.VillageCarver;
import com.galdalix.role.RoleDispatcher;
import com.galdalix.role.RoleSchedules;
import com.galdalix.village.VillageRegistry;

import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

/**
 * Shared mod logic called from the loader entry points: init, server lifecycle, chunk loads,
 * block breaks, entity deaths, and the per-tick dispatch with periodic upkeep and autosave.
 */
public final class GaldaLixCore {

    private static final int AUTOSAVE_INTERVAL = 20 * 60 * 2; // every 2 minutes
    private static final int PRUNE_INTERVAL = 30 * 20; // every 30 seconds
    private static int autosave;
    private static int prune;

    private GaldaLixCore() {}

    /**
     * Config is loaded first, so the later setup steps run with the file's values already in
     * place.
     */
    public static void init() {
        Config.load();
        RoleSchedules.bind();
        ModTrades.register();
        GaldaLix.LOGGER.info("[GaldaLix] ready");
    }

    public static void onServerStarting(MinecraftServer server) {
        com.galdalix.worldgen.VillageBuildings.addToVillages(server);
    }

    public static void onServerStarted(MinecraftServer server) {
        SiteStore.INSTANCE.load(server);
    }

    /**
     * Empties the carver and building queues and the village registry before saving the site
     * store, so no queued work or cached village data carries into the next server start.
     */
    public static void onServerStopping(MinecraftServer server) {
        VillageCarver.clearQueue();
        com.galdalix.worldgen.VillageBuildings.reset();
        com.galdalix.worldgen.VillageBuildingPlacer.clearQueue();
        VillageRegistry.clear();
        SiteStore.INSTANCE.save(server);
    }

    public static void onChunkLoad(class_3218 world, class_2818 chunk) {
        VillageCarver.onChunkLoad(world, chunk);
    }

    public static void onBlockBroken(class_3218 world, class_2338 pos, class_2680 state, boolean creative) {
        // Blocks broken in creative mode are not recorded as damage; every other break reported
        // here is tagged with the source "player".
        if (!creative) {
            com.galdalix.damage.DamageTracker.recordDestroyed(world, pos, state, "player");
        }
    }

    public static void onEntityDeath(class_1309 entity) {
        com.galdalix.village.Memorial.record(entity);
    }

    /** Reset the per-tick work budget, then run carving, building placement, upkeep and autosave. */
    public static void onServerTick(MinecraftServer server) {
        // The budget is reset before any tick work runs, so each tick starts from a full
        // allowance.
        RoleDispatcher.resetBudget();
        VillageCarver.tick();
        com.galdalix.worldgen.VillageBuildingPlacer.tick();

        // The pre-increment fires this block on the 600th call (30 * 20), after which the counter
        // restarts from 0.
        if (++prune >= PRUNE_INTERVAL) {
            prune = 0;
            SiteStore.INSTANCE.prune();
            VillageRegistry.tickUpkeep(server.method_30002().method_75260());
        }
        // With 20 * 60 * 2 = 2400, saveIfDirty is reached once every 2400 calls.
        if (++autosave >= AUTOSAVE_INTERVAL) {
            autosave = 0;
            SiteStore.INSTANCE.saveIfDirty(server);
        }
    }
}
