package com.galdalix.v26_2.build;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** The world generator's part: a generated structure with its pieces, and plank houses standing in them. */
public final class Villages {
    private Villages() {
    }

    /** Records a generated structure of kind {@code key} whose pieces are the boxes; returns its box. */
    public static BoundingBox structure(ServerLevel level, ResourceKey<Structure> key, BoundingBox... pieces) {
        List<StructurePiece> list = new ArrayList<>();
        for (BoundingBox box : pieces)
            list.add(new PoolElementStructurePiece(box));
        BlockPos corner = new BlockPos(pieces[0].minX(), 0, pieces[0].minZ());
        StructureStart start = new StructureStart(BuiltinStructures.get(key), new ChunkPos(corner.getX() >> 4, corner.getZ() >> 4), list);
        level.addStructureStart(start);
        return start.getBoundingBox();
    }

    /** A house filling the box: a cobblestone floor on its bottom layer and oak plank walls above. */
    public static void house(ServerLevel level, BoundingBox box) {
        level.fill(new BlockPos(box.minX(), box.minY(), box.minZ()), new BlockPos(box.maxX(), box.minY(), box.maxZ()),
                Blocks.COBBLESTONE.defaultBlockState());
        for (int y = box.minY() + 1; y <= box.maxY(); y++) {
            level.fill(new BlockPos(box.minX(), y, box.minZ()), new BlockPos(box.maxX(), y, box.minZ()), Blocks.OAK_PLANKS.defaultBlockState());
            level.fill(new BlockPos(box.minX(), y, box.maxZ()), new BlockPos(box.maxX(), y, box.maxZ()), Blocks.OAK_PLANKS.defaultBlockState());
            level.fill(new BlockPos(box.minX(), y, box.minZ()), new BlockPos(box.minX(), y, box.maxZ()), Blocks.OAK_PLANKS.defaultBlockState());
            level.fill(new BlockPos(box.maxX(), y, box.minZ()), new BlockPos(box.maxX(), y, box.maxZ()), Blocks.OAK_PLANKS.defaultBlockState());
        }
    }

    /** Positions in the box holding oak planks. */
    public static int planks(ServerLevel level, BoundingBox box) {
        int n = 0;
        for (int x = box.minX(); x <= box.maxX(); x++)
            for (int y = box.minY(); y <= box.maxY(); y++)
                for (int z = box.minZ(); z <= box.maxZ(); z++)
                    if (level.getBlockState(new BlockPos(x, y, z)).is(Blocks.OAK_PLANKS))
                        n++;
        return n;
    }
}
