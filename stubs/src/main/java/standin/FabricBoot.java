// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package standin;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.HostHooks;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The Fabric loader's part: construct each "main" entrypoint of fabric.mod.json and call onInitialize(), build the
 * functional blocks tab through its modify-output event, then fire the Fabric callbacks from the host's events.
 */
final class FabricBoot {
    private FabricBoot() {
    }

    static void boot(ModDescriptor descriptor, ClassLoader classes) {
        // A fabric.mod.json without a main entrypoint fails the boot here, whereas Fabric Loader
        // accepts a mod that declares no entrypoints.
        if (descriptor.entrypoints().isEmpty())
            throw new IllegalStateException("fabric.mod.json names no main entrypoint");
        for (String name : descriptor.entrypoints()) {
            Class<?> type;
            try {
                type = Class.forName(name, true, classes);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Fabric entrypoint " + name + " not found", e);
            }
            if (!ModInitializer.class.isAssignableFrom(type))
                throw new IllegalStateException("Fabric entrypoint " + name + " is not a ModInitializer");
            ModInitializer entry;
            try {
                entry = (ModInitializer) Construct.create(type.getDeclaredConstructor());
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException("Fabric entrypoint " + name + " has no no-argument constructor", e);
            }
            entry.onInitialize();
        }
        // The modify-output event fires once, here at boot, and its entries stay on the tab; in
        // the game the event fires each time the tab's contents are built.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS).invoker()
                .modifyOutput(Host.tabSink(CreativeModeTabs.FUNCTIONAL_BLOCKS)::accept);
        HostHooks.ALL.add(new Hooks());
    }

    /** The host's server events, as Fabric callbacks. */
    private static final class Hooks implements HostHooks {
        @Override
        public void serverStarting(MinecraftServer server) {
            ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        }

        @Override
        public void serverStarted(MinecraftServer server) {
            ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        }

        @Override
        public void serverStopping(MinecraftServer server) {
            ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        }

        @Override
        public void tickStart(MinecraftServer server) {
            ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(server);
        }

        @Override
        public void chunkLoad(ServerLevel level, LevelChunk chunk) {
            // The host does not tell freshly generated chunks apart; none are reported as new.
            ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk, false);
        }

        @Override
        public void livingDeath(LivingEntity entity, DamageSource source) {
            ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(entity, source);
        }

        @Override
        public void blockBroken(ServerLevel level, Player player, BlockPos pos, BlockState state,
                BlockEntity blockEntity) {
            PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(level, player, pos, state, blockEntity);
        }

        @Override
        public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
            // A dedicated server; the stand-in has no registry context to offer (the mod does not use it).
            CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, Commands.CommandSelection.DEDICATED);
        }
    }
}
