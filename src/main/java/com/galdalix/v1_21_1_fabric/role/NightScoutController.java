package com.galdalix.v1_21_1_fabric.role;

import com.galdalix.v1_21_1_fabric.Config;
import com.galdalix.v1_21_1_fabric.ModContent;
import com.galdalix.v1_21_1_fabric.village.DayPhase;
import com.galdalix.v1_21_1_fabric.village.Priority;
import com.galdalix.v1_21_1_fabric.village.Village;

import java.util.List;
import java.util.Optional;

import net.minecraft.class_1646;
import net.minecraft.class_1944;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_4153;
import net.minecraft.class_5819;
import net.minecraft.class_7477;

/**
 * Lamplighter-post night behaviour:
 *  1. Do nothing while asleep or during daylight.
 *  2. Refill torches at the lamplighter post when out.
 *  3. Every {@code scoutScanInterval} ticks, look for a dark spot nearby.
 *  4. Walk to the chosen dark spot.
 *  5. Place a torch if the spot is still free and dark.
 *
 * <p>Torch usage is capped at {@code scoutTorchesPerTrip} per refill and
 * {@code scoutMaxTorchesPerNight} per night.</p>
 */
public final class NightScoutController {

    /**
     * Static helpers only; there are no instances.
     */
    private NightScoutController() {}

    /** Reach distance², used for the spot and the depot. */
    private static final double REACH_SQ = 9.0;
    /** Candidate spots tried per scan. */
    private static final int CANDIDATES_PER_SCAN = 8;
    /** Half-width of the square searched for existing light sources. */
    private static final int MIN_TORCH_SPACING = 5;

    public static void tick(class_1646 villager, class_3218 world,
                            RoleState state, long time) {
        Config cfg = Config.get();
        Village village = RoleUtil.village(villager, world, state, time);
        DayPhase phase = DayPhase.of(world);

        // Checked before the daylight branch, so the spot and the nightly count are cleared only
        // on a daylight tick when the scout is awake.
        if (villager.method_6113()) return; // sleeping
        if (phase.isDaylight()) {
            // Day resets the nightly budget and forgets the plan.
            state.darkSpot = null;
            // Only the nightly count resets; torches still held carry over to the next night.
            state.torchesPlaced = 0;
            return;
        }

        // At night: an attack on the village takes priority over lighting the street.
        if (village != null && village.priority() == Priority.UNDER_ATTACK) {
            state.darkSpot = null;
            RoleUtil.walkTo(villager, village.center(), 0.60F, 3);
            return;
        }
        if (RoleUtil.dangerNearby(villager, world, 8.0D)) {
            state.darkSpot = null;
            if (village != null) RoleUtil.walkTo(villager, village.center(), 0.65F, 3);
            return;
        }

        // Refill when out of torches.
        if (state.torches <= 0) {
            // Returns false while walking to the post, when there is no post or when stock is out,
            // so nothing else runs this tick.
            if (!resupply(villager, world, state, village, cfg)) return;
        }
        // Checked after the refill, so a scout at the nightly cap still refills once it is empty.
        if (state.torchesPlaced >= cfg.scoutMaxTorchesPerNight) return;

        // Acquire / refresh the target dark spot.
        class_2338 spot = state.darkSpot;
        if (spot == null || !stillNeedsLight(world, spot)) {
            // The scan interval throttles only new searches; a remembered spot that still needs
            // light skips this wait.
            if (time < state.nextDarkScanTick) return;
            state.nextDarkScanTick = time + cfg.scoutScanInterval;
            spot = findDarkSpot(villager, world, village, cfg);
            state.darkSpot = spot;
            // A null result is kept, so the next search waits out the full scan interval.
            if (spot == null) return;
        }

        // Approach.
        RoleUtil.lookAt(villager, spot);
        // REACH_SQ 9 means within 3 blocks, measured as squared distance between block positions.
        if (villager.method_24515().method_10262(spot) > REACH_SQ) {
            RoleUtil.walkToBlock(villager, spot, 0.55F);
            return;
        }

        // Place torch.
        if (time < state.nextTorchTick) return;
        // The interval is set before placing, so a refused placement still waits
        // scoutPlaceInterval before the next try.
        state.nextTorchTick = time + cfg.scoutPlaceInterval;
        placeTorch(world, state, spot);
    }

