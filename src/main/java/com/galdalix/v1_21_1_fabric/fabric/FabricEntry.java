/*
 * Wires the mod into Fabric in a fixed order: config first, then registration of blocks, items,
 * points of interest, professions and the item group, then GaldaLixCore.init, and only then the
 * event listeners. Each listener is a thin adapter that forwards callback arguments to a static
 * GaldaLixCore handler and drops those it does not need. Commands go to GaldaLixCommand. The class
 * keeps no state of its own.
 */
package com.galdalix.v1_21_1_fabric.fabric;

import com.galdalix.v1_21_1_fabric.Config;
import com.galdalix.v1_21_1_fabric.ModContent;
import com.galdalix.v1_21_1_fabric.GaldaLix;
import com.galdalix.v1_21_1_fabric.GaldaLixCore;
import com.galdalix.v1_21_1_fabric.command.GaldaLixCommand;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.object.builder.v1.world.poi.PointOfInterestHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

/**
 * Fabric entry point. It loads the config, registers content, then hooks server lifecycle, chunk,
 * death, block-break, tick and command events into GaldaLixCore.
 */
public final class FabricEntry implements ModInitializer {

    @Override
    public void onInitialize() {
        Config.configDir(FabricLoader.getInstance().getConfigDir());
        Config.load();
        register();

        GaldaLixCore.init();

        ServerLifecycleEvents.SERVER_STARTING.register(GaldaLixCore::onServerStarting);
        ServerLifecycleEvents.SERVER_STARTED.register(GaldaLixCore::onServerStarted);
        ServerLifecycleEvents.SERVER_STOPPING.register(GaldaLixCore::onServerStopping);

        ServerChunkEvents.CHUNK_LOAD.register(GaldaLixCore::onChunkLoad);
        // Only the entity is forwarded; the damage argument is ignored.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, damage) ->
                GaldaLixCore.onEntityDeath(entity));
        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, be) -> {
            // Block breaks are forwarded only when the world is a class_3218, and the be argument
            // is dropped.
            if (world instanceof class_3218 sl) {
                GaldaLixCore.onBlockBroken(sl, pos, state, player.method_7337());
            }
        });

        ServerTickEvents.START_SERVER_TICK.register(GaldaLixCore::onServerTick);

        // The build context and selection are ignored; only the dispatcher is passed on.
        CommandRegistrationCallback.EVENT.register(
                (dispatcher, buildContext, selection) -> GaldaLixCommand.register(dispatcher));
    }

    private static void register() {
        for (ModContent.Entry e : ModContent.BLOCKS) {
            class_2960 id = GaldaLix.id(e.name());
            // Each block and its item from ModContent.blockItem share one GaldaLix.id built from
            // the entry name.
            class_2378.method_10230(class_7923.field_41175, id, e.block());
            class_2378.method_10230(class_7923.field_41178, id, ModContent.blockItem(e));
        }
        class_2378.method_10230(class_7923.field_41178, GaldaLix.id("pistol"), ModContent.PISTOL);

        for (ModContent.Profession p : ModContent.PROFESSIONS) {
            // One point-of-interest type per profession, keyed by the id from p.poi(), with
            // p.ticketCount() tickets, search distance 1 and p.site() as its single block.
            PointOfInterestHelper.register(p.poi().method_29177(), p.ticketCount(), 1,
                    new class_2248[]{p.site()});
            class_2378.method_39197(class_7923.field_41195, ModContent.professionKey(p.name()),
                    ModContent.profession(p));
        }
        // Runs only after every profession and its point-of-interest type have been registered by
        // the loop above.
        ModContent.bindProfessions();

        // Adds every block in BLOCKS order to the FUNCTIONAL_BLOCKS group, with the pistol last.
        ItemGroupEvents.modifyEntriesEvent(ModContent.FUNCTIONAL_BLOCKS).register(output -> {
            for (ModContent.Entry e : ModContent.BLOCKS) output.method_45421(e.block());
            output.method_45421(ModContent.PISTOL);
        });
    }
}
