/*
 * Boots the mod under Fabric. It points Config at the loader's config directory and loads it, then
 * registers the blocks, block items, pistol item and professions. It then calls GaldaLixCore.init
 * and wires the server lifecycle, chunk-load, entity-death, block-break, tick and command events
 * to GaldaLixCore and GaldaLixCommand. The config directory is set before Config.load, and all
 * content is registered before GaldaLixCore.init and before any hook is attached.
 */
package com.galdalix.v1_21_8_fabric.fabric;

import com.galdalix.v1_21_8_fabric.Config;
import com.galdalix.v1_21_8_fabric.ModContent;
import com.galdalix.v1_21_8_fabric.GaldaLix;
import com.galdalix.v1_21_8_fabric.GaldaLixCore;
import com.galdalix.v1_21_8_fabric.command.GaldaLixCommand;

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

/** Fabric bootstrap for the villager-roles mod. Registers content, then the loader lifecycle
 *  hooks. Each block entry registers both the block and its item. */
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

        // The damage source is dropped; only the dying entity reaches GaldaLixCore.onEntityDeath.
        ServerLivingEntityEvents.AFTER_DEATH.register(
                (entity, damageSource) -> GaldaLixCore.onEntityDeath(entity));

        PlayerBlockBreakEvents.AFTER.register(
                (world, player, pos, state, blockEntity) -> {
                    // Breaks reported in a world that is not a class_3218 are ignored, so
                    // onBlockBroken only sees that type; the player's method_68878() value becomes
                    // the fourth argument.
                    if (world instanceof class_3218 serverWorld) {
                        GaldaLixCore.onBlockBroken(serverWorld, pos, state,
                                player.method_68878());
                    }
                });

        ServerTickEvents.START_SERVER_TICK.register(GaldaLixCore::onServerTick);

        // The registry access and environment arguments are unused; commands are registered with
        // the dispatcher alone, whatever the environment.
        CommandRegistrationCallback.EVENT.register(
                (dispatcher, access, env) -> GaldaLixCommand.register(dispatcher));
    }

    private static void register() {
        // The same id names both the block and its item, one in each registry, so every block
        // entry gets a matching item.
        for (ModContent.Entry entry : ModContent.BLOCKS) {
            class_2960 id = GaldaLix.id(entry.name());
            class_2378.method_10230(class_7923.field_41175, id, entry.block());
            class_2378.method_10230(class_7923.field_41178, id, ModContent.blockItem(entry));
        }
        class_2378.method_10230(class_7923.field_41178, GaldaLix.id("pistol"), ModContent.PISTOL);
        for (ModContent.Profession profession : ModContent.PROFESSIONS) {
            // Each profession's point of interest uses its own ticket count, a search distance of
            // 1 and its single site block, and the profession is then registered under its key.
            PointOfInterestHelper.register(profession.poi().method_29177(),
                    profession.ticketCount(), 1, new class_2248[]{profession.site()});
            class_2378.method_39197(class_7923.field_41195,
                    ModContent.professionKey(profession.name()),
                    ModContent.profession(profession));
        }
        // Runs once, after the loop has registered every profession.
        ModContent.bindProfessions();

        // Adds every block entry to the FUNCTIONAL_BLOCKS group in ModContent.BLOCKS order,
        // followed by the pistol.
        ItemGroupEvents.modifyEntriesEvent(ModContent.FUNCTIONAL_BLOCKS).register(output -> {
            for (ModContent.Entry block : ModContent.BLOCKS) {
                output.method_45421(block.block());
            }
            output.method_45421(ModContent.PISTOL);
        });
    }
}
