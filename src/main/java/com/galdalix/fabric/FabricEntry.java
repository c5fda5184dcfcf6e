/*
 * Registers the mod's blocks, their block items, the pistol item, POI types, professions and three
 * schedule attributes with the game registries. It then hooks server lifecycle, chunk-load,
 * entity-death, player block-break and server-tick events to GaldaLixCore, and command
 * registration to GaldaLixCommand. onInitialize does this in a fixed order: config directory, then
 * content registration, then GaldaLixCore.init, then the event subscriptions.
 */
package com.galdalix.fabric;

import com.galdalix.Config;
import com.galdalix.ModContent;
import com.galdalix.GaldaLix;
import com.galdalix.GaldaLixCore;
import com.galdalix.command.GaldaLixCommand;
import com.galdalix.role.RoleSchedules;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

/**
 * Fabric bootstrap.  Blocks, items and role professions are registered at mod init; server, chunk,
 * entity, block-break and tick events are forwarded to {@link GaldaLixCore}'s handlers.
 */
public final class FabricEntry implements ModInitializer {

    @Override
    public void onInitialize() {
        // The config directory is handed over before registration and before GaldaLixCore.init, so
        // it is already set when either of them runs.
        Config.configDir(FabricLoader.getInstance().getConfigDir());
        register();

        GaldaLixCore.init();
        ServerLifecycleEvents.SERVER_STARTING.register(GaldaLixCore::onServerStarting);
        ServerLifecycleEvents.SERVER_STARTED.register(GaldaLixCore::onServerStarted);
        ServerLifecycleEvents.SERVER_STOPPING.register(GaldaLixCore::onServerStopping);
        ServerChunkEvents.CHUNK_LOAD.register(GaldaLixCore::onChunkLoad);
        // The damage source is dropped here; only the dead entity reaches GaldaLixCore.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> GaldaLixCore.onEntityDeath(entity));
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, oldState, blockEntity) -> {
            // Block breaks are forwarded only when the level is a server world (class_3218);
            // breaks in any other level are ignored.
            if (level instanceof class_3218 world) {
                GaldaLixCore.onBlockBroken(world, pos, oldState, player.method_68878());
            }
        });
        // The handler runs at the start of every server tick.
        ServerTickEvents.START_SERVER_TICK.register(GaldaLixCore::onServerTick);

        // The lambda runs each time the callback fires, and each run registers the commands on the
        // dispatcher it is given.
        CommandRegistrationCallback.EVENT.register((dispatcher, access, env) ->
                GaldaLixCommand.register(dispatcher));
    }

    private static void register() {
        // Each block and its block item share one identifier: an entry named x is registered as a
        // block and as an item under GaldaLix.id(x).
        for (ModContent.Entry entry : ModContent.BLOCKS) {
            class_2960 id = GaldaLix.id(entry.name());
            class_2378.method_10230(class_7923.field_41175, id, entry.block());
            class_2378.method_10230(class_7923.field_41178, id, ModContent.blockItem(entry));
        }
        class_2378.method_10230(class_7923.field_41178, GaldaLix.id("pistol"), ModContent.PISTOL);

        for (ModContent.Profession profession : ModContent.PROFESSIONS) {
            // Each profession needs two registrations: its POI type under profession.poi(), and
            // the profession itself under a key built from its name.
            class_2378.method_39197(class_7923.field_41128, profession.poi(), ModContent.poiType(profession));
            class_2378.method_39197(class_7923.field_41195, ModContent.professionKey(profession.name()),
                    ModContent.profession(profession));
        }

        // One schedule attribute per variant index.
        for (int variant = 0; variant < 3; variant++) {
            class_2378.method_10230(class_7923.field_63925, RoleSchedules.attributeId(variant),
                    RoleSchedules.newAttribute());
        }

        // This call comes only after the POI types and professions above have been registered.
        ModContent.bindProfessions();
        // The listener does not run now; each time the FUNCTIONAL_BLOCKS group's entries are
        // built, it adds every mod block in ModContent.BLOCKS order and then the pistol.
        ItemGroupEvents.modifyEntriesEvent(ModContent.FUNCTIONAL_BLOCKS)
                .register(entries -> {
                    for (ModContent.Entry entry : ModContent.BLOCKS) {
                        entries.method_45421(entry.block());
                    }
                    entries.method_45421(ModContent.PISTOL);
                });
    }
}
