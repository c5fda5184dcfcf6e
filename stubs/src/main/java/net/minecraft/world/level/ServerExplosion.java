// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * An explosion on the server: collects the non-air blocks within the radius, then removes them in
 * interactWithBlocks (unless KEEP). The mod's mixin injects at the HEAD of interactWithBlocks.
 */
public class ServerExplosion implements Explosion {
    private final ServerLevel level;
    private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final Explosion.BlockInteraction blockInteraction;

    public ServerExplosion(ServerLevel level, Entity source, double x, double y, double z, float radius,
                           Explosion.BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.blockInteraction = blockInteraction;
    }

    @Override
    public Entity getDirectSourceEntity() {
        return source;
    }

    @Override
    public Explosion.BlockInteraction getBlockInteraction() {
        return blockInteraction;
    }

    /** Runs the explosion; returns the positions it affected. */
    public List<BlockPos> explode() {
        List<BlockPos> affected = calculateExplodedPositions();
        interactWithBlocks(affected);
        return affected;
    }

    /** Non-air, non-fluid blocks whose centre lies within the radius (bedrock excluded). */
    private List<BlockPos> calculateExplodedPositions() {
        List<BlockPos> result = new ArrayList<>();
        int r = (int) Math.ceil(radius);
        int cx = (int) Math.floor(x);
        int cy = (int) Math.floor(y);
        int cz = (int) Math.floor(z);
        double r2 = (double) radius * radius;
        for (int bx = cx - r; bx <= cx + r; bx++) {
            for (int by = cy - r; by <= cy + r; by++) {
                for (int bz = cz - r; bz <= cz + r; bz++) {
                    double dx = bx + 0.5 - x;
                    double dy = by + 0.5 - y;
                    double dz = bz + 0.5 - z;
                    if (dx * dx + dy * dy + dz * dz > r2) {
                        continue;
                    }
                    BlockPos pos = new BlockPos(bx, by, bz);
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir() || !state.getFluidState().isEmpty() || state.is(Blocks.BEDROCK)) {
                        continue;
                    }
                    result.add(pos);
                }
            }
        }
        return result;
    }

    private void interactWithBlocks(List<BlockPos> blocks) {
        if (blockInteraction == Explosion.BlockInteraction.KEEP) {
            return;
        }
        for (BlockPos pos : blocks) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }
}
