/*
 * Loads the mod config, then attaches static handlers to the mod bus (registration, common setup,
 * creative tab) and to the NeoForge game bus (server lifecycle, ticks, chunk loads, block drops,
 * deaths, commands). Registration pushes ModContent's blocks, block items, pistol, POI types and
 * villager professions into the game registries. Every game-bus handler only unwraps its event and
 * forwards to GaldaLixCore or GaldaLixCommand, so behaviour lives there and this class holds
 * wiring only.
 */
package com.galdalix.v1_21_8_mojmap.neoforge;

import com.galdalix.v1_21_8_mojmap.Config;
import com.galdalix.v1_21_8_mojmap.ModContent;
import com.galdalix.v1_21_8_mojmap.GaldaLix;
import com.galdalix.v1_21_8_mojmap.GaldaLixCore;
import com.galdalix.v1_21_8_mojmap.command.GaldaLixCommand;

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
 * Forge-family entry: config load, deferred registration, common setup, and NeoForge-bus event wiring.
 */
public final class NeoForgeEntry {

    public NeoForgeEntry(IEventBus modBus, ModContainer container) {
        // The config directory is supplied before loading, so load runs against the loader's
        // config folder.
        Config.configDir(FMLPaths.CONFIGDIR.get());
        Config.load();

        modBus.addListener(NeoForgeEntry::onRegister);
        modBus.addListener(NeoForgeEntry::onCommonSetup);
        modBus.addListener(NeoForgeEntry::onBuildCreativeTab);

        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener(NeoForgeEntry::onServerStarting);
        bus.addListener(NeoForgeEntry::onServerStarted);
        bus.addListener(NeoForgeEntry::onServerStopping);
        bus.addListener(NeoForgeEntry::onServerTick);
        bus.addListener(NeoForgeEntry::onChunkLoad);
        bus.addListener(NeoForgeEntry::onBlockDrops);
        bus.addListener(NeoForgeEntry::onDeath);
        bus.addListener(NeoForgeEntry::onRegisterCommands);
    }

    private static void onRegister(RegisterEvent event) {
        // Each register call's consumer runs only when the event is for that registry, so one
        // handler covers all four registries.
        event.register(Registries.BLOCK, helper -> {
            for (ModContent.Entry entry : ModContent.BLOCKS) {
                helper.register(GaldaLix.id(entry.name()), entry.block());
            }
        });
        event.register(Registries.ITEM, helper -> {
            // Every block entry also gets a block item under the same id, which lets the creative
            // tab accept entry.block() as an item below.
            for (ModContent.Entry entry : ModContent.BLOCKS) {
                helper.register(GaldaLix.id(entry.name()), ModContent.blockItem(entry));
            }
            helper.register(GaldaLix.id("pistol"), ModContent.PISTOL);
        });
        event.register(Registries.POINT_OF_INTEREST_TYPE, helper -> {
            // Point-of-interest types are registered under each profession's own poi() id, and
            // professions under a key built from the profession name.
            for (ModContent.Profession profession : ModContent.PROFESSIONS) {
                helper.register(profession.poi(), ModContent.poiType(profession));
            }
        });
        event.register(Registries.VILLAGER_PROFESSION, helper -> {
            for (ModContent.Profession profession : ModContent.PROFESSIONS) {
                helper.register(ModContent.professionKey(profession.name()), ModContent.profession(profession));
            }
        });
    }

    private static void onCommonSetup(FMLCommonSetupEvent event) {
        // The queued work runs on the main thread after parallel setup, when the registries above
        // are filled; professions are bound before the core is initialized.
        event.enqueueWork(() -> {
            ModContent.bindProfessions();
            GaldaLixCore.init();
        });
    }

    private static void onBuildCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // Only the functional blocks tab gets mod content; every other tab returns untouched.
        if (!event.getTabKey().equals(ModContent.FUNCTIONAL_BLOCKS)) {
            return;
        }
        for (ModContent.Entry entry : ModContent.BLOCKS) {
            event.accept(entry.block());
        }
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
     * The Pre phase runs this at the start of each server tick, before the levels tick.
     */
    private static void onServerTick(ServerTickEvent.Pre event) {
        GaldaLixCore.onServerTick(event.getServer());
    }

    private static void onChunkLoad(ChunkEvent.Load event) {
        // Chunk load events also fire for client levels and for chunks that are not LevelChunk
        // instances; both cases are skipped.
        if (event.getLevel() instanceof ServerLevel level && event.getChunk() instanceof LevelChunk chunk) {
            GaldaLixCore.onChunkLoad(level, chunk);
        }
    }

    private static void onBlockDrops(BlockDropsEvent event) {
        // Cancelled drops are not treated as a block being broken.
        if (event.isCanceled()) {
            return;
        }
        // A null or non-player breaker counts as not creative; only a player in creative mode sets
        // the flag.
        boolean creative = event.getBreaker() instanceof Player p && p.isCreative();
        GaldaLixCore.onBlockBroken(event.getLevel(), event.getPos(), event.getState(), creative);
    }

    private static void onDeath(LivingDeathEvent event) {
        GaldaLixCore.onEntityDeath(event.getEntity());
    }

    private static void onRegisterCommands(RegisterCommandsEvent event) {
        // Commands are added to the dispatcher handed over by this event each time it fires.
        GaldaLixCommand.register(event.getDispatcher());
    }
}
