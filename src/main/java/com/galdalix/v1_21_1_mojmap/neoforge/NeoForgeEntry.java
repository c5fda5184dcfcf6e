/*
 * Connects the mod to NeoForge's two event buses. The constructor loads the config before
 * attaching any listener. On the mod bus, the registry callbacks fill the block, item, POI and
 * profession registries. Common setup then binds professions and initialises GaldaLixCore. On the
 * game bus, each server lifecycle, tick, chunk, drop and death event is passed unchanged to a
 * matching GaldaLixCore method, and command registration goes to GaldaLixCommand.
 */
package com.galdalix.v1_21_1_mojmap.neoforge;

import com.galdalix.v1_21_1_mojmap.Config;
import com.galdalix.v1_21_1_mojmap.ModContent;
import com.galdalix.v1_21_1_mojmap.GaldaLix;
import com.galdalix.v1_21_1_mojmap.GaldaLixCore;
import com.galdalix.v1_21_1_mojmap.command.GaldaLixCommand;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Mod entry point for NeoForge. Registration and setup listeners go on the mod bus; server, world
 * and command events go on the NeoForge game bus, and each one forwards to GaldaLixCore.
 */
public final class NeoForgeEntry {

    public NeoForgeEntry(IEventBus modBus, ModContainer container) {
        // The config directory is handed to Config before load() runs, and both happen here in the
        // constructor, so config values are in place before any of the listeners below is attached
        // or fired.
        Config.configDir(FMLPaths.CONFIGDIR.get());
        Config.load();

        // Listeners on the mod bus cover registry filling, common setup and creative tab contents.
        modBus.addListener(NeoForgeEntry::onRegister);
        modBus.addListener(NeoForgeEntry::onCommonSetup);
        modBus.addListener(NeoForgeEntry::onBuildCreativeTab);

        // Listeners on the game bus; addListener matches each method reference to its event by the
        // handler's parameter type.
        IEventBus game = NeoForge.EVENT_BUS;
        game.addListener(NeoForgeEntry::onServerStarting);
        game.addListener(NeoForgeEntry::onServerStarted);
        game.addListener(NeoForgeEntry::onServerStopping);
        game.addListener(NeoForgeEntry::onServerTick);
        game.addListener(NeoForgeEntry::onChunkLoad);
        game.addListener(NeoForgeEntry::onBlockDrops);
        game.addListener(NeoForgeEntry::onDeath);
        game.addListener(NeoForgeEntry::onRegisterCommands);
    }

    /** Registers blocks, items, POI types and villager professions. */
    private static void onRegister(RegisterEvent event) {
        // RegisterEvent fires once per registry, and each register call runs its lambda only when
        // the event is for that registry key, so these four blocks run in separate firings.
        event.register(Registries.BLOCK, helper -> {
            for (ModContent.Entry e : ModContent.BLOCKS) helper.register(GaldaLix.id(e.name()), e.block());
        });
        event.register(Registries.ITEM, helper -> {
            // Each block item is registered under its block's name, so the item and the block
            // share one id.
            for (ModContent.Entry e : ModContent.BLOCKS) {
                helper.register(GaldaLix.id(e.name()), ModContent.blockItem(e));
            }
            // The pistol exists only as an item, with no block entry in ModContent.BLOCKS.
            helper.register(GaldaLix.id("pistol"), ModContent.PISTOL);
        });
        event.register(Registries.POINT_OF_INTEREST_TYPE, helper -> {
            // POI types are keyed by each profession's poi() key, while professions below are
            // keyed by professionKey(name).
            for (ModContent.Profession p : ModContent.PROFESSIONS) helper.register(p.poi(), ModContent.poiType(p));
        });
        event.register(Registries.VILLAGER_PROFESSION, helper -> {
            for (ModContent.Profession p : ModContent.PROFESSIONS) {
                helper.register(ModContent.professionKey(p.name()), ModContent.profession(p));
            }
        });
    }

    private static void onCommonSetup(FMLCommonSetupEvent event) {
        // Common setup can run off the main thread; enqueueWork defers this block to the main
        // thread, and professions are bound before the core is initialised.
        event.enqueueWork(() -> {
            ModContent.bindProfessions();
            GaldaLixCore.init();
        });
    }

    private static void onBuildCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // This listener fires for every creative tab; only the functional blocks tab receives
        // entries, each block in list order and then the pistol.
        if (!event.getTabKey().equals(ModContent.FUNCTIONAL_BLOCKS)) return;
        for (ModContent.Entry e : ModContent.BLOCKS) event.accept(e.block());
        event.accept(ModContent.PISTOL);
    }

    private static void onServerStarting(ServerStartingEvent event) {
        GaldaLixCore.onServerStarting(event.getServer());
    }

    private static void onServerStarted(ServerStartedEvent event) {
        GaldaLixCore.onServerStarted(event.getServer());
    }

    private static void onServerStopping(ServerStoppingEvent event) {
        GaldaLixCore.onServerStopping(event.getServer());
    }

    /**
     * The Pre variant runs at the start of each server tick.
     */
    private static void onServerTick(ServerTickEvent.Pre event) {
        GaldaLixCore.onServerTick(event.getServer());
    }

    private static void onChunkLoad(ChunkEvent.Load event) {
        // Chunk loads also fire for client levels and for chunks that are not LevelChunk
        // instances; both are skipped so the core only sees server-side level chunks.
        if (event.getLevel() instanceof ServerLevel level && event.getChunk() instanceof LevelChunk chunk) {
            GaldaLixCore.onChunkLoad(level, chunk);
        }
    }

    private static void onBlockDrops(BlockDropsEvent event) {
        // Drops already cancelled by another listener are not forwarded.
        if (event.isCanceled()) return;
        // Creative is true only when the breaker is a player in creative mode; a null or
        // non-player breaker counts as not creative.
        boolean creative = event.getBreaker() instanceof Player p && p.isCreative();
        GaldaLixCore.onBlockBroken(event.getLevel(), event.getPos(), event.getState(), creative);
    }

    private static void onDeath(LivingDeathEvent event) {
        GaldaLixCore.onEntityDeath(event.getEntity());
    }

    private static void onRegisterCommands(RegisterCommandsEvent event) {
        GaldaLixCommand.register(event.getDispatcher());
    }
}
