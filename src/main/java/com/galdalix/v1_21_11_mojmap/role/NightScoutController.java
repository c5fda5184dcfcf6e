package com.galdalix.v1_21_11_mojmap.role;

import com.galdalix.v1_21_11_mojmap.Config;
import com.galdalix.v1_21_11_mojmap.ModContent;
import com.galdalix.v1_21_11_mojmap.village.DayPhase;
import com.galdalix.v1_21_11_mojmap.village.Priority;
import com.galdalix.v1_21_11_mojmap.village.Village;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The night scout lights up the village after dark.
 *
 * <p>At night it fetches torches from its lamplighter post and places them on dark spots
 * around the village centre, often close to a nearby bed. It stands down by day, and when
 * the village is under attack or danger is near it heads for the village centre instead.</p>
 */
public final class NightScoutController {

    /**
     * Squared block distance, so the scout works within 3 blocks (3 × 3 = 9) of a spot or its
     * post.
     */
    private static final double REACH_SQ = 9.0;

    /** How many candidate spots a scan considers before settling for one. */
    private static final int CANDIDATES_PER_SCAN = 8;

    /** A torch this close to an existing one counts as enough light. */
    private static final int MIN_TORCH_SPACING = 5;

    private NightScoutController() {
    }

    /**
     * Checks run in priority order: sleep, daylight reset, defence, danger, then torch work. Each
     * early return leaves the later steps for a later think.
     */
    public static void tick(Villager villager, ServerLevel level, RoleState state, long now) {
        Config cfg = Config.get();
        Village village = RoleUtil.village(villager, level, state, now);
        DayPhase phase = DayPhase.of(level);

        // A sleeping scout does nothing.
        if (villager.isSleeping()) {
            return;
        }

        // Daytime: drop the current spot and reset the nightly torch count.
        if (phase.isDaylight()) {
            state.darkSpot = null;
            // This reset is what makes scoutMaxTorchesPerNight a per-night budget.
            state.torchesPlaced = 0;
            return;
        }

        // If it is needed to defend, run to the village centre and leave the torches.
        if (village != null && village.priority() == Priority.UNDER_ATTACK) {
            state.darkSpot = null;
            RoleUtil.walkTo(villager, village.center(), 0.6f, 3);
            return;
        }
        // A hostile nearby also breaks off the scouting; retreat to the village centre.
        if (RoleUtil.dangerNearby(villager, level, 8.0)) {
            state.darkSpot = null;
            if (village != null) {
                RoleUtil.walkTo(villager, village.center(), 0.65f, 3);
            }
            return;
        }

        // Need torches? Fetch a batch from the lamplighter post.
        if (state.torches <= 0 && !resupply(villager, level, state, village, cfg)) {
            // resupply returns false while walking to the post, when there is no post, or when the
            // village store is short.
            return;
        }

        // Stop once the nightly torch budget is spent.
        if (state.torchesPlaced >= cfg.scoutMaxTorchesPerNight) {
            return;
        }

        // Pick (or keep) a target dark spot.
        BlockPos spot = state.darkSpot;
        // A kept spot is dropped once it is lit, filled or in an unloaded chunk.
        if (spot == null || !stillNeedsLight(level, spot)) {
            // Rescans are throttled even while no spot is held, so failed scans do not repeat on
            // every think.
            if (now < state.nextDarkScanTick) {
                return;
            }
            // Set before scanning, so a scan that finds nothing also waits a full interval.
            state.nextDarkScanTick = now + cfg.scoutScanInterval;
            spot = findDarkSpot(villager, level, village, cfg);
            state.darkSpot = spot;
            if (spot == null) {
                return;
            }
        }

        RoleUtil.lookAt(villager, spot);
        if (villager.blockPosition().distSqr(spot) > REACH_SQ) {
            RoleUtil.walkToBlock(villager, spot, 0.55f);
            return;
        }
        // At the spot: pace the lighting out, one torch per interval.
        if (now < state.nextTorchTick) {
            return;
        }
        // The interval is charged even if placeTorch then rejects the spot.
        state.nextTorchTick = now + cfg.scoutPlaceInterval;
        placeTorch(level, state, spot);
    }

