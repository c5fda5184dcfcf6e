package com.galdalix.v1_21_8_fabric.role;

import com.galdalix.v1_21_8_fabric.Config;
import com.galdalix.v1_21_8_fabric.ModContent;
import com.galdalix.v1_21_8_fabric.village.DayPhase;
import com.galdalix.v1_21_8_fabric.village.Priority;
import com.galdalix.v1_21_8_fabric.village.Village;

import java.util.Optional;

import net.minecraft.class_1297;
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
 * Night-Shift Scout: keeps the village lit at night.
 *
 * Each night a scout scans around the village for dark, placeable spots and walks over
 * to place a torch there. Torches are drawn from the village stock at the scout's
 * LAMPLIGHTER_POST; a scout with no post and no torches does nothing.
 */
public final class NightScoutController {
    private NightScoutController() {}

    /**
     * Squared distance: 9.0 means the scout must be within 3 blocks of a spot or the post to act
     * on it.
     */
    private static final double REACH_SQ = 9.0;
    /**
     * Cap on random probes per scan; a scan that finds nothing waits scoutScanInterval before the
     * next try.
     */
    private static final int CANDIDATES_PER_SCAN = 8;
    /**
     * hasTorchNearby steps by 2, so with 5 the offsets on each axis are -5, -3, -1, 1, 3, 5.
     */
    private static final int MIN_TORCH_SPACING = 5;

    /**
     * Order matters: the daylight reset runs before the danger checks, and the supply and
     * nightly-cap checks run before any spot is looked up.
     */
    public static void tick(class_1646 villager, class_3218 world, RoleState state, long time) {
        Config cfg = Config.get();
        Village village = RoleUtil.village(villager, world, state, time);
        DayPhase phase = DayPhase.of(world);

        if (villager.method_6113()) return;
        if (phase.isDaylight()) {
            // The night is over: reset for the next one.
            state.darkSpot = null;
            state.torchesPlaced = 0;
            return;
        }
        // Dropping the cached spot means a fresh scan is needed once the attack is over.
        if (village != null && village.priority() == Priority.UNDER_ATTACK) {
            state.darkSpot = null;
            RoleUtil.walkTo(villager, village.center(), 0.6f, 3);
            return;
        }
        // Monsters nearby: drop the job and head back to the village centre.
        if (RoleUtil.dangerNearby(villager, world, 8.0)) {
            state.darkSpot = null;
            if (village != null) RoleUtil.walkTo(villager, village.center(), 0.65f, 3);
            return;
        }

        // Resupply only runs when the scout has no torches; a false result ends this tick,
        // including while the scout is still walking to the post.
        if (state.torches <= 0 && !resupply(villager, world, state, village, cfg)) return;
        // Counts placements since the last daylight reset, not torches carried.
        if (state.torchesPlaced >= cfg.scoutMaxTorchesPerNight) return;

        class_2338 spot = state.darkSpot;
        // A cached spot is re-checked every tick, but a new scan is throttled; a null result is
        // cached too, so the next tick waits for nextDarkScanTick.
        if (spot == null || !stillNeedsLight(world, spot)) {
            if (time < state.nextDarkScanTick) return;
            state.nextDarkScanTick = time + cfg.scoutScanInterval;
            spot = findDarkSpot(villager, world, village, cfg);
            state.darkSpot = spot;
            if (spot == null) return;
        }

        RoleUtil.lookAt(villager, spot);
        // Walking continues until the scout is within reach; the torch is only placed from there.
        if (villager.method_24515().method_10262(spot) > REACH_SQ) {
            RoleUtil.walkToBlock(villager, spot, 0.55f);
            return;
        }
        // The placement cooldown only starts once the scout is in reach of the spot.
        if (time < state.nextTorchTick) return;
        state.nextTorchTick = time + cfg.scoutPlaceInterval;

        placeTorch(world, state, spot);
    }

    /** Draw a stack of torches from the village stock, walking to the post to do it. */
    private static boolean resupply(class_1646 villager, class_3218 world, RoleState state,
                                    Village village, Config cfg) {
        class_2338 depot = RoleUtil.jobSite(villager, ModContent.LAMPLIGHTER_POST);
        // With no LAMPLIGHTER_POST the scout never gets torches, so tick returns here every time.
        if (depot == null) return false;
        if (villager.method_24515().method_10262(depot) > REACH_SQ) {
            RoleUtil.walkToBlock(villager, depot, 0.6f);
            return false;
        }
        // With no village, no stock is drawn and the scout still gets a full load.
        if (village != null && !village.takeStock(cfg.scoutTorchesPerTrip)) {
            // Village stock empty: idle for a while.
            state.nextThinkTick = world.method_8510() + 400L;
            state.darkSpot = null;
            return false;
        }
        // Assigned, not added; resupply is only reached when torches is 0 or below.
        state.torches = cfg.scoutTorchesPerTrip;
        world.method_8396((class_1297) null, villager.method_24515(), class_3417.field_15197, class_3419.field_15254, 0.6f, 1.4f);
        return true;
    }

