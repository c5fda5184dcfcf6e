/*
 * Boots the mod under Forge: the constructor reads the config from Forge's config directory,
 * declares blocks, block items, the pistol, point-of-interest types and villager professions as
 * deferred suppliers, attaches the four deferred registers to the mod bus, and subscribes static
 * handlers to mod-bus and game events. The suppliers only index into ModContent lists, so
 * ModContent and ModContentIds must line up index for index. Game event handlers unwrap each
 * event, keep only server-side levels where a level is involved, and forward plain game objects to
 * GaldaLixCore or GaldaLixCommand, so the core never touches Forge event types.
 */
package com.galdalix.v1_21_8_mojmap.forge;

import com.galdalix.v1_21_8_mojmap.Config;
import com.galdalix.v1_21_8_mojmap.ModContent;
import com.galdalix.v1_21_8_mojmap.ModContentIds;
import com.galdalix.v1_21_8_mojmap.GaldaLixCore;
import com.galdalix.v1_21_8_mojmap.command.GaldaLixCommand;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.DeferredRegister;

/** Forge entry point: registers content and hooks Forge events into core. */
public final class ForgeEntry {
    /**
     * Deferred registers hold suppliers under the "galdalix" namespace. The objects are built
     * only when Forge fires the matching registry event.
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
     * Forge builds this with the mod loading context; the config directory must be set before
     * Config.load reads from it, and declareContent runs before the registers join the mod bus so
     * every entry is already queued when the registry events fire.
     */
    public ForgeEntry(FMLJavaModLoadingContext context) {
        Config.configDir(FMLPaths.CONFIGDIR.get());
        Config.load();
        declareContent();
        BusGroup modBus = context.getModBusGroup();
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        POI_TYPES.register(modBus);
        PROFESSIONS.register(modBus);
        // Setup and creative-tab listeners attach to the mod bus group, while the server, tick,
        // chunk, block, death and command listeners below attach to each event's own global BUS.
        FMLCommonSetupEvent.getBus(modBus).addListener(ForgeEntry::onCommonSetup);
        BuildCreativeModeTabContentsEvent.getBus(modBus).addListener(ForgeEntry::onBuildCreativeTab);
        ServerStartingEvent.BUS.addListener(ForgeEntry::onServerStarting);
        ServerStartedEvent.BUS.addListener(ForgeEntry::onServerStarted);
        ServerStoppingEvent.BUS.addListener(ForgeEntry::onServerStopping);
        TickEvent.ServerTickEvent.Pre.BUS.addListener(ForgeEntry::onServerTick);
        ChunkEvent.Load.BUS.addListener(ForgeEntry::onChunkLoad);
        BlockEvent.BreakEvent.BUS.addListener(ForgeEntry::onBlockBreak);
        LivingDeathEvent.BUS.addListener(ForgeEntry::onDeath);
        RegisterCommandsEvent.BUS.addListener(ForgeEntry::onRegisterCommands);
    }

    private static void declareContent() {
        for (int i = 0; i < ModContentIds.BLOCK_NAMES.size(); i++) {
            // The loop variable is copied because lambdas may only capture effectively final
            // locals; the suppliers run later, when Forge builds the registry, and read
            // ModContent.BLOCKS at this position.
            final int index = i;
            String name = ModContentIds.BLOCK_NAMES.get(i);
            // Each block name gets both a block and a block item under the same id, so
            // ModContent.BLOCKS must hold its entries in the same order as BLOCK_NAMES and be at
            // least as long.
            BLOCKS.register(name, () -> ModContent.BLOCKS.get(index).block());
            ITEMS.register(name, () -> ModContent.blockItem(ModContent.BLOCKS.get(index)));
        }
        ITEMS.register("pistol", () -> ModContent.PISTOL);
        for (int i = 0; i < ModContentIds.PROFESSION_NAMES.size(); i++) {
            final int index = i;
            // The POI type takes the block name at the same index, so profession i shares its id
            // with block i, and BLOCK_NAMES must be at least as long as PROFESSION_NAMES or get
            // throws IndexOutOfBoundsException.
            POI_TYPES.register(ModContentIds.BLOCK_NAMES.get(i),
                    () -> ModContent.poiType(ModContent.PROFESSIONS.get(index)));
            PROFESSIONS.register(ModContentIds.PROFESSION_NAMES.get(i),
                    () -> ModContent.profession(ModContent.PROFESSIONS.get(index)));
        }
    }

    private static void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the lambda to the main thread after parallel setup; professions are
        // bound before GaldaLixCore.init runs.
        event.enqueueWork(() -> {
            ModContent.bindProfessions();
            GaldaLixCore.init();
        });
    }

    private static void onBuildCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // Only the vanilla functional_blocks tab receives content; every other tab returns
        // untouched.
        if (!event.getTabKey().location().equals(ResourceLocation.withDefaultNamespace("functional_blocks"))) {
            return;
        }
        for (ModContent.Entry entry : ModContent.BLOCKS) {
            // Blocks are passed as item-likes, so the tab lists the block items registered in
            // declareContent; the pistol is appended after all of them.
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
     * The Pre variant fires before the server processes the tick.
     */
    private static void onServerTick(TickEvent.ServerTickEvent.Pre event) {
        GaldaLixCore.onServerTick(event.getServer());
    }

    private static void onChunkLoad(ChunkEvent.Load event) {
        // Chunks that are not full LevelChunks, and chunks on client levels, fail the pattern
        // checks and are ignored.
        if (event.getChunk() instanceof LevelChunk chunk && chunk.getLevel() instanceof ServerLevel serverLevel) {
            GaldaLixCore.onChunkLoad(serverLevel, chunk);
        }
    }

    private static void onBlockBreak(BlockEvent.BreakEvent event) {
        Player player = event.getPlayer();
        if (event.getLevel() instanceof ServerLevel serverLevel) {
            // The player can be null, and a null player counts as non-creative, so the core then
            // receives false.
            GaldaLixCore.onBlockBroken(serverLevel, event.getPos(), event.getState(), player != null && player.isCreative());
        }
    }

    private static void onDeath(LivingDeathEvent event) {
        // Every living entity's death is forwarded without filtering; GaldaLixCore decides which
        // ones matter.
        GaldaLixCore.onEntityDeath(event.getEntity());
    }

    private static void onRegisterCommands(RegisterCommandsEvent event) {
        // The mod's command tree is added to whatever dispatcher the event supplies.
        GaldaLixCommand.register(event.getDispatcher());
    }
}