    /**
     * Returns true only when a batch was handed out. With no village there is no stock to draw on,
     * and the full batch is given anyway.
     */
    private static boolean resupply(Villager villager, ServerLevel level, RoleState state,
            Village village, Config cfg) {
        BlockPos depot = RoleUtil.jobSite(villager, ModContent.LAMPLIGHTER_POST);
        if (depot == null) {
            return false;
        }
        if (villager.blockPosition().distSqr(depot) > REACH_SQ) {
            RoleUtil.walkToBlock(villager, depot, 0.6f);
            return false;
        }
        if (village != null && !village.takeStock(cfg.scoutTorchesPerTrip)) {
            // Overrides the think interval the dispatcher set just before this call: 400 ticks, 20
            // seconds at 20 ticks per second, before the next attempt.
            state.nextThinkTick = level.getGameTime() + 400;
            state.darkSpot = null;
            return false;
        }
        state.torches = cfg.scoutTorchesPerTrip;
        level.playSound((Entity) null, villager.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.NEUTRAL,
                0.6f, 1.4f);
        return true;
    }

    /**
     * Rechecks the spot, since the world may have changed since the scan. The spot is cleared
     * either way, so the next think picks a new one.
     */
    private static void placeTorch(ServerLevel level, RoleState state, BlockPos spot) {
        BlockState torch = Blocks.TORCH.defaultBlockState();
        if (!torch.canSurvive(level, spot) || !level.getBlockState(spot).canBeReplaced()) {
            state.darkSpot = null;
            return;
        }
        // Flag 3 notifies neighbours and sends the change to clients.
        level.setBlock(spot, torch, 3);
        state.torches--;
        state.torchesPlaced++;
        state.darkSpot = null;
        level.playSound((Entity) null, spot, SoundEvents.WOOD_PLACE, SoundSource.BLOCKS, 0.7f, 1.1f);
        level.sendParticles(ParticleTypes.FLAME, spot.getX() + 0.5, spot.getY() + 0.7,
                spot.getZ() + 0.5, 4, 0.1, 0.1, 0.1, 0.01);
    }

    /**
     * Looks for a dark place to put a torch.
     *
     * <p>Tries a few random points on the surface, alternating between points near a nearby
     * bed and points on a ring around the centre, and returns the first one that suits a torch,
     * or null.</p>
     */
    private static BlockPos findDarkSpot(Villager villager, ServerLevel level, Village village, Config cfg) {
        // Without a village the scan circles the scout itself.
        BlockPos center = village != null ? village.center() : villager.blockPosition();
        RandomSource random = villager.getRandom();
        BlockPos houseAnchor = nearbyHouse(level, center, cfg);

        for (int i = 0; i < CANDIDATES_PER_SCAN; i++) {
            BlockPos base;
            double radius;
            // Even-numbered picks, 4 of the 8, go near the bed when one exists.
            if (houseAnchor != null && i % 2 == 0) {
                // Half the picks pivot around a nearby bed.
                base = houseAnchor;
                // 2 to 7 blocks from the bed.
                radius = 2 + random.nextDouble() * 5;
            } else {
                base = center;
                // Between half and the full scout radius, e.g. radius 32 gives 16 to 32 blocks.
                radius = cfg.scoutRadius * (0.5 + random.nextDouble() * 0.5);
            }
            double angle = random.nextDouble() * Math.PI * 2;
            int x = base.getX() + (int) Math.round(Math.cos(angle) * radius);
            int z = base.getZ() + (int) Math.round(Math.sin(angle) * radius);

            // Block coordinates >> 4 give chunk coordinates. Unloaded chunks are skipped rather
            // than read.
            if (!level.hasChunk(x >> 4, z >> 4)) {
                continue;
            }
            // Bed-anchored picks can land outside the scout radius; they are dropped here.
            if (RoleUtil.horizontalDistanceSq(new BlockPos(x, 0, z), center)
                    > cfg.scoutRadius * cfg.scoutRadius) {
                continue;
            }
            // The heightmap gives the first block above the highest motion-blocking non-leaf
            // block, so pos is the surface air block.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos pos = new BlockPos(x, y, z);
            // Skip spots far above or below the centre.
            if (Math.abs(y - center.getY()) > 12) {
                continue;
            }
            if (isGoodTorchSpot(level, pos)) {
                return pos;
            }
        }
        return null;
    }

