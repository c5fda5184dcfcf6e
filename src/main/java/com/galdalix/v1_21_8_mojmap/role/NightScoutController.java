package com.galdalix.v1_21_8_mojmap.role;

import com.galdalix.v1_21_8_mojmap.Config;
import com.galdalix.v1_21_8_mojmap.ModContent;
import com.galdalix.v1_21_8_mojmap.village.DayPhase;
import com.galdalix.v1_21_8_mojmap.village.Priority;
import com.galdalix.v1_21_8_mojmap.village.Village;

import java.util.List;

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
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Night scout: after dark it places torches on dark ground around the village, taking them from
 * the lamplighter post, up to a nightly cap.
 */
public final class NightScoutController {
    /**
     * Three blocks of reach, compared against squared block distances.
     */
    private static final double REACH_SQ = 3.0 * 3.0;

    private NightScoutController() {}

    public static void tick(Villager self, ServerLevel level, RoleState st, long now) {
        Config c = Config.get();
        Village v = RoleUtil.village(self, level, st, now);
        DayPhase phase = DayPhase.of(level);
        // A sleeping scout skips everything, including the daylight reset below; the count resets
        // on the first awake tick in daylight.
        if (self.isSleeping()) return;

        // Daylight: no torches are needed; reset the nightly count.
        if (phase.isDaylight()) {
            st.darkSpot = null;
            st.torchesPlaced = 0;
            return;
        }
        // An attack overrides lighting: drop the chosen spot and head for the centre.
        if (v != null && v.priority() == Priority.UNDER_ATTACK) {
            st.darkSpot = null;
            RoleUtil.walkTo(self, v.center(), 0.6f, 3);
            return;
        }
        if (RoleUtil.dangerNearby(self, level, 8.0)) {
            st.darkSpot = null;
            if (v != null) RoleUtil.walkTo(self, v.center(), 0.65f, 3);
            return;
        }

        // Out of torches: fetch more from the lamplighter post.
        if (st.torches <= 0) {
            // Resupply returns false while still walking to the post or when stock is short, so
            // the tick ends there.
            if (!resupply(self, level, st, v, c)) return;
        }
        // Nightly cap; only the daylight branch resets the count.
        if (st.torchesPlaced >= c.scoutMaxTorchesPerNight) return;

        // Find the next dark spot, or keep walking to the one already chosen.
        BlockPos spot = st.darkSpot;
        // A cached spot is rechecked every tick, but new scans are throttled, so a scan that finds
        // nothing waits a full scoutScanInterval.
        if (spot == null || !stillNeedsLight(level, spot)) {
            if (now < st.nextDarkScanTick) return;
            st.nextDarkScanTick = now + c.scoutScanInterval;
            spot = findDarkSpot(self, level, v, c);
            st.darkSpot = spot;
            if (spot == null) return; // nothing dark within reach of the village
        }

        RoleUtil.lookAt(self, spot);
        // Walk until within three blocks, then place from there.
        if (self.blockPosition().distSqr(spot) > REACH_SQ) {
            RoleUtil.walkToBlock(self, spot, 0.55f);
            return;
        }
        // Placements are at least scoutPlaceInterval ticks apart.
        if (now < st.nextTorchTick) return;
        st.nextTorchTick = now + c.scoutPlaceInterval;
        placeTorch(level, st, spot);
    }

    /**
     * Take a resupply of torches at the lamplighter post. With a village, the torches are taken from
     * its stock; without one, the scout is refilled for free.
     *
     * @return whether the scout now holds torches to place
     */
    private static boolean resupply(Villager self, ServerLevel level, RoleState st, Village v, Config c) {
        BlockPos post = RoleUtil.jobSite(self, ModContent.LAMPLIGHTER_POST);
        if (post == null) return false;
        if (self.blockPosition().distSqr(post) > REACH_SQ) {
            RoleUtil.walkToBlock(self, post, 0.6f);
            return false;
        }
        // Without a village there is no stock check. The held count is set, not added to; it is
        // zero or less when this runs.
        if (v != null && !v.takeStock(c.scoutTorchesPerTrip)) {
            // Not enough stock: back off for 400 ticks before trying again.
            st.nextThinkTick = level.getGameTime() + 400;
            // nextThinkTick is also the dispatcher's gate, so this pauses the whole role, not just
            // resupply.
            st.darkSpot = null;
            return false;
        }
        st.torches = c.scoutTorchesPerTrip;
        level.playSound((Entity) null, self.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.NEUTRAL,
                0.6f, 1.4f);
        return true;
    }

    private static void placeTorch(ServerLevel level, RoleState st, BlockPos spot) {
        BlockState torch = Blocks.TORCH.defaultBlockState();
        // Checked again at placement because the world may have changed during the walk; the spot
        // is dropped and a new one is scanned.
        if (!torch.canSurvive(level, spot) || !level.getBlockState(spot).canBeReplaced()) {
            // The spot can no longer take a torch — it was filled in, or the ground beneath changed.
            st.darkSpot = null;
            return;
        }
        // Flag 3 updates neighbours and sends the change to clients.
        level.setBlock(spot, torch, 3);
        st.torches--;
        st.torchesPlaced++;
        // Always clear the spot so the next torch goes somewhere new.
        st.darkSpot = null;
        level.playSound((Entity) null, spot, SoundEvents.WOOD_PLACE, SoundSource.BLOCKS, 0.7f, 1.1f);
        level.sendParticles(ParticleTypes.FLAME, spot.getX() + 0.5, spot.getY() + 0.7,
                spot.getZ() + 0.5, 4, 0.1, 0.1, 0.1, 0.01);
    }

