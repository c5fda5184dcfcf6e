/*
 * Fabric entry point for the mod: it loads the config, registers the mod's content in the game
 * registries, starts the core, and then hooks server lifecycle, chunk load, entity death, block
 * break, tick and command events to GaldaLixCore handlers. Setup runs in a fixed order: config,
 * then registration, then core init, then event wiring.
 */
package com.galdalix.v26_2.fabric;

import com.galdalix.v26_2.Config;
import com.galdalix.v26_2.ModContent;
import com.galdalix.v26_2.GaldaLix;
import com.galdalix.v26_2.GaldaLixCore;
import com.galdalix.v26_2.command.GaldaLixCommand;
import com.galdalix.v26_2.role.RoleSchedules;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.object.builder.v1.world.poi.PoiHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

public final class FabricEntry implements ModInitializer {

    @Override
    public void onInitialize() {
        // The config directory is set before the load call, so the load runs with the loader's
        // config folder already in place.
        Config.configDir(FabricLoader.getInstance().getConfigDir());
        Config.load();

        register();

        GaldaLixCore.init();

        ServerLifecycleEvents.SERVER_STARTING.register(GaldaLixCore::onServerStarting);
        ServerLifecycleEvents.SERVER_STARTED.register(GaldaLixCore::onServerStarted);
        ServerLifecycleEvents.SERVER_STOPPING.register(GaldaLixCore::onServerStopping);

        // The isNew flag is dropped, so freshly generated chunks and chunks loaded from disk reach
        // the same handler.
        ServerChunkEvents.CHUNK_LOAD.register((world, chunk, isNew) ->
            GaldaLixCore.onChunkLoad(world, chunk));

        // Only the entity is passed on; the damage source is discarded.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) ->
            GaldaLixCore.onEntityDeath(entity));

        // Breaks on a non-server level are skipped. The creative flag is passed along so the core
        // can handle creative-mode breaks separately.
        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, blockEntity) -> {
            if (world instanceof ServerLevel level) {
                GaldaLixCore.onBlockBroken(level, pos, state, player.isCreative());
            }
        });

        ServerTickEvents.START_SERVER_TICK.register(GaldaLixCore::onServerTick);

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
            GaldaLixCommand.register(dispatcher));
    }

    /**
     * Registers every block, item, POI, profession and schedule attribute,
     * and adds the mod's items to the creative tab.
     */
    private static void register() {
        // Each block and its block item share one id, built from the entry's name.
        for (ModContent.Entry entry : ModContent.BLOCKS) {
            Identifier id = GaldaLix.id(entry.name());
            Registry.register(BuiltInRegistries.BLOCK, id, entry.block());
            Registry.register(BuiltInRegistries.ITEM, id, ModContent.blockItem(entry));
        }
        Registry.register(BuiltInRegistries.ITEM, GaldaLix.id("pistol"), ModContent.PISTOL);

        for (ModContent.Profession profession : ModContent.PROFESSIONS) {
            // Each POI is registered before its profession, with the profession's ticket count and
            // a search distance of 1.
            PoiHelper.register(profession.poi().identifier(), profession.ticketCount(), 1, profession.site());
            Registry.register(
                BuiltInRegistries.VILLAGER_PROFESSION,
                ModContent.professionKey(profession.name()),
                ModContent.profession(profession));
        }

        // One environment attribute per schedule variant.
        for (int shift = 0; shift < 3; shift++) {
            Registry.register(BuiltInRegistries.ENVIRONMENT_ATTRIBUTE,
                RoleSchedules.attributeId(shift),
                RoleSchedules.newAttribute());
        }

        // This runs only after the loop above has registered every profession.
        ModContent.bindProfessions();

        // Each block is added in the order of BLOCKS, and the pistol is added last.
        CreativeModeTabEvents.modifyOutputEvent(ModContent.FUNCTIONAL_BLOCKS)
            .register(output -> {
                for (ModContent.Entry entry : ModContent.BLOCKS) {
                    output.accept(entry.block());
                }
                output.accept(ModContent.PISTOL);
            });
    }
}
