/*
 * Loads the config, declares the mod's blocks, items, points of interest, villager professions and
 * environment attributes as deferred registry entries, then wires the Forge buses to static
 * handlers. The five registers are attached to the mod bus group, so their suppliers run only
 * during registration, after the constructor returns. The common setup handler then binds
 * professions and initialises the shared core on the main thread. Server lifecycle, tick, chunk,
 * block break, death and command events are each passed to one static method in the core or the
 * command class, and chunk and block events are first filtered to server levels.
 */
package com.galdalix.v1_21_11_mojmap.forge;

import com.galdalix.v1_21_11_mojmap.Config;
import com.galdalix.v1_21_11_mojmap.ModContent;
import com.galdalix.v1_21_11_mojmap.ModContentIds;
import com.galdalix.v1_21_11_mojmap.GaldaLixCore;
import com.galdalix.v1_21_11_mojmap.command.GaldaLixCommand;
import com.galdalix.v1_21_11_mojmap.role.RoleSchedules;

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
 * Forge 1.21.11 (Mojmap) mod entry. Bridges Forge's event bus to the shared {@link GaldaLixCore}:
 * registers the content declared in {@link ModContent} through deferred registries, and forwards mod-bus
 * setup, server lifecycle, tick, chunk, block, entity and command events to the core.
 */
public final class ForgeEntry {
    /**
     * All five registers share the "galdalix" namespace, so every entry declared below gets an
     * id of the form galdalix:<name>.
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

    /**
     * Forge constructs this once with the mod's loading context; every listener below is a static
     * method, so no instance state is kept.
     */
    public ForgeEntry(FMLJavaModLoadingContext context) {
        // Load the config before any content is declared.
        Config.configDir(FMLPaths.CONFIGDIR.get());
        Config.load();

        declareContent();

        BusGroup modBus = context.getModBusGroup();
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        POI_TYPES.register(modBus);
        PROFESSIONS.register(modBus);
        ENVIRONMENT_ATTRIBUTES.register(modBus);
        FMLCommonSetupEvent.getBus(modBus).addListener(ForgeEntry::onCommonSetup);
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
     * Declares one block and one block item per derived block, the pistol item, one {@code PoiType} and
     * profession per profession name, and the schedule environment attributes, all named from
     * {@link ModContentIds}.
     */
    private static void declareContent() {
        // Index i pairs the i-th name in ModContentIds.BLOCK_NAMES with the i-th entry of
        // ModContent.BLOCKS, so both lists must keep the same order and length.
        for (int i = 0; i < ModContentIds.BLOCK_NAMES.size(); i++) {
            // The lambdas capture this effectively final copy; they run later, at registration
            // time.
            int index = i;
            String name = ModContentIds.BLOCK_NAMES.get(i);
            // The supplier reads ModContent.BLOCKS only when the registry event fires, not while
            // declaring.
            BLOCKS.register(name, () -> ModContent.BLOCKS.get(index).block());
            ITEMS.register(name, () -> ModContent.blockItem(ModContent.BLOCKS.get(index)));
        }
        // The supplier returns the same ModContent.PISTOL instance on every call.
        ITEMS.register("pistol", () -> ModContent.PISTOL);

        for (int i = 0; i < ModContentIds.PROFESSION_NAMES.size(); i++) {
            int index = i;
            // Each POI type takes the block name at the same index, so its id matches that block's
            // id; BLOCK_NAMES needs at least as many entries as PROFESSION_NAMES.
            POI_TYPES.register(
                    ModContentIds.BLOCK_NAMES.get(i),
                    () -> ModContent.poiType(ModContent.PROFESSIONS.get(index)));
            PROFESSIONS.register(
                    ModContentIds.PROFESSION_NAMES.get(i),
                    () -> ModContent.profession(ModContent.PROFESSIONS.get(index)));
        }

        // One environment attribute per schedule variant.
        for (int variant = 0; variant < 3; variant++) {
            // Only the path of the attribute id is used, and the register supplies the galdalix
            // namespace; variants 0, 1 and 2 give three entries.
            ENVIRONMENT_ATTRIBUTES.register(
                    RoleSchedules.attributeId(variant).getPath(),
                    RoleSchedules::newAttribute);
        }
    }

    private static void onCommonSetup(FMLCommonSetupEvent event) {
        // Deferred to the main thread once registration is complete.
        event.enqueueWork(() -> {
            // Both calls run in this order inside one queued task, after all registries are
            // filled.
            ModContent.bindProfessions();
            GaldaLixCore.init();
        });
    }

    /** Put the mod's blocks and pistol into the vanilla Functional Blocks creative tab. */
    private static void onBuildCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // Compares the tab's identifier with minecraft:functional_blocks; every other tab is left
        // untouched.
        if (!event.getTabKey().identifier().equals(Identifier.withDefaultNamespace("functional_blocks"))) {
            return;
        }
        for (ModContent.Entry entry : ModContent.BLOCKS) {
            // Each block is passed as an ItemLike, which adds its block item to the tab.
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
     * The Pre phase fires once per server tick, before that tick's level updates.
     */
    private static void onServerTick(TickEvent.ServerTickEvent.Pre event) {
        GaldaLixCore.onServerTick(event.server());
    }

    private static void onChunkLoad(ChunkEvent.Load event) {
        // Chunk loads also report chunk types that are not LevelChunk, and client levels; only
        // full chunks in a ServerLevel reach the core.
        if (event.getChunk() instanceof LevelChunk chunk && chunk.getLevel() instanceof ServerLevel serverLevel) {
            GaldaLixCore.onChunkLoad(serverLevel, chunk);
        }
    }

    private static void onBlockBreak(BlockEvent.BreakEvent event) {
        Player player = event.getPlayer();
        if (event.getLevel() instanceof ServerLevel serverLevel) {
            GaldaLixCore.onBlockBroken(
                    serverLevel, event.getPos(), event.getState(), player != null && player.isCreative());
        }
    }

    private static void onDeath(LivingDeathEvent event) {
        GaldaLixCore.onEntityDeath(event.getEntity());
    }

    private static void onRegisterCommands(RegisterCommandsEvent event) {
        GaldaLixCommand.register(event.getDispatcher());
    }
}
