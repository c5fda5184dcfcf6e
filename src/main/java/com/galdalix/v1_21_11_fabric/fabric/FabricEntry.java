/*
 * Sets up the mod under Fabric: it points the config at Fabric's config directory and loads it,
 * registers the mod's content, starts the core, then routes server lifecycle, chunk-load,
 * entity-death, block-break, tick and command events to GaldaLixCore and GaldaLixCommand.
 * Registration adds the blocks and their items, the pistol item, each custom profession with its
 * work-site POI, and three schedule attributes. It then binds the professions and adds the blocks
 * and pistol to an item group.
 */
package com.galdalix.v1_21_11_fabric.fabric;

import com.galdalix.v1_21_11_fabric.Config;
import com.galdalix.v1_21_11_fabric.ModContent;
import com.galdalix.v1_21_11_fabric.GaldaLix;
import com.galdalix.v1_21_11_fabric.GaldaLixCore;
import com.galdalix.v1_21_11_fabric.command.GaldaLixCommand;
import com.galdalix.v1_21_11_fabric.role.RoleSchedules;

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
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

/** Fabric entrypoint: hooks the core into Fabric lifecycle events and registries. */
public final class FabricEntry implements ModInitializer {

    @Override
    public void onInitialize() {
        // The config directory is set first because load reads from it.
        Config.configDir(FabricLoader.getInstance().getConfigDir());
        Config.load();
        // Registration runs before GaldaLixCore.init(). Keep this order if init relies on the
        // registered blocks, items or professions.
        register();
        GaldaLixCore.init();

        ServerLifecycleEvents.SERVER_STARTING.register(GaldaLixCore::onServerStarting);
        ServerLifecycleEvents.SERVER_STARTED.register(GaldaLixCore::onServerStarted);
        ServerLifecycleEvents.SERVER_STOPPING.register(GaldaLixCore::onServerStopping);
        ServerChunkEvents.CHUNK_LOAD.register(GaldaLixCore::onChunkLoad);

        // The damage source is dropped; the core only receives the entity that died.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> GaldaLixCore.onEntityDeath(entity));
        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, blockEntity) -> {
            // Only server worlds reach the core; a break reported with any other world type is
            // ignored.
            if (world instanceof class_3218 serverWorld) {
                GaldaLixCore.onBlockBroken(serverWorld, pos, state, player.method_68878());
            }
        });
        // Runs at the start of every server tick, before that tick's world updates.
        ServerTickEvents.START_SERVER_TICK.register(GaldaLixCore::onServerTick);

        CommandRegistrationCallback.EVENT.register((dispatcher, access, env) ->
                GaldaLixCommand.register(dispatcher));
    }

    private static void register() {
        for (ModContent.Entry entry : ModContent.BLOCKS) {
            // Each block and its item are registered under the same id built from the entry name.
            class_2960 id = GaldaLix.id(entry.name());
            class_2378.method_10230(class_7923.field_41175, id, entry.block());
            class_2378.method_10230(class_7923.field_41178, id, ModContent.blockItem(entry));
        }
        // The pistol is registered only as an item, with no block behind it.
        class_2378.method_10230(class_7923.field_41178, GaldaLix.id("pistol"), ModContent.PISTOL);

        // Custom work professions: a work-site POI plus the profession itself.
        for (ModContent.Profession profession : ModContent.PROFESSIONS) {
            // The POI takes the profession's ticket count and a search distance of 1, with the
            // profession's site blocks as its block set.
            PointOfInterestHelper.register(profession.poi().method_29177(), profession.ticketCount(), 1,
                    profession.site());
            class_2378.method_39197(class_7923.field_41195,
                    ModContent.professionKey(profession.name()), ModContent.profession(profession));
        }

        // Registers attributes for variants 0, 1 and 2, each with an id from
        // RoleSchedules.attributeId and a fresh attribute instance.
        for (int variant = 0; variant < 3; variant++) {
            class_2378.method_10230(class_7923.field_63925, RoleSchedules.attributeId(variant),
                    RoleSchedules.newAttribute());
        }
        // Runs only after every profession and its POI are registered in the loop above.
        ModContent.bindProfessions();

        // Entries are added in BLOCKS order, with the pistol last.
        ItemGroupEvents.modifyEntriesEvent(ModContent.FUNCTIONAL_BLOCKS).register(out -> {
            for (ModContent.Entry entry : ModContent.BLOCKS) {
                out.method_45421(entry.block());
            }
            out.method_45421(ModContent.PISTOL);
        });
    }
}
