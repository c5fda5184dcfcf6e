package com.galdalix.v26_2.role;

import com.galdalix.v26_2.Config;
import com.galdalix.v26_2.ModContent;
import com.galdalix.v26_2.village.DayPhase;
import com.galdalix.v26_2.village.Priority;
import com.galdalix.v26_2.village.Village;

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
 * The Night Scout places torches in dark spots around the village at night. It restocks torches
 * at its lamplighter's post from the village stock and searches within the scout radius.
 */
public final class NightScoutController {

    private NightScoutController() {}

    /**
     * Squared block distance, so 3 blocks. The same reach applies to placing torches and to using
     * the lamplighter's post.
     */
    private static final double REACH_SQ = 9.0;

    /** Candidate spots sampled per scan. */
    private static final int CANDIDATES_PER_SCAN = 8;

    /** Horizontal reach of the check for existing light sources. */
    private static final int MIN_TORCH_SPACING = 5;

    /**
     * The checks run in a fixed order: sleep, daylight reset, retreat, restock, nightly cap, then
     * spot and torch. A scout that is retreating or out of torches never scans or places.
     */
    public static void tick(Villager villager, ServerLevel world, RoleState state, long now) {
        Config cfg = Config.get();
        Village village = RoleUtil.village(villager, world, state, now);
        DayPhase phase = DayPhase.of(world);

        // Sleeping scouts do nothing.
        if (villager.isSleeping()) {
            return;
        }

        // By day: forget the current spot and reset the nightly torch count.
        if (phase.isDaylight()) {
            // The torches still carried (state.torches) are kept across days. Only the spot and
            // the nightly count reset.
            state.darkSpot = null;
            state.torchesPlaced = 0;
            return;
        }

        // Village under attack: fall back to the centre.
        if (village != null && village.priority() == Priority.UNDER_ATTACK) {
            state.darkSpot = null;
            RoleUtil.walkTo(villager, village.center(), 0.6f, 3);
            return;
        }
        // A hostile nearby: fall back.
        if (RoleUtil.dangerNearby(villager, world, 8.0)) {
            state.darkSpot = null;
            if (village != null) {
                RoleUtil.walkTo(villager, village.center(), 0.65f, 3);
            }
            return;
        }

        // Out of torches: visit the lamplighter's post for more (needs village stock).
        if (state.torches <= 0 && !resupply(villager, world, state, village, cfg)) {
            // resupply returns true on the same tick it refills, so a restocked scout goes
            // straight on to search and place.
            return;
        }

        // Nightly limit reached.
        if (state.torchesPlaced >= cfg.scoutMaxTorchesPerNight) {
            return;
        }

        BlockPos spot = state.darkSpot;
        // A remembered spot is re-checked every tick. If it is lit, unloaded or blocked, the scout
        // rescans, but no sooner than nextDarkScanTick.
        if (spot == null || !stillNeedsLight(world, spot)) {
            if (now < state.nextDarkScanTick) {
                return; // wait for the next scan
            }
            // The next scan time is set before the search, so a failed scan also waits the full
            // scoutScanInterval.
            state.nextDarkScanTick = now + cfg.scoutScanInterval;
            spot = findDarkSpot(villager, world, village, cfg);
            state.darkSpot = spot;
            if (spot == null) {
                return; // nothing found; check again later
            }
        }

        RoleUtil.lookAt(villager, spot);
        if (villager.blockPosition().distSqr(spot) > REACH_SQ) {
            RoleUtil.walkToBlock(villager, spot, 0.55f);
            return;
        }
        // The placement cooldown is only checked once in reach, so walking never uses it up.
        if (now < state.nextTorchTick) {
            return;
        }
        state.nextTorchTick = now + cfg.scoutPlaceInterval;
        placeTorch(world, state, spot);
    }

