// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * The example: boots the mod through the loader named in args[0] (fabric, forge or neoforge), with the game
 * directory run/&lt;loader&gt;, and prints what the mod registered.
 */
public final class Example {
    private static final String MOD = "galdalix";

    private Example() {
    }

    public static void main(String[] args) throws IOException {
        String loader = args.length > 0 ? args[0] : "fabric";
        Path gameDir = Path.of("run", loader);
        Host.boot(loader, gameDir);
        System.out.println("Booted Village Roles through " + Host.loader() + " in " + Host.gameDir());

        print("blocks", BuiltInRegistries.BLOCK);
        print("items", BuiltInRegistries.ITEM);
        print("POI types", BuiltInRegistries.POINT_OF_INTEREST_TYPE);
        print("professions", BuiltInRegistries.VILLAGER_PROFESSION);
        print("environment attributes", BuiltInRegistries.ENVIRONMENT_ATTRIBUTE);

        List<ItemStack> tab = Host.functionalBlocks();
        System.out.println("functional blocks tab (" + tab.size() + "):");
        for (ItemStack stack : tab)
            System.out.println("  " + BuiltInRegistries.ITEM.getKey(stack.getItem()));

        System.out.println("config files in " + Host.configDir() + ":");
        try (Stream<Path> files = Files.list(Host.configDir())) {
            files.sorted().forEach(f -> System.out.println("  " + f));
        }
    }

    private static void print(String what, Registry<?> registry) {
        List<Identifier> ids = registry.keySet().stream()
                .filter(id -> MOD.equals(id.getNamespace()))
                .sorted((a, b) -> a.toString().compareTo(b.toString()))
                .toList();
        System.out.println(what + " (" + ids.size() + "):");
        for (Identifier id : ids)
            System.out.println("  " + id);
    }
}
