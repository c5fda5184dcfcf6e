/*
 * Connects the mod to the NeoForge loader by loading the config, then subscribing static handlers
 * on the mod event bus (registration, setup, creative tab) and on the game event bus (server
 * lifecycle, ticks, chunks, block drops, deaths, commands). Almost every handler only unpacks its
 * event and forwards the server, level or entity to GaldaLixCore or GaldaLixCommand, so the actual
 * behaviour lives there.
 */
package com.galdalix.v1_21_11_mojmap.neoforge;

import com.galdalix.v1_21_11_mojmap.Config;
import com.galdalix.v1_21_11_mojmap.ModContent;
import com.galdalix.v1_21_11_mojmap.GaldaLix;
import com.galdalix.v1_21_11_mojmap.GaldaLixCore;
import com.galdalix.v1_21_11_mojmap.command.GaldaLixCommand;
import com.galdalix.v1_21_11_mojmap.role.RoleSchedules;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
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
 * NeoForge mod entry: wires the registry events and lifecycle events
 * to {@link GaldaLixCore}.
 */
public final class NeoForgeEntry {

    public NeoForgeEntry(IEventBus modBus, ModContainer container) {
        // The config directory is set before load, so load reads from the loader's config folder;
        // swapping these two calls would load before any directory is known.
        Config.configDir(FMLPaths.CONFIGDIR.get());
        Config.load();

        // Registration, common setup and creative tab events arrive on the mod bus, while server
        // and world events below come from NeoForge.EVENT_BUS.
        modBus.addListener(NeoForgeEntry::onRegister);
        modBus.addListener(NeoForgeEntry::onCommonSetup);
        modBus.addListener(NeoForgeEntry::onBuildCreativeTab);

        IEventBus gameBus = NeoForge.EVENT_BUS;
        gameBus.addListener(NeoForgeEntry::onServerStarting);
        gameBus.addListener(NeoForgeEntry::onServerStarted);
        gameBus.addListener(NeoForgeEntry::onServerStopping);
        gameBus.addListener(NeoForgeEntry::onServerTick);
        gameBus.addListener(NeoForgeEntry::onChunkLoad);
        gameBus.addListener(NeoForgeEntry::onBlockDrops);
        gameBus.addListener(NeoForgeEntry::onDeath);
        gameBus.addListener(NeoForgeEntry::onRegisterCommands);
    }

    /**
     * RegisterEvent fires once per registry, and each event.register call only runs its lambda for
     * the matching registry key.
     */
    private static void onRegister(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            for (ModContent.Entry entry : ModContent.BLOCKS) {
                helper.register(GaldaLix.id(entry.name()), entry.block());
            }
        });
        event.register(Registries.ITEM, helper -> {
            // Each block entry gets a block item under the same id as its block, so a block and
            // its item share one name.
            for (ModContent.Entry entry : ModContent.BLOCKS) {
                helper.register(GaldaLix.id(entry.name()), ModContent.blockItem(entry));
            }
            helper.register(GaldaLix.id("pistol"), ModContent.PISTOL);
        });
        // Every profession registers its point of interest type here under the id profession.poi()
        // returns.
        event.register(Registries.POINT_OF_INTEREST_TYPE, helper -> {
            for (ModContent.Profession profession : ModContent.PROFESSIONS) {
                helper.register(profession.poi(), ModContent.poiType(profession));
            }
        });
        event.register(Registries.VILLAGER_PROFESSION, helper -> {
            for (ModContent.Profession profession : ModContent.PROFESSIONS) {
                // Professions use ModContent.professionKey(name) as their id, which is separate
                // from the poi id registered above.
                helper.register(ModContent.professionKey(profession.name()),
                        ModContent.profession(profession));
            }
        });
        event.register(Registries.ENVIRONMENT_ATTRIBUTE, helper -> {
            // One environment attribute per schedule variant.
            for (int variant = 0; variant < 3; variant++) {
                Identifier id = RoleSchedules.attributeId(variant);
                helper.register(id, RoleSchedules.newAttribute());
            }
        });
    }

    private static void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the lambda to the main thread, and the order inside it matters:
        // professions are bound before GaldaLixCore.init runs.
        event.enqueueWork(() -> {
            ModContent.bindProfessions();
            GaldaLixCore.init();
        });
    }

    private static void onBuildCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // Only the functional blocks tab gets these entries; every other tab returns right away.
        if (!event.getTabKey().equals(ModContent.FUNCTIONAL_BLOCKS)) return;
        for (ModContent.Entry entry : ModContent.BLOCKS) {
            event.accept(entry.block());
        }
        // The pistol is added after all block entries, so it sits last in the tab.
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
     * The Pre variant runs core logic before the server's own tick work each tick.
     */
    private static void onServerTick(ServerTickEvent.Pre event) {
        GaldaLixCore.onServerTick(event.getServer());
    }

    private static void onChunkLoad(ChunkEvent.Load event) {
        // Client levels and chunks that are not full LevelChunk instances are skipped, so core
        // only sees loaded server chunks.
        if (event.getLevel() instanceof ServerLevel serverLevel
                && event.getChunk() instanceof LevelChunk chunk) {
            GaldaLixCore.onChunkLoad(serverLevel, chunk);
        }
    }

    private static void onBlockDrops(BlockDropsEvent event) {
        // Canceled drop events are ignored so core does not react to breaks that will not drop.
        if (event.isCanceled()) return;
        // creative is false when the breaker is null or not a player; it is true only for a player
        // in creative mode.
        boolean creative = event.getBreaker() instanceof Player player && player.isCreative();
        GaldaLixCore.onBlockBroken(event.getLevel(), event.getPos(), event.getState(), creative);
    }

    private static void onDeath(LivingDeathEvent event) {
        GaldaLixCore.onEntityDeath(event.getEntity());
    }

    private static void onRegisterCommands(RegisterCommandsEvent event) {
        GaldaLixCommand.register(event.getDispatcher());
    }
}