    private static boolean resupply(Villager villager, ServerLevel world, RoleState state, Village village, Config cfg) {
        BlockPos depot = RoleUtil.jobSite(villager, ModContent.LAMPLIGHTER_POST);
        if (depot == null) {
            return false; // no lamplighter's post claimed; no torches
        }
        if (villager.blockPosition().distSqr(depot) > REACH_SQ) {
            RoleUtil.walkToBlock(villager, depot, 0.6f);
            return false;
        }
        // Without a village no stock is taken and the scout refills anyway. The 400-tick backoff
        // (20 seconds) overwrites the think time the dispatcher set just before this tick.
        if (village != null && !village.takeStock(cfg.scoutTorchesPerTrip)) {
            // No stock: back off and re-check in a while.
            state.nextThinkTick = world.getGameTime() + 400L;
            state.darkSpot = null;
            return false;
        }
        state.torches = cfg.scoutTorchesPerTrip;
        world.playSound((Entity) null, villager.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.NEUTRAL, 0.6f, 1.4f);
        return true;
    }

    private static void placeTorch(ServerLevel world, RoleState state, BlockPos spot) {
        BlockState torch = Blocks.TORCH.defaultBlockState();
        // The world may have changed since the spot was found or re-checked, so survival and
        // replaceability are tested again right before placing.
        if (!torch.canSurvive(world, spot) || !world.getBlockState(spot).canBeReplaced()) {
            state.darkSpot = null; // spot changed under us; rescan next time
            return;
        }
        // UPDATE_ALL updates neighbours and sends the change to clients.
        world.setBlock(spot, torch, Block.UPDATE_ALL);
        // Counts change only after a successful placement. A rejected spot costs nothing.
        state.torches--;
        state.torchesPlaced++;
        state.darkSpot = null;
        world.playSound((Entity) null, spot, SoundEvents.WOOD_PLACE, SoundSource.BLOCKS, 0.7f, 1.1f);
        // The 0.5 offsets centre the flames on the block, and the 0.7 height puts them near the
        // torch head.
        world.sendParticles(ParticleTypes.FLAME, spot.getX() + 0.5, spot.getY() + 0.7,
                spot.getZ() + 0.5, 4, 0.1, 0.1, 0.1, 0.01);
    }

    // ---- Dark-spot search ----

    /**
     * Probe random surface points for a dark spot that can take a torch. When a house is nearby,
     * every other candidate is taken close to it; the rest are spread over the scout radius.
     */
    private static BlockPos findDarkSpot(Villager villager, ServerLevel world, Village village, Config cfg) {
        BlockPos center = village != null ? village.center() : villager.blockPosition();
        RandomSource random = villager.getRandom();

        // Nearest known house, if any (a cheap POI lookup).
        BlockPos houseAnchor = nearbyHouse(world, center, cfg);

        for (int i = 0; i < CANDIDATES_PER_SCAN; i++) {
            BlockPos base;
            double radius;
            // Even indices 0, 2, 4 and 6 sample near the house, which is 4 of the 8 candidates.
            // Without a house all 8 use the centre.
            if (houseAnchor != null && (i % 2 == 0)) {
                base = houseAnchor;
                // Radius between 2 and 7 blocks from the house.
                radius = 2.0 + random.nextDouble() * 5.0; // within a few blocks of the house
            } else {
                base = center;
                // Samples the outer half of the radius. For example, scoutRadius 32 gives 16 to 32
                // blocks from the centre.
                radius = cfg.scoutRadius * (0.5 + random.nextDouble() * 0.5);
            }
            double angle = random.nextDouble() * Math.PI * 2.0;
            int x = base.getX() + (int) Math.round(Math.cos(angle) * radius);
            int z = base.getZ() + (int) Math.round(Math.sin(angle) * radius);
            // >> 4 turns a block coordinate into a chunk coordinate, flooring correctly for
            // negatives.
            if (!world.hasChunk(x >> 4, z >> 4)) {
                continue; // skip unloaded chunks
            }
            // House-side candidates can land beyond the radius and are dropped here. The y of 0 is
            // ignored by the horizontal distance.
            if (RoleUtil.horizontalDistanceSq(new BlockPos(x, 0, z), center) > cfg.scoutRadius * cfg.scoutRadius) {
                continue; // outside the scout radius
            }
            // This heightmap gives the first block above the top solid non-leaf block, so pos is
            // the air cell a torch would stand in.
            int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos pos = new BlockPos(x, y, z);
            // Keeps spots within 12 blocks vertically of the centre, so cliffs and pits are
            // ignored.
            if (Math.abs(y - center.getY()) > 12) {
                continue; // too far above or below the centre
            }
            if (isGoodTorchSpot(world, pos)) {
                return pos;
            }
        }
        return null;
    }

