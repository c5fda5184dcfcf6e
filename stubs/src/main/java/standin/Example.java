// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * The example: boots the mod through the loader named in args[0] (fabric, forge or neoforge), with the game
 * directory run/&lt;loader&gt;, and prints what the mod registered. Then it starts a server on a fresh world in
 * run/&lt;loader&gt;/world, stages a small village, ticks it, prints the replies to a few /galdalix commands, stops
 * the server and starts a second one on the same world.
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

        Path world = gameDir.resolve("world");
        delete(world);
        MinecraftServer server = Scene.server(world);
        System.out.println("Server started on " + world);
        BlockPos center = new BlockPos(0, 64, 0);
        Scene.village(server.overworld(), center);
        ServerPlayer player = new ServerPlayer(server.overworld());
        player.snapTo(center.getX() + 2.5, center.getY(), center.getZ() + 2.5, 0, 0);
        player.setPermissionLevel(Commands.LEVEL_GAMEMASTERS);
        CommandSourceStack source = player.createCommandSourceStack();
        server.tick(600);
        System.out.println("Ticked a village of " + Scene.PROFESSIONS.size() + " role villagers 600 times");
        for (String command : List.of("galdalix stats", "galdalix village", "galdalix who", "galdalix posts",
                "galdalix sites"))
            run(server, source, command);
        server.stop();
        System.out.println("Server stopped; a second server on the same world:");
        MinecraftServer again = Scene.server(world);
        run(again, again.createCommandSourceStack(), "galdalix sites");
        again.stop();
    }

    /** Runs a command line as {@code source} and prints it with its replies. */
    public static void run(MinecraftServer server, CommandSourceStack source, String line) {
        int before = source.messages().size();
        server.runCommand(source, line);
        System.out.println("> /" + line);
        for (String reply : source.messages().subList(before, source.messages().size()))
            System.out.println(reply);
    }

    private static void delete(Path dir) throws IOException {
        if (!Files.exists(dir))
            return;
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path file : files.sorted(Comparator.reverseOrder()).toList())
                Files.delete(file);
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
