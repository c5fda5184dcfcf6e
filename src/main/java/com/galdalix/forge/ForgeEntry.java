/*
 * Connects the mod to Forge. The constructor loads the config, then subscribes static handlers and
 * lambdas to the mod bus and to the global event buses. The registration handler feeds the shared
 * ModContent tables into the block, item, point-of-interest, environment-attribute and
 * villager-profession registries. Common setup then binds professions and initializes the core.
 * Runtime events are narrowed to server-side types where needed and forwarded to GaldaLixCore or
 * the command class.
 */
package com.galdalix.forge;

import com.galdalix.Config;
import com.galdalix.ModContent;
import com.galdalix.GaldaLix;
import com.galdalix.GaldaLixCore;
import com.galdalix.command.GaldaLixCommand;
import com.galdalix.role.RoleSchedules;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.RegisterEvent;

/** Forge mod entry — all registration happens in response to Forge's event bus. */
@Mod("galdalix")
public final class ForgeEntry {
    public ForgeEntry(FMLJavaModLoadingContext context) {
        // Hands Config the Forge config folder first, so the load call that follows runs with that
        // directory already set.
        Config.configDir(FMLPaths.CONFIGDIR.get());
        Config.load();
        BusGroup modBus = context.getModBusGroup();

        // Registry and common-setup listeners go on the mod bus group from the loading context;
        // the remaining listeners use each event's global BUS.
        RegisterEvent.getBus(modBus).addListener(ForgeEntry::onRegister);
        FMLCommonSetupEvent.getBus(modBus).addListener(ForgeEntry::onCommonSetup);
        BuildCreativeModeTabContentsEvent.BUS.addListener(ForgeEntry::onBuildCreativeTab);

        ServerStartingEvent.BUS.addListener(e -> GaldaLixCore.onServerStarting(e.getServer()));
        ServerStartedEvent.BUS.addListener(e -> GaldaLixCore.onServerStarted(e.getServer()));
        ServerStoppingEvent.BUS.addListener(e -> GaldaLixCore.onServerStopping(e.getServer()));
        // Uses the Pre phase, so the core tick runs at the start of every server tick.
        TickEvent.ServerTickEvent.Pre.BUS.addListener(e -> GaldaLixCore.onServerTick(e.server()));
        ChunkEvent.Load.BUS.addListener(ForgeEntry::onChunkLoad);
        BlockEvent.BreakEvent.BUS.addListener(ForgeEntry::onBlockBreak);
        LivingDeathEvent.BUS.addListener(ForgeEntry::onDeath);
        RegisterCommandsEvent.BUS.addListener(e -> GaldaLixCommand.register(e.getDispatcher()));
    }

    private static void onRegister(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            for (ModContent.Entry entry : ModContent.BLOCKS) {
                helper.register(GaldaLix.id(entry.name()), entry.block());
            }
        });

        // The item pass reuses each entry's name, so every block item gets the same id as its
        // block.
        event.register(Registries.ITEM, helper -> {
            for (ModContent.Entry entry : ModContent.BLOCKS) {
                helper.register(GaldaLix.id(entry.name()), ModContent.blockItem(entry));
            }
            // The pistol is the only item registered here without a matching block.
            helper.register(GaldaLix.id("pistol"), ModContent.PISTOL);
        });

        event.register(Registries.POINT_OF_INTEREST_TYPE, helper -> {
            for (ModContent.Profession profession : ModContent.PROFESSIONS) {
                helper.register(profession.poi(), ModContent.poiType(profession));
            }
        });

        event.register(Registries.ENVIRONMENT_ATTRIBUTE, helper -> {
            // Registers exactly three attributes, for variants 0, 1 and 2, each with its id from
            // RoleSchedules.attributeId.
            for (int variant = 0; variant < 3; variant++) {
                helper.register(RoleSchedules.attributeId(variant), RoleSchedules.newAttribute());
            }
        });

        event.register(Registries.VILLAGER_PROFESSION, helper -> {
            for (ModContent.Profession profession : ModContent.PROFESSIONS) {
                helper.register(ModContent.professionKey(profession.name()), ModContent.profession(profession));
            }
        });
    }

    private static void onCommonSetup(net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent event) {
        // enqueueWork runs the body on the main thread after parallel setup, with professions
        // bound before the core is initialized.
        event.enqueueWork(() -> {
            ModContent.bindProfessions();
            GaldaLixCore.init();
        });
    }

    private static void onBuildCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // Any tab other than ModContent.FUNCTIONAL_BLOCKS returns untouched, so the blocks and
        // pistol appear in that one tab only.
        if (!event.getTabKey().equals(ModContent.FUNCTIONAL_BLOCKS)) return;
        for (ModContent.Entry entry : ModContent.BLOCKS) {
            event.accept(entry.block());
        }
        event.accept(ModContent.PISTOL);
    }

    private static void onChunkLoad(ChunkEvent.Load event) {
        // Skips client levels and any chunk that is not a full LevelChunk, such as proto chunks
        // during generation.
        if (event.getLevel() instanceof ServerLevel world && event.getChunk() instanceof LevelChunk chunk) {
            GaldaLixCore.onChunkLoad(world, chunk);
        }
    }

    private static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel world) {
            // Forwards the position, the broken state and whether the breaking player is in
            // creative mode; non-server levels are ignored.
            GaldaLixCore.onBlockBroken(world, event.getPos(), event.getState(), event.getPlayer().isCreative());
        }
    }

    private static void onDeath(LivingDeathEvent event) {
        // Unlike the chunk and block handlers, this one has no level check, so every delivered
        // death reaches the core.
        GaldaLixCore.onEntityDeath(event.getEntity());
    }
}
