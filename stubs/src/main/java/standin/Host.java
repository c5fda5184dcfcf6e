// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import standin.launch.MixinHost;

/**
 * Boots the mod through one loader's stand-in, as that loader would: bootstrap the game, read the loader's
 * descriptor, check its mixin configs (and no others) are in force, construct the mod's entry, run registration and
 * setup, build the creative tab, and turn the host's server events into the loader's events.
 */
public final class Host {
    /** The registries a mod may register into, in the order the loaders' registry phase visits them. */
    static final List<ResourceKey<? extends Registry<?>>> REGISTRY_ORDER = List.of(
            Registries.BLOCK, Registries.ITEM, Registries.POINT_OF_INTEREST_TYPE, Registries.VILLAGER_PROFESSION,
            Registries.ENVIRONMENT_ATTRIBUTE);

    private static String loader;
    private static Path gameDir;
    private static Path configDir;
    private static boolean booted;

    private Host() {
    }

    /**
     * Boots the mod through the named loader ("fabric", "forge" or "neoforge") with its game directory. Once per
     * JVM: booting again with the same loader and directory does nothing, anything else throws.
     */
    public static synchronized void boot(String loaderName, Path dir) {
        if (!List.of("fabric", "forge", "neoforge").contains(loaderName))
            throw new IllegalArgumentException("Unknown loader " + loaderName + " (fabric, forge or neoforge)");
        Path game = dir.toAbsolutePath().normalize();
        if (loader != null) {
            if (booted && loader.equals(loaderName) && game.equals(gameDir))
                return;
            throw new IllegalStateException("The host was already " + (booted ? "booted" : "booting") + " with "
                    + loader + " in " + gameDir + "; one boot per JVM");
        }
        loader = loaderName;
        gameDir = game;
        configDir = game.resolve("config");
        try {
            Files.createDirectories(configDir);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot create " + configDir, e);
        }

        Bootstrap.bootStrap();
        ClassLoader classes = Host.class.getClassLoader();
        ModDescriptor descriptor = ModDescriptor.read(loaderName, classes);
        MixinHost.require(descriptor.mixinConfigs());

        switch (loaderName) {
            case "fabric" -> FabricBoot.boot(descriptor, classes);
            case "forge" -> ForgeBoot.boot(descriptor);
            default -> NeoForgeBoot.boot(descriptor);
        }
        booted = true;
    }

    /** The booted loader's name, or null before boot. */
    public static String loader() {
        return booted ? loader : null;
    }

    public static Path gameDir() {
        return gameDir;
    }

    /** The config directory the loader gives the mod: {@code <gameDir>/config}. */
    public static Path configDir() {
        if (configDir == null)
            throw new IllegalStateException("The host is not booted: no config directory yet");
        return configDir;
    }

    /** The stacks of a registered creative tab, in the order the loader's tab event accepted them. */
    public static List<ItemStack> tabContents(ResourceKey<CreativeModeTab> tab) {
        return List.copyOf(tab(tab).getDisplayItems());
    }

    /** The stacks of the functional blocks tab. */
    public static List<ItemStack> functionalBlocks() {
        return tabContents(CreativeModeTabs.FUNCTIONAL_BLOCKS);
    }

    /** Where a loader's creative tab event puts the entries it accepts: one stack each, on the tab. */
    static Consumer<ItemLike> tabSink(ResourceKey<CreativeModeTab> key) {
        CreativeModeTab tab = tab(key);
        return entry -> {
            ItemStack stack = new ItemStack(entry);
            if (stack.isEmpty())
                throw new IllegalArgumentException("Creative tab " + key.identifier() + ": " + entry + " has no item");
            tab.getDisplayItems().add(stack);
        };
    }

    private static CreativeModeTab tab(ResourceKey<CreativeModeTab> key) {
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(key);
        if (tab == null)
            throw new IllegalArgumentException("No creative tab " + key.identifier());
        return tab;
    }
}