    /**
     * Returns true only on the tick the torches are refilled. With no village there is no stock
     * check and the refill costs nothing.
     */
    private static boolean resupply(class_1646 villager, class_3218 world,
                                    RoleState state, Village village, Config cfg) {
        class_2338 depot = RoleUtil.jobSite(villager, ModContent.LAMPLIGHTER_POST);
        if (depot == null) return false; // no depot, no torches

        if (villager.method_24515().method_10262(depot) > REACH_SQ) {
            RoleUtil.walkToBlock(villager, depot, 0.60F);
            return false;
        }
        if (village != null && !village.takeStock(cfg.scoutTorchesPerTrip)) {
            // Stock empty — back off for a while so we don't loop on it.
            state.nextThinkTick = world.method_8510() + 400L;
            state.darkSpot = null;
            return false;
        }
        // Assigned, not added: this is only reached with torches at zero or below.
        state.torches = cfg.scoutTorchesPerTrip;
        // Stock-up sound.
        world.method_8396(null, villager.method_24515(),
                class_3417.field_15197, class_3419.field_15254, 0.6F, 1.4F);
        return true;
    }

    private static void placeTorch(class_3218 world, RoleState state, class_2338 spot) {
        class_2680 torch = class_2246.field_10336.method_9564();
        // Rechecked here because the block may have changed since the spot was chosen.
        if (!torch.method_26184(world, spot)) {
            state.darkSpot = null; // unplaceable — pick another spot next scan
            return;
        }
        if (!world.method_8320(spot).method_45474()) {
            state.darkSpot = null; // occupied
            return;
        }
        world.method_8652(spot, torch, 3);
        state.torches--;
        state.torchesPlaced++;
        // Cleared even on success; the new torch would also fail stillNeedsLight.
        state.darkSpot = null;
        world.method_8396(null, spot,
                class_3417.field_14718, class_3419.field_15245, 0.7F, 1.1F);
        // Particles are centred on the block, 0.7 above its base.
        world.method_14199(class_2398.field_11240,
                spot.method_10263() + 0.5D, spot.method_10264() + 0.7D,
                spot.method_10260() + 0.5D, 4, 0.1D, 0.1D, 0.1D, 0.01D);
    }

    /**
     * Random surface candidates around the village centre (or the villager).
     * Even draws are taken 2-7 blocks from the nearest bed, odd draws
     * anywhere between half and the full scout radius. Candidates must lie
     * within the scout radius, in a loaded chunk, within 12 blocks of the
     * centre's height, and pass {@link #isGoodTorchSpot}.
     */
    private static class_2338 findDarkSpot(class_1646 villager, class_3218 world,
                                          Village village, Config cfg) {
        class_2338 center = village != null ? village.center() : villager.method_24515();
        class_5819 rng = villager.method_59922();
        class_2338 houseAnchor = nearbyHouse(world, center, cfg);

        for (int i = 0; i < CANDIDATES_PER_SCAN; i++) {
            // Even draws near a house, odd draws across the ring.
            class_2338 base;
            double r;
            // With no bed found, every draw uses the ring around the centre.
            if (houseAnchor != null && (i % 2 == 0)) {
                base = houseAnchor;
                // r falls in [2, 7).
                r = 2.0 + rng.method_43058() * 5.0;
            } else {
                base = center;
                // For example, scoutRadius 32 gives r in [16, 32).
                r = cfg.scoutRadius * (0.5 + rng.method_43058() * 0.5);
            }

            double angle = rng.method_43058() * Math.PI * 2.0;
            int x = base.method_10263() + (int) Math.round(Math.cos(angle) * r);
            int z = base.method_10260() + (int) Math.round(Math.sin(angle) * r);
            // x >> 4 is a floor division by 16, so negative coordinates map correctly: x = -1
            // gives chunk -1.
            if (!world.method_8393(x >> 4, z >> 4)) continue;
            // Keep candidates inside the scout radius.
            if (RoleUtil.horizontalDistanceSq(new class_2338(x, 0, z), center)
                    > cfg.scoutRadius * cfg.scoutRadius) continue;

            int topY = world.method_8624(
                    class_2902.class_2903.field_13203, x, z);
            class_2338 pos = new class_2338(x, topY, z);
            // Stay roughly level with the centre.
            if (Math.abs(topY - center.method_10264()) > 12) continue;

            // The first passing candidate wins. The result is null if all eight fail.
            if (isGoodTorchSpot(world, pos)) return pos;
        }
        return null;
    }