    private static void placeTorch(class_3218 world, RoleState state, class_2338 spot) {
        class_2680 torch = class_2246.field_10336.method_9564();
        // Re-checked at placement because the block may have changed while the scout walked over.
        if (!torch.method_26184(world, spot) || !world.method_8320(spot).method_45474()) {
            state.darkSpot = null; // conditions changed under us
            return;
        }
        // Flag 3 is the usual block update plus client sync.
        world.method_8652(spot, torch, 3);
        state.torches--;
        state.torchesPlaced++;
        // Cleared after each placement so the next tick finds a new spot, subject to the scan
        // throttle.
        state.darkSpot = null;
        world.method_8396((class_1297) null, spot, class_3417.field_14718, class_3419.field_15245, 0.7f, 1.1f);
        world.method_65096(class_2398.field_11240, spot.method_10263() + 0.5, spot.method_10264() + 0.7,
                spot.method_10260() + 0.5, 4, 0.1, 0.1, 0.1, 0.01);
    }

    /**
     * Find a dark, placeable spot: a few random points around the village centre and a
     * nearby home (bed), each checked against the actual block light level.
     */
    private static class_2338 findDarkSpot(class_1646 villager, class_3218 world,
                                           Village village, Config cfg) {
        // With no village the scout's own position is the centre, so the search area moves with
        // it.
        class_2338 center = village != null ? village.center() : villager.method_24515();
        class_5819 random = villager.method_59922();
        class_2338 houseAnchor = nearbyHouse(world, center, cfg);

        for (int i = 0; i < CANDIDATES_PER_SCAN; i++) {
            // Every other candidate is taken close to the nearby house, the rest around the centre.
            class_2338 base = (houseAnchor != null && i % 2 == 0) ? houseAnchor : center;
            // Near the house the radius is 2 to 7 blocks; around the centre it is half to all of
            // scoutRadius (scoutRadius 32 gives 16 to 32).
            double radius = (houseAnchor != null && i % 2 == 0)
                    ? 2 + random.method_43058() * 5 : cfg.scoutRadius * (0.5 + random.method_43058() * 0.5);
            double angle = random.method_43058() * Math.PI * 2;
            int x = base.method_10263() + (int) Math.round(Math.cos(angle) * radius);
            int z = base.method_10260() + (int) Math.round(Math.sin(angle) * radius);
            // x >> 4 and z >> 4 are chunk coordinates (x = -1 gives -1, not 0); candidates whose
            // chunk fails this check are skipped.
            if (!world.method_8393(x >> 4, z >> 4)) continue;
            // House-side candidates can land outside the village radius, so every candidate is
            // filtered against the centre here.
            if (RoleUtil.horizontalDistanceSq(new class_2338(x, 0, z), center) > cfg.scoutRadius * cfg.scoutRadius) continue;
            int y = world.method_8624(class_2902.class_2903.field_13203, x, z);
            class_2338 pos = new class_2338(x, y, z);
            // Rejects surface spots more than 12 blocks above or below the centre.
            if (Math.abs(y - center.method_10264()) > 12) continue; // no cliff-top floodlighting
            if (isGoodTorchSpot(world, pos)) return pos;
        }
        return null;
    }

    private static class_2338 nearbyHouse(class_3218 world, class_2338 center, Config cfg) {
        class_4153 poi = world.method_19494();
        // The bed search reuses scoutRadius, truncated to whole blocks.
        Optional<class_2338> bed = poi.method_20006(
                entry -> entry.method_40225(class_7477.field_39291),
                center, (int) cfg.scoutRadius, class_4153.class_4155.field_18489);
        return bed.orElse(null);
    }

    /** Open, placeable spot whose current block light is low, with no light source already nearby. */
    private static boolean isGoodTorchSpot(class_3218 world, class_2338 pos) {
        if (!world.method_8320(pos).method_45474()) return false; // needs a free cell to hang in
        // The cell must also hold no fluid.
        if (!world.method_8316(pos).method_15769()) return false;
        if (!class_2246.field_10336.method_9564().method_26184(world, pos)) return false;
        // Light 8 or more counts as lit; stillNeedsLight uses the same threshold.
        if (world.method_8314(class_1944.field_9282, pos) >= 8) return false; // already bright
        // Not on top of a block entity or a block of the excluded tag.
        class_2338 below = pos.method_10074();
        class_2680 floor = world.method_8320(below);
        if (world.method_8321(below) != null || floor.method_26164(class_3481.field_16443)) {
            return false;
        }
        return !hasTorchNearby(world, pos);
    }

    private static boolean hasTorchNearby(class_3218 world, class_2338 pos) {
        class_2338.class_2339 cursor = new class_2338.class_2339();
        // Sampling every second block keeps the probe to 6 × 6 × 3 = 108 block reads.
        for (int dx = -MIN_TORCH_SPACING; dx <= MIN_TORCH_SPACING; dx += 2) {
            for (int dz = -MIN_TORCH_SPACING; dz <= MIN_TORCH_SPACING; dz += 2) {
                for (int dy = -1; dy <= 1; dy++) {
                    cursor.method_10103(pos.method_10263() + dx, pos.method_10264() + dy, pos.method_10260() + dz);
                    class_2248 b = world.method_8320(cursor).method_26204();
                    if (b == class_2246.field_10336 || b == class_2246.field_10099 || b == class_2246.field_16541
                            || b == class_2246.field_22092 || b == class_2246.field_22093 || b == class_2246.field_22110
                            || b == class_2246.field_10171 || b == class_2246.field_10009
                            || b == class_2246.field_17350 || b == class_2246.field_10174) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean stillNeedsLight(class_3218 world, class_2338 pos) {
        // A spot in a chunk failing this check counts as no longer needing light, so tick drops it
        // and rescans.
        if (!world.method_8393(pos.method_10263() >> 4, pos.method_10260() >> 4)) return false;
        return world.method_8320(pos).method_45474()
                && world.method_8314(class_1944.field_9282, pos) < 8;
    }
}