    private static BlockPos nearbyHouse(ServerLevel world, BlockPos center, Config cfg) {
        PoiManager poi = world.getPoiManager();
        // The closest home POI (a bed) within scoutRadius of the centre, occupied or not.
        Optional<BlockPos> bed = poi.findClosest(entry -> entry.is(PoiTypes.HOME), center,
                (int) cfg.scoutRadius, PoiManager.Occupancy.ANY);
        return bed.orElse(null);
    }

    /**
     * True when {@code pos} can take a torch: replaceable, free of fluid, able to hold a torch,
     * dark, not above a bed or block entity, and with no light source nearby.
     */
    private static boolean isGoodTorchSpot(ServerLevel world, BlockPos pos) {
        // Cheap block and fluid checks come first. The torch-spacing scan, at up to 108 block
        // reads, runs last.
        if (!world.getBlockState(pos).canBeReplaced() || !world.getFluidState(pos).isEmpty()) {
            return false;
        }
        BlockState torch = Blocks.TORCH.defaultBlockState();
        if (!torch.canSurvive(world, pos)) {
            return false;
        }
        // Already bright enough? Skip.
        if (world.getBrightness(LightLayer.BLOCK, pos) >= 8) {
            // Only block light counts. Sky light is ignored, so open ground at night is still
            // dark. The threshold of 8 matches stillNeedsLight.
            return false;
        }
        // Not on a bed or any block entity.
        BlockPos below = pos.below();
        BlockState floor = world.getBlockState(below);
        if (world.getBlockEntity(below) != null || floor.is(BlockTags.BEDS)) {
            return false;
        }
        // Don't cluster: leave torches spread out.
        return !hasTorchNearby(world, pos);
    }

    private static boolean hasTorchNearby(ServerLevel world, BlockPos pos) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Steps of 2 sample offsets -5, -3, -1, 1, 3 and 5 on each axis. That is 36 columns times
        // 3 heights, 108 reads in the worst case.
        for (int dx = -MIN_TORCH_SPACING; dx <= MIN_TORCH_SPACING; dx += 2) {
            for (int dz = -MIN_TORCH_SPACING; dz <= MIN_TORCH_SPACING; dz += 2) {
                for (int dy = -1; dy <= 1; dy++) {
                    cursor.set(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz);
                    Block block = world.getBlockState(cursor).getBlock();
                    if (LIGHT_SOURCES.contains(block)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Blocks that count as an existing light source nearby. */
    private static final List<Block> LIGHT_SOURCES = List.of(
            Blocks.TORCH, Blocks.WALL_TORCH, Blocks.LANTERN, Blocks.SOUL_TORCH, Blocks.SOUL_WALL_TORCH,
            Blocks.SOUL_LANTERN, Blocks.GLOWSTONE, Blocks.JACK_O_LANTERN, Blocks.CAMPFIRE,
            Blocks.SEA_LANTERN);

    /** True when {@code pos} is still dark enough to be worth a torch and the spot still exists. */
    private static boolean stillNeedsLight(ServerLevel world, BlockPos pos) {
        // This does not re-test survival or nearby torches. placeTorch re-tests survival before
        // placing.
        return world.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)
                && world.getBlockState(pos).canBeReplaced()
                && world.getBrightness(LightLayer.BLOCK, pos) < 8;
    }
}