    /** The bed POI nearest {@code center} within the scout radius, if any. */
    private static class_2338 nearbyHouse(class_3218 world, class_2338 center, Config cfg) {
        class_4153 poi = world.method_19494();
        Optional<class_2338> bed = poi.method_20006(
                e -> e.method_40225(class_7477.field_39291),
                center, (int) cfg.scoutRadius, class_4153.class_4155.field_18489);
        return bed.orElse(null);
    }

    private static boolean isGoodTorchSpot(class_3218 world, class_2338 pos) {
        if (!world.method_8320(pos).method_45474()) return false;     // not air
        if (!world.method_8316(pos).method_15769()) return false;     // fluid present
        // Vanilla torch placement rule.
        if (!class_2246.field_10336.method_9564().method_26184(world, pos)) return false;
        // Already lit enough.
        if (world.method_8314(class_1944.field_9282, pos) >= 8) return false;
        // No block entity underneath and no tagged floor block.
        class_2338 below = pos.method_10074();
        class_2680 floor = world.method_8320(below);
        if (world.method_8321(below) != null) return false;     // block entity
        if (floor.method_26164(class_3481.field_16443)) return false;
        // Don't litter: skip spots with a light source nearby.
        if (hasTorchNearby(world, pos)) return false;
        return true;
    }

    /**
     * Whether any block from {@link #LIGHT_SOURCES} lies within
     * {@link #MIN_TORCH_SPACING} blocks horizontally (sampled every second
     * column) and one block vertically.
     */
    private static boolean hasTorchNearby(class_3218 world, class_2338 pos) {
        class_2338.class_2339 m = new class_2338.class_2339();
        // Steps of 2 from -5 visit -5, -3, -1, 1, 3, 5: 6 × 6 columns × 3 layers = 108 reads. The
        // column at pos itself and every even offset are never sampled.
        for (int dx = -MIN_TORCH_SPACING; dx <= MIN_TORCH_SPACING; dx += 2) {
            for (int dz = -MIN_TORCH_SPACING; dz <= MIN_TORCH_SPACING; dz += 2) {
                for (int dy = -1; dy <= 1; dy++) {
                    m.method_10103(pos.method_10263() + dx,
                            pos.method_10264() + dy, pos.method_10260() + dz);
                    class_2248 b = world.method_8320(m).method_26204();
                    if (LIGHT_SOURCES.contains(b)) return true;
                }
            }
        }
        return false;
    }

    /** The light-source blocks {@link #hasTorchNearby} treats as lit. */
    private static final List<class_2248> LIGHT_SOURCES = List.of(
            class_2246.field_10336,          // torch
            class_2246.field_10099,
            class_2246.field_16541,
            class_2246.field_22092,
            class_2246.field_22093,
            class_2246.field_22110,
            class_2246.field_10171,
            class_2246.field_10009,
            class_2246.field_17350,
            class_2246.field_10174);

    private static boolean stillNeedsLight(class_3218 world, class_2338 pos) {
        // A spot in an unloaded chunk is dropped rather than read.
        if (!world.method_8393(pos.method_10263() >> 4, pos.method_10260() >> 4)) return false;
        // A block now sitting at the spot, such as the placed torch, ends the plan.
        if (!world.method_8320(pos).method_45474()) return false;
        return world.method_8314(class_1944.field_9282, pos) < 8;
    }
}
