// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.JigsawBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * A building template: blocks at positions relative to its origin, within a size. Stand-in: tests build
 * one with setBlock/setJigsaw and hand it to StructureTemplateManager.add.
 */
public class StructureTemplate {
    /** One block of the template, with optional block entity data applied after placing. */
    public record StructureBlockInfo(BlockPos pos, BlockState state, Consumer<BlockEntity> blockEntityData) {
    }

    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private Vec3i size = new Vec3i(0, 0, 0);

    public StructureTemplate() {
    }

    /** Stand-in: sets the size explicitly (otherwise it grows to hold every block). */
    public StructureTemplate setSize(int x, int y, int z) {
        this.size = new Vec3i(x, y, z);
        return this;
    }

    /** Stand-in: a block at a relative position. */
    public StructureTemplate setBlock(BlockPos relative, BlockState state) {
        return addBlock(relative, state, null);
    }

    /** Stand-in: a jigsaw block with its name and final state. */
    public StructureTemplate setJigsaw(BlockPos relative, Identifier name, String finalState) {
        return addBlock(relative, Blocks.JIGSAW.defaultBlockState(), be -> {
            if (be instanceof JigsawBlockEntity jigsaw) {
                jigsaw.setName(name);
                jigsaw.setFinalState(finalState);
            }
        });
    }

    /** Stand-in: a block with block entity data applied after it is placed. */
    public StructureTemplate addBlock(BlockPos relative, BlockState state, Consumer<BlockEntity> blockEntityData) {
        BlockPos pos = relative.immutable();
        blocks.removeIf(info -> info.pos().equals(pos));
        blocks.add(new StructureBlockInfo(pos, state, blockEntityData));
        size = new Vec3i(Math.max(size.getX(), pos.getX() + 1), Math.max(size.getY(), pos.getY() + 1),
                Math.max(size.getZ(), pos.getZ() + 1));
        return this;
    }

    /** The footprint at origin under the settings' rotation (rotating about the origin). */
    public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos origin) {
        Rotation rotation = settings.getRotation();
        BlockPos far = new BlockPos(Math.max(size.getX() - 1, 0), Math.max(size.getY() - 1, 0), Math.max(size.getZ() - 1, 0));
        BlockPos a = rotation.rotate(BlockPos.ZERO).offset(origin);
        BlockPos b = rotation.rotate(far).offset(origin);
        return BoundingBox.fromCorners(a, b);
    }

    /** Writes every block through setBlock (rotated), then applies block entity data. */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos origin, BlockPos pivot, StructurePlaceSettings settings,
                                RandomSource random, int flags) {
        if (blocks.isEmpty()) {
            return false;
        }
        Rotation rotation = settings.getRotation();
        for (StructureBlockInfo info : blocks) {
            BlockPos pos = rotation.rotate(info.pos()).offset(origin);
            level.setBlock(pos, info.state().rotate(rotation), flags);
            if (info.blockEntityData() != null) {
                BlockEntity be = level.getBlockEntity(pos);
                if (be != null) {
                    info.blockEntityData().accept(be);
                }
            }
        }
        return true;
    }
}
