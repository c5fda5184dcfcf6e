/*
 * Wires the mod into NeoForge: the constructor loads the config, then subscribes static handlers
 * on the mod bus (registration, common setup, creative tab) and the game bus (server lifecycle,
 * ticks, chunk loads, block drops, deaths, commands). The registration handler walks the
 * ModContent lists into the block, item, POI, profession and environment-attribute registries. The
 * game handlers unwrap each event and hand the server, level or entity to GaldaLixCore.
 */
package com.galdalix.v26_2.neoforge;

import com.galdalix.v26_2.Config;
import com.galdalix.v26_2.ModContent;
import com.galdalix.v26_2.GaldaLix;
import com.galdalix.v26_2.GaldaLixCore;
import com.galdalix.v26_2.command.GaldaLixCommand;
import com.galdalix.v26_2.role.RoleSchedules;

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
 * NeoForge bootstrap: registers blocks/items, villager professions and creative-tab entries, and
 * forwards server and world events to the platform-agnostic {@link GaldaLixCore}.
 */
public final class NeoForgeEntry {

    public NeoForgeEntry(IEventBus modBus, ModContainer container) {
        // The config directory is set before Config.load() runs on the next line, so loading works
        // against the NeoForge config folder.
        Config.configDir(FMLPaths.CONFIGDIR.get());
        Config.load();

        // Mod-bus listeners fire while mods load; NeoForge picks the event type from each method's
        // parameter.
        modBus.addListener(NeoForgeEntry::onRegister);
        modBus.addListener(NeoForgeEntry::onCommonSetup);
        modBus.addListener(NeoForgeEntry::onBuildCreativeTab);

        // The game bus carries runtime events, so these handlers only run once a server or world
        // is active.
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

    private static void onRegister(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            for (ModContent.Entry e : ModContent.BLOCKS) {
                helper.register(GaldaLix.id(e.name()), e.block());
            }
        });
        // Each block entry gets an item under the same name, so a block and its item share one
        // identifier; the pistol is the only item without a block.
        event.register(Registries.ITEM, helper -> {
            for (ModContent.Entry e : ModContent.BLOCKS) {
                helper.register(GaldaLix.id(e.name()), ModContent.blockItem(e));
            }
            helper.register(GaldaLix.id("pistol"), ModContent.PISTOL);
        });
        // One POI type per profession, keyed by that profession's own poi id rather than its name.
        event.register(Registries.POINT_OF_INTEREST_TYPE, helper -> {
            for (ModContent.Profession p : ModContent.PROFESSIONS) {
                helper.register(p.poi(), ModContent.poiType(p));
            }
        });
        event.register(Registries.VILLAGER_PROFESSION, helper -> {
            for (ModContent.Profession p : ModContent.PROFESSIONS) {
                helper.register(ModContent.professionKey(p.name()), ModContent.profession(p));
            }
        });
        // Exactly three attributes are registered, indices 0, 1 and 2, each with a fresh instance
        // and an id from RoleSchedules.attributeId.
        event.register(Registries.ENVIRONMENT_ATTRIBUTE, helper -> {
            for (int i = 0; i < 3; i++) {
                Identifier id = RoleSchedules.attributeId(i);
                helper.register(id, RoleSchedules.newAttribute());
            }
        });
    }

    private static void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork runs the lambda on the main thread after parallel setup, and bindProfessions
        // runs before GaldaLixCore.init.
        event.enqueueWork(() -> {
            ModContent.bindProfessions();
            GaldaLixCore.init();
        });
    }

    private static void onBuildCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // Every other creative tab returns untouched, so blocks and the pistol appear only in the
        // functional-blocks tab.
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
     * The Pre variant fires at the start of each server tick, before the worlds tick.
     */
    private static void onServerTick(ServerTickEvent.Pre event) {
        GaldaLixCore.onServerTick(event.getServer());
    }

    private static void onChunkLoad(ChunkEvent.Load event) {
        // Client levels and chunks that are not LevelChunk instances are skipped, so the core only
        // sees server-side chunks.
        if (event.getLevel() instanceof ServerLevel level && event.getChunk() instanceof LevelChunk chunk) {
            GaldaLixCore.onChunkLoad(level, chunk);
        }
    }

    /** Forwards uncancelled block breaks, flagging breaks by a creative-mode player. */
    private static void onBlockDrops(BlockDropsEvent event) {
        if (event.isCanceled()) return;
        // A null or non-player breaker fails the pattern match, so breaks by non-players count as
        // non-creative.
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
