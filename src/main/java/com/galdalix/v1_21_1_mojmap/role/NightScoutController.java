package com.galdalix.v1_21_1_mojmap.role;

import com.galdalix.v1_21_1_mojmap.Config;
import com.galdalix.v1_21_1_mojmap.ModContent;
import com.galdalix.v1_21_1_mojmap.village.DayPhase;
import com.galdalix.v1_21_1_mojmap.village.Priority;
import com.galdalix.v1_21_1_mojmap.village.Village;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The nocturnal lamplighter: takes torches from the village stock at its post, walks to
 * dark spots around homes and the village center after dark, and places torches there.
 * By day and in bed it does nothing.
 */
public final class NightScoutController {
    private NightScoutController() {}

    private static final double REACH_SQ = 9.0; // 3-block reach
    private static final int CANDIDATES_PER_SCAN = 8;
    private static final int MIN_TORCH_SPACING = 5;

    /**
     * Checks run in a fixed order: sleep, daylight, attack, nearby danger, restock, nightly quota,
     * spot choice, walking, then placing. Each early return skips everything after it for this
     * think.
     */
    public static void tick(Villager villager, ServerLevel world, RoleState state, long time) {
        Config cfg = Config.get();
        Village village = RoleUtil.village(villager, world, state, time);
        DayPhase phase = DayPhase.of(world);

        // asleep: nothing to do
        if (villager.isSleeping()) {
            return;
        }
        // Daylight clears the nightly count, so the quota starts over each night. Carried torches
        // are kept for the next night.
        if (phase.isDaylight()) {
            state.darkSpot = null;
            state.torchesPlaced = 0;
            return;
        }

        // village under attack: fall back to the center
        if (village != null && village.priority() == Priority.UNDER_ATTACK) {
            state.darkSpot = null;
            RoleUtil.walkTo(villager, village.center(), 0.6f, 3);
            return;
        }

        // too close to something nasty to go plant a torch
        if (RoleUtil.dangerNearby(villager, world, 8)) {
            state.darkSpot = null;
            if (village != null) {
                RoleUtil.walkTo(villager, village.center(), 0.65f, 3);
            }
            return;
        }

        // out of torches: get more from the village stock
        if (state.torches <= 0 && !resupply(villager, world, state, village, cfg)) {
            return;
        }

        if (state.torchesPlaced >= cfg.scoutMaxTorchesPerNight) {
            return; // nightly torch quota met
        }

        BlockPos spot = state.darkSpot;
        // A saved spot is dropped if its chunk is gone, something now fills it, or its block light
        // has reached 8.
        if (spot == null || !stillNeedsLight(world, spot)) {
            if (time < state.nextDarkScanTick) {
                return;
            }
            // The next scan time is set before scanning, so an empty scan still waits a full scan
            // interval.
            state.nextDarkScanTick = time + cfg.scoutScanInterval;
            spot = findDarkSpot(villager, world, village, cfg);
            state.darkSpot = spot;
            if (spot == null) {
                return; // no dark spot among this scan's candidates
            }
        }

        RoleUtil.lookAt(villager, spot);
        // Squared block distance: 9 means within 3 blocks.
        if (villager.blockPosition().distSqr(spot) > REACH_SQ) {
            RoleUtil.walkToBlock(villager, spot, 0.55f);
            return;
        }
        if (time < state.nextTorchTick) {
            return; // paced by the place interval
        }
        // The interval is spent before placing, so a placement that fails still waits the full
        // interval.
        state.nextTorchTick = time + cfg.scoutPlaceInterval;
        placeTorch(world, state, spot);
    }

    private static boolean resupply(Villager villager, ServerLevel world, RoleState state,
                                    Village village, Config cfg) {
        // With no lamplighter post this returns false on every think, and the scout never gets
        // torches.
        BlockPos depot = RoleUtil.jobSite(villager, ModContent.LAMPLIGHTER_POST);
        if (depot == null) {
            return false;
        }
        if (villager.blockPosition().distSqr(depot) > REACH_SQ) {
            RoleUtil.walkToBlock(villager, depot, 0.6f);
            return false;
        }
        // Without a village, torches are handed out without drawing on any stock.
        if (village != null && !village.takeStock(cfg.scoutTorchesPerTrip)) {
            // The dispatcher sets nextThinkTick before calling tick, so this 400-tick pause
            // overrides it.
            state.nextThinkTick = world.getGameTime() + 400L; // stock empty: idle, don't hammer
            state.darkSpot = null;
            return false;
        }
        // This assigns a full trip rather than adding, because resupply runs only when torches are
        // at zero or below.
        state.torches = cfg.scoutTorchesPerTrip;
        world.playSound(null, villager.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.NEUTRAL, 0.6f, 1.4f);
        return true;
    }

    private static void placeTorch(ServerLevel world, RoleState state, BlockPos spot) {
        BlockState torch = Blocks.TORCH.defaultBlockState();
        // The world may have changed since the scan, so both checks are repeated at placement
        // time.
        if (!torch.canSurvive(world, spot) || !world.getBlockState(spot).canBeReplaced()) {
            state.darkSpot = null; // spot got built on or dug out: pick another next scan
            return;
        }
        world.setBlock(spot, torch, Block.UPDATE_ALL);
        state.torches--;
        state.torchesPlaced++;
        state.darkSpot = null;
        world.playSound(null, spot, SoundEvents.WOOD_PLACE, SoundSource.BLOCKS, 0.7f, 1.1f);
        world.sendParticles(ParticleTypes.FLAME, spot.getX() + 0.5, spot.getY() + 0.7, spot.getZ() + 0.5,
                4, 0.1, 0.1, 0.1, 0.01);
    }