    /**
     * Random tries per scan; the scan returns null if all of them fail.
     */
    private static final int CANDIDATES_PER_SCAN = 8;
    private static final int MIN_TORCH_SPACING = 5;

    /**
     * Pick a place to put a torch. Candidates alternate between points close around the nearest
     * house (bed POI) and random points within the scout radius of the village centre.
     */
    private static BlockPos findDarkSpot(Villager self, ServerLevel level, Village v, Config c) {
        BlockPos centre = v != null ? v.center() : self.blockPosition();
        RandomSource r = self.getRandom();
        BlockPos nearestHouse = nearbyHouse(level, centre, c);
        for (int i = 0; i < CANDIDATES_PER_SCAN; i++) {
            BlockPos around;
            double radius;
            // Every other candidate is taken close around the house (2-7 blocks); the rest from the
            // outer half of the scout radius around the centre.
            if (nearestHouse != null && (i % 2) == 0) {
                around = nearestHouse;
                // 2 to 7 blocks from the bed.
                radius = 2.0 + r.nextDouble() * 5.0;
            } else {
                around = centre;
                // Outer half of the radius: with a scoutRadius of 32, candidates fall 16 to 32
                // blocks out.
                radius = c.scoutRadius * (0.5 + r.nextDouble() * 0.5);
            }
            double angle = r.nextDouble() * Math.PI * 2.0;
            int x = around.getX() + (int) Math.round(Math.cos(angle) * radius);
            int z = around.getZ() + (int) Math.round(Math.sin(angle) * radius);
            // Skip unloaded chunks so the scan never reads from one.
            if (!level.hasChunk(x >> 4, z >> 4)) continue;
            // Points around the house can land outside the scout radius; those are dropped.
            if (RoleUtil.horizontalDistanceSq(new BlockPos(x, 0, z), centre) > c.scoutRadius * c.scoutRadius) continue;

            // MOTION_BLOCKING_NO_LEAVES gives the first position above the ground or fluid,
            // ignoring leaves.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos spot = new BlockPos(x, y, z);
            // Keep to within 12 blocks above or below the centre.
            if (Math.abs(y - centre.getY()) > 12) continue;
            if (!isGoodTorchSpot(level, spot)) continue;
            return spot;
        }
        return null;
    }

    private static BlockPos nearbyHouse(ServerLevel level, BlockPos centre, Config c) {
        // Nearest bed (HOME POI) within the scout radius, or null if there is none.
        PoiManager poi = level.getPoiManager();
        // ANY occupancy, so claimed and unclaimed beds both count.
        var bed = poi.findClosest(h -> h.is(PoiTypes.HOME), centre, (int) c.scoutRadius,
                PoiManager.Occupancy.ANY);
        return bed.orElse(null);
    }

    private static boolean isGoodTorchSpot(ServerLevel level, BlockPos spot) {
        // Cheap single-block checks run before the neighbourhood scan.
        if (!level.getBlockState(spot).canBeReplaced()) return false;
        if (!level.getFluidState(spot).isEmpty()) return false;
        if (!Blocks.TORCH.defaultBlockState().canSurvive(level, spot)) return false;
        // Not where there is already light.
        if (level.getBrightness(LightLayer.BLOCK, spot) >= 8) return false;
        BlockPos below = spot.below();
        // Not on a block entity or a bed — a torch does not belong on a workstation.
        BlockState floor = level.getBlockState(below);
        if (level.getBlockEntity(below) != null) return false;
        if (floor.is(BlockTags.BEDS)) return false;
        // Nor close to another light source.
        return !hasTorchNearby(level, spot);
    }

    private static boolean hasTorchNearby(ServerLevel level, BlockPos spot) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // A sparse grid: offsets -5, -3, -1, 1, 3, 5 on each horizontal axis, each at one block
        // below, level and above.
        for (int dx = -MIN_TORCH_SPACING; dx <= MIN_TORCH_SPACING; dx += 2) {
            for (int dz = -MIN_TORCH_SPACING; dz <= MIN_TORCH_SPACING; dz += 2) {
                for (int dy = -1; dy <= 1; dy++) {
                    cursor.set(spot.getX() + dx, spot.getY() + dy, spot.getZ() + dz);
                    Block b = level.getBlockState(cursor).getBlock();
                    if (LIGHT_SOURCES.contains(b)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Only these exact blocks count as nearby light.
     */
    private static final List<Block> LIGHT_SOURCES = List.of(
            Blocks.TORCH, Blocks.WALL_TORCH, Blocks.LANTERN,
            Blocks.SOUL_TORCH, Blocks.SOUL_WALL_TORCH, Blocks.SOUL_LANTERN,
            Blocks.GLOWSTONE, Blocks.JACK_O_LANTERN, Blocks.CAMPFIRE, Blocks.SEA_LANTERN);

    /**
     * Lighter than isGoodTorchSpot: survival of a torch is left to placeTorch. A spot in an
     * unloaded chunk counts as no longer needing light, which forces a rescan.
     */
    private static boolean stillNeedsLight(ServerLevel level, BlockPos spot) {
        return level.hasChunk(spot.getX() >> 4, spot.getZ() >> 4)
                && level.getBlockState(spot).canBeReplaced()
                && level.getBrightness(LightLayer.BLOCK, spot) < 8;
    }

}
