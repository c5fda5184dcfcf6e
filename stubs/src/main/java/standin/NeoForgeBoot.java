// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package standin;

import java.lang.reflect.Constructor;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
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
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The NeoForge loader's part: build the mod bus (the real bus library), construct the mod's {@code @Mod} class
 * with it and a ModContainer, post a RegisterEvent per registry, post common setup and run its enqueued work,
 * build the functional blocks tab, then post the game-bus events from the host's events.
 */
final class NeoForgeBoot {
    private NeoForgeBoot() {
    }

    static void boot(ModDescriptor descriptor) {
        for (String modId : descriptor.modIds()) {
            Class<?> type = descriptor.findModClass(modId, Mod.class, c -> c.getAnnotation(Mod.class).value());
            IEventBus modBus = BusBuilder.builder().build();
            construct(type, modBus, new ModContainer(modId, modBus));

            for (var key : Host.REGISTRY_ORDER)
                modBus.post(new RegisterEvent(key));
            modBus.post(new FMLCommonSetupEvent()).runEnqueuedWork();
            modBus.post(new BuildCreativeModeTabContentsEvent(
                    CreativeModeTabs.FUNCTIONAL_BLOCKS, Host.tabSink(CreativeModeTabs.FUNCTIONAL_BLOCKS)));
        }
        HostHooks.ALL.add(new Hooks());
    }

    /**
     * NeoForge calls the public constructor whose parameters are among IEventBus, ModContainer (any order), or
     * the no-argument one.
     */
    private static void construct(Class<?> type, IEventBus modBus, ModContainer container) {
        Constructor<?> chosen = null;
        Object[] args = null;
        for (Constructor<?> c : type.getDeclaredConstructors()) {
            Class<?>[] p = c.getParameterTypes();
            Object[] a = new Object[p.length];
            boolean fits = true;
            for (int i = 0; i < p.length && fits; i++) {
                if (p[i] == IEventBus.class)
                    a[i] = modBus;
                else if (p[i] == ModContainer.class)
                    a[i] = container;
                else
                    fits = false;
            }
            if (fits && (chosen == null || p.length > chosen.getParameterCount())) {
                chosen = c;
                args = a;
            }
        }
        if (chosen == null)
            throw new IllegalStateException("@Mod class " + type.getName() + " has no usable constructor");
        Construct.create(chosen, args);
    }

    /** The host's server events, posted on NeoForge's game bus. */
    private static final class Hooks implements HostHooks {
        @Override
        public void serverStarting(MinecraftServer server) {
            NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        }

        @Override
        public void serverStarted(MinecraftServer server) {
            NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        }

        @Override
        public void serverStopping(MinecraftServer server) {
            NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        }

        @Override
        public void tickStart(MinecraftServer server) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
        }

        @Override
        public void chunkLoad(ServerLevel level, LevelChunk chunk) {
            NeoForge.EVENT_BUS.post(new ChunkEvent.Load(level, chunk));
        }

        @Override
        public void livingDeath(LivingEntity entity, DamageSource source) {
            NeoForge.EVENT_BUS.post(new LivingDeathEvent(entity, source));
        }

        @Override
        public void blockBroken(ServerLevel level, Player player, BlockPos pos, BlockState state,
                BlockEntity blockEntity) {
            NeoForge.EVENT_BUS.post(new BlockDropsEvent(level, pos, state, player));
        }

        @Override
        public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        }
    }
}
