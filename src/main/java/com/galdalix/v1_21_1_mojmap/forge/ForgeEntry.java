/*
 * Boots the mod on Forge by loading the config, declaring all content as lazy DeferredRegister
 * entries, and wiring listeners. The mod bus gets the registers plus setup and creative-tab
 * handlers. The game bus gets server, tick, chunk, break, death and command handlers. These only
 * filter or unpack their events before handing them to GaldaLixCore or GaldaLixCommand.
 */
package com.galdalix.v1_21_1_mojmap.forge;

import com.galdalix.v1_21_1_mojmap.Config;
import com.galdalix.v1_21_1_mojmap.ModContent;
import com.galdalix.v1_21_1_mojmap.ModContentIds;
import com.galdalix.v1_21_1_mojmap.GaldaLixCore;
import com.galdalix.v1_21_1_mojmap.command.GaldaLixCommand;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.DeferredRegister;

/**
 * Forge wiring. Blocks, items, POI types and professions are declared through DeferredRegisters
 * attached to the mod event bus; each object is supplied lazily when its registry is filled.
 */
public final class ForgeEntry {

    /**
     * All four registers share the galdalix namespace, so the entry named pistol ends up as
     * galdalix:pistol in the item registry.
     */
    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(Registries.BLOCK, "galdalix");
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, "galdalix");
    private static final DeferredRegister<PoiType> POI_TYPES =
            DeferredRegister.create(Registries.POINT_OF_INTEREST_TYPE, "galdalix");
    private static final DeferredRegister<VillagerProfession> PROFESSIONS =
            DeferredRegister.create(Registries.VILLAGER_PROFESSION, "galdalix");

    /**
     * The config directory is set before Config.load, and every entry is declared before the
     * registers are attached to the mod bus.
     */
    public ForgeEntry(FMLJavaModLoadingContext context) {
        Config.configDir(FMLPaths.CONFIGDIR.get());
        Config.load();
        declareContent();

        // Registry and lifecycle events arrive on the mod bus, while the server, tick, world and
        // command events below come from MinecraftForge.EVENT_BUS.
        IEventBus modBus = context.getModEventBus();
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        POI_TYPES.register(modBus);
        PROFESSIONS.register(modBus);
        modBus.addListener(ForgeEntry::onCommonSetup);
        modBus.addListener(ForgeEntry::onBuildCreativeTab);

        IEventBus gameBus = MinecraftForge.EVENT_BUS;
        gameBus.addListener(ForgeEntry::onServerStarting);
        gameBus.addListener(ForgeEntry::onServerStarted);
        gameBus.addListener(ForgeEntry::onServerStopping);
        gameBus.addListener(ForgeEntry::onServerTick);
        gameBus.addListener(ForgeEntry::onChunkLoad);
        gameBus.addListener(ForgeEntry::onBlockBreak);
        gameBus.addListener(ForgeEntry::onDeath);
        gameBus.addListener(ForgeEntry::onRegisterCommands);
    }

    /** Declares each block with its block item, the pistol item, and for each profession a POI type
     *  (named after the matching block) and the profession itself. */
    private static void declareContent() {
        // Index i pairs BLOCK_NAMES.get(i) with ModContent.BLOCKS.get(i), so both lists must stay
        // in the same order; a block and its block item share one registry name.
        for (int i = 0; i < ModContentIds.BLOCK_NAMES.size(); i++) {
            // The lambdas need this final copy of i; they run only later, when Forge fills each
            // registry, and read ModContent at that time.
            final int index = i;
            String name = ModContentIds.BLOCK_NAMES.get(i);
            BLOCKS.register(name, () -> ModContent.BLOCKS.get(index).block());
            ITEMS.register(name, () -> ModContent.blockItem(ModContent.BLOCKS.get(index)));
        }
        ITEMS.register("pistol", () -> ModContent.PISTOL);
        // Profession i names its POI type after BLOCK_NAMES.get(i), so BLOCK_NAMES needs at least
        // as many entries as PROFESSION_NAMES or get throws; with three professions, block names 0
        // to 2 are reused.
        for (int i = 0; i < ModContentIds.PROFESSION_NAMES.size(); i++) {
            final int index = i;
            POI_TYPES.register(ModContentIds.BLOCK_NAMES.get(i),
                    () -> ModContent.poiType(ModContent.PROFESSIONS.get(index)));
            PROFESSIONS.register(ModContentIds.PROFESSION_NAMES.get(i),
                    () -> ModContent.profession(ModContent.PROFESSIONS.get(index)));
        }
    }

    private static void onCommonSetup(FMLCommonSetupEvent event) {
        // This work is queued to run after parallel setup. bindProfessions comes before
        // GaldaLixCore.init.
        event.enqueueWork(() -> {
            ModContent.bindProfessions();
            GaldaLixCore.init();
        });
    }

    /**
     * Only the vanilla minecraft:functional_blocks tab gets content; it receives every block in
     * list order, followed by the pistol.
     */
    private static void onBuildCreativeTab(BuildCreativeModeTabContentsEvent event) {
        if (!event.getTabKey().location().equals(ResourceLocation.withDefaultNamespace("functional_blocks"))) {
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
     * ServerTickEvent fires at both START and END of each server tick, so this check makes the
     * core tick run once per tick.
     */
    private static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.START) {
            GaldaLixCore.onServerTick(event.getServer());
        }
    }

    /**
     * Load events from client levels, or carrying a chunk that is not a LevelChunk, are dropped
     * here.
     */
    private static void onChunkLoad(ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level && event.getChunk() instanceof LevelChunk chunk) {
            GaldaLixCore.onChunkLoad(level, chunk);
        }
    }

    /**
     * A null player counts as non-creative, and breaks outside a ServerLevel are ignored.
     */
    private static void onBlockBreak(BlockEvent.BreakEvent event) {
        Player player = event.getPlayer();
        if (event.getLevel() instanceof ServerLevel level) {
            GaldaLixCore.onBlockBroken(level, event.getPos(), event.getState(),
                    player != null && player.isCreative());
        }
    }

    private static void onDeath(LivingDeathEvent event) {
        GaldaLixCore.onEntityDeath(event.getEntity());
    }

    private static void onRegisterCommands(RegisterCommandsEvent event) {
        GaldaLixCommand.register(event.getDispatcher());
    }
}
