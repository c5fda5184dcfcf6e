/*
 * Connects the NeoForge loader to the shared GaldaLixCore. The constructor loads config, then
 * subscribes handlers to the mod bus (registration, common setup, creative tab) and to the game
 * bus (server lifecycle, ticks, chunk loads, block breaks, deaths, commands). Registration fills
 * the vanilla registries with the blocks and their items, the pistol, POI types, schedule
 * attributes and villager professions. After that, common setup binds professions and initializes
 * the core. Gameplay events are narrowed to server levels before being handed to the core.
 */
package com.galdalix.neoforge;

import com.galdalix.Config;
import com.galdalix.ModContent;
import com.galdalix.GaldaLix;
import com.galdalix.GaldaLixCore;
import com.galdalix.command.GaldaLixCommand;
import com.galdalix.role.RoleSchedules;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/** NeoForge entrypoint — registers all content and wires the loader-agnostic {@link GaldaLixCore}. */
@Mod("galdalix")
public final class NeoForgeEntry {

    public NeoForgeEntry(IEventBus modBus) {
        // The config directory has to be set before Config.load() runs, because the load reads
        // from that directory.
        Config.configDir(FMLPaths.CONFIGDIR.get());
        Config.load();

        // Register everything (including the custom environment attribute) up front.
        modBus.addListener(NeoForgeEntry::onRegister);
        modBus.addListener(NeoForgeEntry::onCommonSetup);
        modBus.addListener(NeoForgeEntry::onBuildCreativeTab);

        var gameBus = NeoForge.EVENT_BUS;
        gameBus.addListener((ServerStartingEvent e) -> GaldaLixCore.onServerStarting(e.getServer()));
        gameBus.addListener((ServerStartedEvent e) -> GaldaLixCore.onServerStarted(e.getServer()));
        gameBus.addListener((ServerStoppingEvent e) -> GaldaLixCore.onServerStopping(e.getServer()));
        // Only the Post phase is subscribed, so the core ticks once per server tick, after that
        // tick's own work.
        gameBus.addListener((ServerTickEvent.Post e) -> GaldaLixCore.onServerTick(e.getServer()));
        gameBus.addListener(NeoForgeEntry::onChunkLoad);
        gameBus.addListener(NeoForgeEntry::onBlockBreak);
        gameBus.addListener(NeoForgeEntry::onDeath);
        gameBus.addListener((RegisterCommandsEvent e) -> GaldaLixCommand.register(e.getDispatcher()));
    }

    // ---- registration ----

    private static void onRegister(RegisterEvent event) {
        event.register(Registries.BLOCK, r -> {
            // Each block is registered under the id built from its entry name; the ITEM pass below
            // reuses the same name for the block's item.
            for (ModContent.Entry e : ModContent.BLOCKS) r.register(GaldaLix.id(e.name()), e.block());
        });
        event.register(Registries.ITEM, r -> {
            for (ModContent.Entry e : ModContent.BLOCKS)
                r.register(GaldaLix.id(e.name()), ModContent.blockItem(e));
            // The pistol is the one item without a block, so it is registered separately under a
            // fixed id.
            r.register(GaldaLix.id("pistol"), ModContent.PISTOL);
        });
        event.register(Registries.POINT_OF_INTEREST_TYPE, r -> {
            for (ModContent.Profession p : ModContent.PROFESSIONS)
                r.register(p.poi(), ModContent.poiType(p));
        });
        // One environment attribute per schedule variant.
        event.register(Registries.ENVIRONMENT_ATTRIBUTE, r -> {
            // The loop runs for t = 0, 1 and 2, registering exactly three attributes under
            // RoleSchedules.attributeId(0) through attributeId(2).
            for (int t = 0; t < 3; t++) {
                r.register(RoleSchedules.attributeId(t), RoleSchedules.newAttribute());
            }
        });
        event.register(Registries.VILLAGER_PROFESSION, r -> {
            for (ModContent.Profession p : ModContent.PROFESSIONS)
                r.register(ModContent.professionKey(p.name()), ModContent.profession(p));
        });
    }

    private static void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the block to the main thread, where bindProfessions completes before
        // GaldaLixCore.init starts.
        event.enqueueWork(() -> {
            ModContent.bindProfessions();
            GaldaLixCore.init();
        });
    }

    private static void onBuildCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // Only the tab whose key equals FUNCTIONAL_BLOCKS gets entries; every other tab returns at
        // once, so the content appears in one tab only.
        if (!((Object) event.getTabKey()).equals(ModContent.FUNCTIONAL_BLOCKS)) return;
        for (ModContent.Entry e : ModContent.BLOCKS) event.accept(e.block());
        event.accept(ModContent.PISTOL);
    }

    // ---- gameplay events -> core ----

    private static void onChunkLoad(ChunkEvent.Load event) {
        // Client levels and chunks that are not LevelChunk instances (still generating) fail these
        // checks and are not forwarded.
        if (event.getLevel() instanceof ServerLevel world && event.getChunk() instanceof LevelChunk chunk) {
            GaldaLixCore.onChunkLoad(world, chunk);
        }
    }

    private static void onBlockBreak(BlockEvent.BreakEvent event) {
        // A break that another listener has already cancelled is ignored, so the core reacts only
        // to blocks that are actually removed.
        if (event.isCanceled()) return;
        if (!(event.getLevel() instanceof ServerLevel world)) return;
        GaldaLixCore.onBlockBroken(world, event.getPos(), event.getState(),
                event.getPlayer().isCreative());
    }

    private static void onDeath(LivingDeathEvent event) {
        // No side check is made here, so every living entity death this bus delivers goes straight
        // to the core.
        GaldaLixCore.onEntityDeath(event.getEntity());
    }
}
