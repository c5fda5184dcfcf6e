package com.galdalix.v26_2;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import standin.Example;
import standin.Host;
import standin.Scene;

/**
 * Run in a fresh JVM by {@link LoaderEventsTest}: boots through the loader in args[0] (game directory args[1]),
 * stages a village and a generated village structure in an unloaded chunk on the world in args[2], and prints
 * "> command" followed by each reply, around a chunk load, a tick, a stop, a server on another world and a
 * second start on this one.
 */
public final class LoaderRun {
    private LoaderRun() {
    }

    public static void main(String[] args) {
        Host.boot(args[0], Path.of(args[1]));
        Path world = Path.of(args[2]);
        MinecraftServer server = Scene.server(world);
        ServerLevel level = server.overworld();
        Scene.village(level, new BlockPos(0, 64, 0));

        // A village structure centred in chunk (10, 10), generated but not loaded yet.
        BoundingBox box = new BoundingBox(164, 63, 164, 171, 68, 171);
        level.fill(new BlockPos(164, 63, 164), new BlockPos(171, 63, 171), Blocks.STONE.defaultBlockState());
        level.addStructureStart(new StructureStart(BuiltinStructures.get(BuiltinStructures.VILLAGE_PLAINS),
                new ChunkPos(10, 10), List.of(new PoolElementStructurePiece(box))));

        CommandSourceStack console = server.createCommandSourceStack();
        Example.run(server, console, "galdalix village");
        level.loadChunk(10, 10);
        Example.run(server, console, "galdalix stats");
        server.tick();
        Example.run(server, console, "galdalix stats");
        server.stop();

        MinecraftServer other = Scene.server(Path.of(args[2] + "-other"));
        Example.run(other, other.createCommandSourceStack(), "galdalix stats");
        other.stop();
        MinecraftServer again = Scene.server(world);
        Example.run(again, again.createCommandSourceStack(), "galdalix stats");
        again.stop();
    }

}