    private static BlockPos findDarkSpot(Villager villager, ServerLevel world, Village village, Config cfg) {
        BlockPos center = village != null ? village.center() : villager.blockPosition();
        RandomSource random = villager.getRandom();
        BlockPos houseAnchor = nearbyHouse(world, center, cfg);
        for (int i = 0; i < CANDIDATES_PER_SCAN; i++) {
            BlockPos base;
            double radius;
            // Even-numbered candidates land 2 to 7 blocks from the house. The others land 0.5 to
            // 1.0 times scoutRadius from the center; with a radius of 32 that is 16 to 32 blocks.
            if (houseAnchor != null && (i % 2 == 0)) {
                base = houseAnchor; // every other candidate dots around a nearby house
                radius = 2.0 + random.nextDouble() * 5.0;
            } else {
                base = center; // around the village center
                radius = cfg.scoutRadius * (0.5 + random.nextDouble() * 0.5);
            }
            double angle = random.nextDouble() * Math.PI * 2.0;
            int x = base.getX() + (int) Math.round(Math.cos(angle) * radius);
            int z = base.getZ() + (int) Math.round(Math.sin(angle) * radius);
            // Shifting block x and z by 4 gives chunk coordinates. hasChunk only checks chunks
            // already loaded.
            if (!world.hasChunk(x >> 4, z >> 4)) {
                continue; // never chunk-load unseen terrain for a lamp spot
            }
            // The house can sit up to scoutRadius from the center, so candidates around it can
            // fall outside the radius. Only horizontal distance is compared.
            if (RoleUtil.horizontalDistanceSq(new BlockPos(x, 0, z), center) > cfg.scoutRadius * cfg.scoutRadius) {
                continue; // stay within the scout radius of the center
            }
            // This gives the first free block above the top non-leaf surface, so a spot can be
            // under a tree canopy.
            int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos pos = new BlockPos(x, y, z);
            // Spots more than 12 blocks above or below the center are rejected.
            if (Math.abs(y - center.getY()) <= 12 && isGoodTorchSpot(world, pos)) {
                return pos;
            }
        }
        return null; // fully lit village or rough terrain: retry at the dark-spot cadence
    }

    /** The closest home (bed) POI marks a house worth lighting around. */
    private static BlockPos nearbyHouse(ServerLevel world, BlockPos center, Config cfg) {
        PoiManager poi = world.getPoiManager();
        // The radius is cast to int, so a fractional part is dropped. ANY occupancy includes
        // claimed beds.
        Optional<BlockPos> bed = poi.findClosest(entry -> entry.is(PoiTypes.HOME),
                center, (int) cfg.scoutRadius, PoiManager.Occupancy.ANY);
        return bed.orElse(null);
    }

    private static boolean isGoodTorchSpot(ServerLevel world, BlockPos pos) {
        if (!world.getBlockState(pos).canBeReplaced() || !world.getFluidState(pos).isEmpty()) {
            return false;
        }
        if (!Blocks.TORCH.defaultBlockState().canSurvive(world, pos)) {
            return false; // nothing solid below
        }
        // Only block light counts. The threshold of 8 must match stillNeedsLight, or a chosen spot
        // is dropped at once.
        if (world.getBrightness(LightLayer.BLOCK, pos) >= 8) {
            return false; // already bright enough
        }
        BlockPos below = pos.below();
        BlockState floor = world.getBlockState(below);
        // don't put torches on block entities or beds
        if (world.getBlockEntity(below) != null || floor.is(BlockTags.BEDS)) {
            return false;
        }
        return !hasTorchNearby(world, pos);
    }

    /** Sparse grid scan for existing light sources within MIN_TORCH_SPACING blocks. */
    private static boolean hasTorchNearby(ServerLevel world, BlockPos pos) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // A step of 2 from -5 samples only offsets -5, -3, -1, 1, 3 and 5, which is 6 × 6 × 3 =
        // 108 blocks. Light sources at even offsets, including the spot's own column, are not
        // seen.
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

    /** Light sources that make a nearby torch unnecessary. */
    private static final List<Block> LIGHT_SOURCES = List.of(
            Blocks.TORCH, Blocks.WALL_TORCH,
            Blocks.LANTERN, Blocks.SOUL_TORCH, Blocks.SOUL_WALL_TORCH, Blocks.SOUL_LANTERN,
            Blocks.GLOWSTONE, Blocks.JACK_O_LANTERN, Blocks.CAMPFIRE, Blocks.SEA_LANTERN);  

    private static boolean stillNeedsLight(ServerLevel world, BlockPos pos) {
        // The chunk check comes first, so a spot in an unloaded chunk fails without being read.
        return world.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)
                && world.getBlockState(pos).canBeReplaced()
                && world.getBrightness(LightLayer.BLOCK, pos) < 8;
    }
}
