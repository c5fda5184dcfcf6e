/*
 * Wires the mod into Forge at construction time. The constructor first hands the Forge config
 * directory to Config and loads it, then declares every block, item, POI type, profession and
 * environment attribute on the five deferred registers, and only then attaches those registers to
 * the mod bus. The remaining listeners do no work of their own: each narrows or unpacks its Forge
 * event and forwards it to GaldaLixCore, GaldaLixCommand or ModContent. Content entries are
 * suppliers, so ModContent objects are only requested when Forge fires the matching registry
 * event.
 */
package com.galdalix.v26_2.forge;

import com.galdalix.v26_2.Config;
import com.galdalix.v26_2.ModContent;
import com.galdalix.v26_2.ModContentIds;
import com.galdalix.v26_2.GaldaLixCore;
import com.galdalix.v26_2.command.GaldaLixCommand;
import com.galdalix.v26_2.role.RoleSchedules;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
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

/**
 * Forge load path: content declared via DeferredRegisters (registered on the mod bus during
 * construction), Forge events for lifecycle/command forwarding. The shared-core bodies live in
 * {@link com.galdalix.v26_2.GaldaLixCore}.
 */
public final class ForgeEntry {

    /**
     * Every register uses the "galdalix" namespace, so the names passed to register below are
     * paths only.
     */
    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(Registries.BLOCK, "galdalix");
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, "galdalix");
    private static final DeferredRegister<PoiType> POI_TYPES =
            DeferredRegister.create(Registries.POINT_OF_INTEREST_TYPE, "galdalix");
    private static final DeferredRegister<VillagerProfession> PROFESSIONS =
            DeferredRegister.create(Registries.VILLAGER_PROFESSION, "galdalix");
    private static final DeferredRegister<EnvironmentAttribute<?>> ENVIRONMENT_ATTRIBUTES =
            DeferredRegister.create(Registries.ENVIRONMENT_ATTRIBUTE, "galdalix");

    public ForgeEntry(FMLJavaModLoadingContext context) {
        Config.configDir(FMLPaths.CONFIGDIR.get());
        Config.load();

        declareContent();

        // declareContent has already run at this point, so every entry exists before the registers
        // are attached to the mod bus and Forge fires their registry events.
        final BusGroup modBus = context.getModBusGroup();
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        POI_TYPES.register(modBus);
        PROFESSIONS.register(modBus);
        ENVIRONMENT_ATTRIBUTES.register(modBus);
        FMLCommonSetupEvent.getBus(modBus).addListener(ForgeEntry::onCommonSetup);
        // The creative tab, server, tick, chunk, block, death and command listeners go on each
        // event's own BUS rather than on the mod bus group.
        BuildCreativeModeTabContentsEvent.BUS.addListener(ForgeEntry::onBuildCreativeTab);

        ServerStartingEvent.BUS.addListener(ForgeEntry::onServerStarting);
        ServerStartedEvent.BUS.addListener(ForgeEntry::onServerStarted);
        ServerStoppingEvent.BUS.addListener(ForgeEntry::onServerStopping);
        TickEvent.ServerTickEvent.Pre.BUS.addListener(ForgeEntry::onServerTick);
        ChunkEvent.Load.BUS.addListener(ForgeEntry::onChunkLoad);
        BlockEvent.BreakEvent.BUS.addListener(ForgeEntry::onBlockBreak);
        LivingDeathEvent.BUS.addListener(ForgeEntry::onDeath);
        RegisterCommandsEvent.BUS.addListener(ForgeEntry::onRegisterCommands);
    }

    /**
     * Each name string becomes the path of a "galdalix" id. Every block name yields one block and
     * one block item with the same path, so ITEMS ends up with BLOCK_NAMES.size() + 1 entries.
     */
    private static void declareContent() {
        for (int i = 0; i < ModContentIds.BLOCK_NAMES.size(); i++) {
            // The loop variable changes on every pass, so it is copied into an effectively final
            // local that the deferred lambdas can capture; the registry calls them later.
            final int index = i;
            final String name = ModContentIds.BLOCK_NAMES.get(i);
            BLOCKS.register(name, () -> ModContent.BLOCKS.get(index).block());
            ITEMS.register(name, () -> ModContent.blockItem(ModContent.BLOCKS.get(index)));
        }
        ITEMS.register("pistol", () -> ModContent.PISTOL);

        for (int i = 0; i < ModContentIds.PROFESSION_NAMES.size(); i++) {
            final int index = i;
            // Each POI type takes the name of the block at the same index, so profession i is tied
            // to block i. PROFESSION_NAMES must therefore be no longer than BLOCK_NAMES, or get(i)
            // throws IndexOutOfBoundsException.
            POI_TYPES.register(ModContentIds.BLOCK_NAMES.get(i),
                    () -> ModContent.poiType(ModContent.PROFESSIONS.get(index)));
            PROFESSIONS.register(ModContentIds.PROFESSION_NAMES.get(i),
                    () -> ModContent.profession(ModContent.PROFESSIONS.get(index)));
        }
        // All three env-attribute variants are always registered.
        for (int variant = 0; variant < 3; variant++) {
            // Only the path of each id is used, because the register already fixes the namespace.
            // Every variant gets a new attribute from the same factory.
            ENVIRONMENT_ATTRIBUTES.register(RoleSchedules.attributeId(variant).getPath(),
                    RoleSchedules::newAttribute);
        }
    }

    private static void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the body to Forge's main-thread queue rather than the parallel setup
        // thread. bindProfessions runs before GaldaLixCore.init inside that one task.
        event.enqueueWork(() -> {
            ModContent.bindProfessions();
            GaldaLixCore.init();
        });
    }

    private static void onBuildCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // Only the vanilla "minecraft:functional_blocks" tab receives entries; all other tabs
        // return at once. Blocks are added in ModContent.BLOCKS order, followed by the pistol.
        if (!event.getTabKey().identifier().equals(Identifier.withDefaultNamespace("functional_blocks"))) return;
        for (ModContent.Entry entry : ModContent.BLOCKS) event.accept(entry.block());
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

    private static void onServerTick(TickEvent.ServerTickEvent.Pre event) {
        GaldaLixCore.onServerTick(event.server());
    }

    private static void onChunkLoad(ChunkEvent.Load event) {
        // Proto-chunks and chunks in a client level fail these pattern checks and are ignored.
        // Only fully loaded server chunks reach the core.
        if (event.getChunk() instanceof LevelChunk chunk
                && chunk.getLevel() instanceof ServerLevel serverLevel) {
            GaldaLixCore.onChunkLoad(serverLevel, chunk);
        }
    }

    private static void onBlockBreak(BlockEvent.BreakEvent event) {
        final Player player = event.getPlayer();
        if (event.getLevel() instanceof ServerLevel serverLevel) {
            // When the event has no player, the creative flag is passed as false, so the break
            // counts as a non-creative break.
            GaldaLixCore.onBlockBroken(serverLevel, event.getPos(), event.getState(),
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
