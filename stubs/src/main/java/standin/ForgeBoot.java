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
import net.minecraft.world.level.block.state.BlockState;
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
import net.minecraftforge.registries.DeferredRegister;

/**
 * The Forge loader's part: construct the mod's {@code @Mod} class with a loading context, run the registry phase
 * on its bus group, post common setup and run its enqueued work, build the functional blocks tab, then post the
 * static-bus events from the host's events.
 */
final class ForgeBoot {
    private ForgeBoot() {
    }

    static void boot(ModDescriptor descriptor) {
        for (String modId : descriptor.modIds()) {
            Class<?> type = descriptor.findModClass(modId, Mod.class, c -> c.getAnnotation(Mod.class).value());
            BusGroup modBus = BusGroup.create(modId);
            construct(type, new FMLJavaModLoadingContext(modBus));

            for (var key : Host.REGISTRY_ORDER)
                modBus.bus(DeferredRegister.RegistryPhase.class).post(new DeferredRegister.RegistryPhase(key));
            FMLCommonSetupEvent setup = FMLCommonSetupEvent.getBus(modBus).post(new FMLCommonSetupEvent());
            // Each mod's enqueued work runs right after its own setup event, whereas Forge runs
            // the queued work only after common setup has reached every mod.
            setup.runEnqueuedWork();
        }
        // The tab event is posted once at boot; in the game it is posted each time the tab's
        // contents are built.
        BuildCreativeModeTabContentsEvent.BUS.post(new BuildCreativeModeTabContentsEvent(
                CreativeModeTabs.FUNCTIONAL_BLOCKS, Host.tabSink(CreativeModeTabs.FUNCTIONAL_BLOCKS)));
        HostHooks.ALL.add(new Hooks());
    }

    /** Forge calls the constructor taking the loading context, or else the no-argument one. */
    private static void construct(Class<?> type, FMLJavaModLoadingContext context) {
        for (Constructor<?> c : type.getDeclaredConstructors()) {
            Class<?>[] p = c.getParameterTypes();
            if (p.length == 1 && p[0] == FMLJavaModLoadingContext.class) {
                Construct.create(c, context);
                return;
            }
        }
        try {
            Construct.create(type.getDeclaredConstructor());
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("@Mod class " + type.getName() + " has no usable constructor", e);
        }
    }

    /** The host's server events, posted on Forge's static buses. */
    private static final class Hooks implements HostHooks {
        @Override
        public void serverStarting(MinecraftServer server) {
            ServerStartingEvent.BUS.post(new ServerStartingEvent(server));
        }

        @Override
        public void serverStarted(MinecraftServer server) {
            ServerStartedEvent.BUS.post(new ServerStartedEvent(server));
        }

        @Override
        public void serverStopping(MinecraftServer server) {
            ServerStoppingEvent.BUS.post(new ServerStoppingEvent(server));
        }

        @Override
        public void tickStart(MinecraftServer server) {
            TickEvent.ServerTickEvent.Pre.BUS.post(new TickEvent.ServerTickEvent.Pre(server));
        }

        @Override
        public void chunkLoad(ServerLevel level, LevelChunk chunk) {
            ChunkEvent.Load.BUS.post(new ChunkEvent.Load(level, chunk));
        }

        @Override
        public void livingDeath(LivingEntity entity, DamageSource source) {
            LivingDeathEvent.BUS.post(new LivingDeathEvent(entity, source));
        }

        @Override
        public void blockBreaking(ServerLevel level, Player player, BlockPos pos, BlockState state) {
            // The hook returns nothing, so cancelling this event does not stop the block from
            // breaking here, unlike Forge, where a cancelled break event keeps the block.
            BlockEvent.BreakEvent.BUS.post(new BlockEvent.BreakEvent(level, pos, state, player));
        }

        @Override
        public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
            RegisterCommandsEvent.BUS.post(new RegisterCommandsEvent(dispatcher));
        }
    }
}