    /** The closest bed within the scout radius of the centre, or null. */
    private static BlockPos nearbyHouse(ServerLevel level, BlockPos center, Config cfg) {
        PoiManager poi = level.getPoiManager();
        Optional<BlockPos> bed = poi.findClosest(entry -> entry.is(PoiTypes.HOME), center,
                (int) cfg.scoutRadius, PoiManager.Occupancy.ANY);
        return bed.orElse(null);
    }

    /**
     * Whether a torch would fit at this block position: the block is replaceable and dry, a torch
     * would survive there, it is dark, and no light source is nearby.
     */
    private static boolean isGoodTorchSpot(ServerLevel level, BlockPos pos) {
        if (!level.getBlockState(pos).canBeReplaced() || !level.getFluidState(pos).isEmpty()) {
            return false;
        }
        if (!Blocks.TORCH.defaultBlockState().canSurvive(level, pos)) {
            return false;
        }
        // Only block light counts. Sky light is ignored, so open ground at night still reads as
        // dark.
        if (level.getBrightness(LightLayer.BLOCK, pos) >= 8) {
            return false;
        }
        // Never on a bed or on a block entity.
        BlockPos below = pos.below();
        BlockState floor = level.getBlockState(below);
        // The block below must not hold a block entity such as a chest.
        if (level.getBlockEntity(below) != null || floor.is(BlockTags.BEDS)) {
            return false;
        }
        return !hasTorchNearby(level, pos);
    }

    /**
     * Samples offsets −5, −3, −1, 1, 3, 5 on each horizontal axis and y −1 to 1: 6 × 6 × 3 = 108
     * blocks. Even offsets, including the spot's own column, are not visited.
     */
    private static boolean hasTorchNearby(ServerLevel level, BlockPos pos) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -MIN_TORCH_SPACING; dx <= MIN_TORCH_SPACING; dx += 2) {
            for (int dz = -MIN_TORCH_SPACING; dz <= MIN_TORCH_SPACING; dz += 2) {
                for (int dy = -1; dy <= 1; dy++) {
                    cursor.set(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz);
                    Block block = level.getBlockState(cursor).getBlock();
                    // Any listed light source counts.
                    if (LIGHT_SOURCES.contains(block)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only these blocks count as nearby light. Other emitters are caught only by the block-light
     * check.
     */
    private static final List<Block> LIGHT_SOURCES = List.of(
            Blocks.TORCH, Blocks.WALL_TORCH, Blocks.LANTERN,
            Blocks.SOUL_TORCH, Blocks.SOUL_WALL_TORCH, Blocks.SOUL_LANTERN,
            Blocks.GLOWSTONE, Blocks.JACK_O_LANTERN, Blocks.CAMPFIRE, Blocks.SEA_LANTERN);

    /**
     * Lighter than isGoodTorchSpot: survival and nearby torches are not rechecked here, and
     * placeTorch checks survival again.
     */
    private static boolean stillNeedsLight(ServerLevel level, BlockPos pos) {
        return level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)
                && level.getBlockState(pos).canBeReplaced()
                && level.getBrightness(LightLayer.BLOCK, pos) < 8;
    }
}
