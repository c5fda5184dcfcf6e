package com.galdalix.role;

import com.galdalix.Config;
import com.galdalix.ModContent;
import com.galdalix.village.DayPhase;
import com.galdalix.village.Priority;
import com.galdalix.village.Village;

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
 * Night mobs spawn in the dark, so the Night Scout spends the night lighting
 * the village's dark patches.
 *
 * Routine: at night, walk to the lamplighter post and take torches from it
 * (deducted from the village's stock), then look for dark spots around the
 * village center and near houses, placing a torch wherever the block light is
 * low, with particles and a sound when one goes in. Spots are handled one at
 * a time. In daylight the scout's nightly count is reset.
 */
public final class NightScoutController {
    /**
     * This is compared with a squared block distance, so the reach is 3 blocks.
     */
    private static final double REACH_SQ = 9.0; // 3 blocks
    private static final int CANDIDATES_PER_SCAN = 8;
    /**
     * This is the half-width of the square sampled by hasTorchNearby.
     */
    private static final int MIN_TORCH_SPACING = 5;

    private NightScoutController() {}

    /**
     * Steps run in this order: daylight reset, retreat on attack or danger, supplies, nightly cap,
     * choosing a spot, walking, placing. Retreats drop the current spot.
     */
    public static void tick(class_1646 villager, class_3218 world, RoleState state, long now) {
        Config cfg = Config.get();
        // The village may be null. The scout then works around its own position and takes torches
        // without paying stock.
        Village village = RoleUtil.village(villager, world, state, now);
        DayPhase phase = DayPhase.of(world);
        if (villager.method_6113()) return;

        // Unused torches are kept across the day. Only the spot and the nightly count are reset.
        if (phase.isDaylight()) {
            state.darkSpot = null;
            state.torchesPlaced = 0;
            return;
        }
        if (village != null && village.priority() == Priority.UNDER_ATTACK) {
            state.darkSpot = null;
            RoleUtil.walkTo(villager, village.center(), 0.6f, 3);
            return;
        }
        if (RoleUtil.dangerNearby(villager, world, 8)) {
            state.darkSpot = null;
            if (village != null) RoleUtil.walkTo(villager, village.center(), 0.65f, 3);
            return;
        }

        // Out of torches: supply run to the lamplighter post (deducted from stock).
        if (state.torches <= 0 && !resupply(villager, world, state, village, cfg)) return;
        if (state.torchesPlaced >= cfg.scoutMaxTorchesPerNight) return; // nightly cap

        // Keep working the current spot if it is still dark.
        class_2338 spot = state.darkSpot;
        if (spot == null || !stillNeedsLight(world, spot)) {
            // Rescans are rate-limited. Between scans a scout with no usable spot stays idle.
            if (now < state.nextDarkScanTick) return;
            state.nextDarkScanTick = now + cfg.scoutScanInterval;
            spot = findDarkSpot(villager, world, village, cfg);
            state.darkSpot = spot;
            if (spot == null) return; // village well lit
        }

        RoleUtil.lookAt(villager, spot);
        // The scout only walks on this run. Placement happens on a later run, once it is within
        // reach.
        if (villager.method_24515().method_10262(spot) > REACH_SQ) {
            RoleUtil.walkToBlock(villager, spot, 0.55f);
            return;
        }
        // The placement cooldown only applies once the scout is within reach.
        if (now < state.nextTorchTick) return;
        state.nextTorchTick = now + cfg.scoutPlaceInterval;
        placeTorch(world, state, spot);
    }

    /** Take a torch bundle from the post; costs village stock. */
    private static boolean resupply(class_1646 villager, class_3218 world, RoleState state,
                                    Village village, Config cfg) {
        class_2338 depot = RoleUtil.jobSite(villager, ModContent.LAMPLIGHTER_POST);
        if (depot == null) return false;
        if (villager.method_24515().method_10262(depot) > REACH_SQ) {
            RoleUtil.walkToBlock(villager, depot, 0.6f);
            return false;
        }
        // Stock is taken before torches are handed out, so a refused take gives no torches.
        if (village != null && !village.takeStock(cfg.scoutTorchesPerTrip)) {
            // The dispatcher sets nextThinkTick before calling the controller, so this 400-tick
            // pause overrides the normal interval.
            state.nextThinkTick = world.method_75260() + 400; // broke: rest and wait
            state.darkSpot = null;
            return false;
        }
        // The count is set rather than added to. It is only reached with no torches left, so every
        // trip ends with exactly scoutTorchesPerTrip.
        state.torches = cfg.scoutTorchesPerTrip;
        world.method_8396(null, villager.method_24515(), class_3417.field_15197,
                class_3419.field_15254, 0.6f, 1.4f);
        return true;
    }

    private static void placeTorch(class_3218 world, RoleState state, class_2338 spot) {
        class_2680 torch = class_2246.field_10336.method_9564();
        // The spot is checked again at placement time, because the block may have changed while
        // the scout walked there.
        if (!torch.method_26184(world, spot)
                || !world.method_8320(spot).method_45474()) {
            state.darkSpot = null; // spot no longer usable: choose another
            return;
        }
        world.method_8652(spot, torch, 3);
        state.torches--;
        state.torchesPlaced++;
        // The spot is cleared after every placement, so the next torch needs a fresh scan.
        state.darkSpot = null;
        world.method_8396(null, spot, class_3417.field_14718, class_3419.field_15245, 0.7f, 1.1f);
        world.method_65096(class_2398.field_11240, spot.method_10263() + 0.5,
                spot.method_10264() + 0.7, spot.method_10260() + 0.5, 4, 0.1, 0.1, 0.1, 0.01);
    }

    /** Sample random surface positions around the village center and a nearby
     *  house; returns the first one that is a good torch spot, or null. */
    private static class_2338 findDarkSpot(class_1646 villager, class_3218 world, Village village, Config cfg) {
        // Without a village the center is the scout's own position, so the search area moves with
        // the scout.
        class_2338 center = village != null ? village.center() : villager.method_24515();
        class_5819 random = villager.method_59922();
        class_2338 houseAnchor = nearbyHouse(world, center, cfg);
        for (int i = 0; i < CANDIDATES_PER_SCAN; i++) {
            // Half the candidates orbit a house; the rest sweep the village
            // area itself.
            class_2338 base;
            double radius;
            // Even indices go to the house when there is one. With no house, all 8 candidates
            // sweep the village area.
            if (houseAnchor != null && i % 2 == 0) {
                base = houseAnchor;
                // Candidates around the house lie 2 to 7 blocks from it.
                radius = 2 + random.method_43058() * 5;
            } else {
                base = center;
                // For example, a scoutRadius of 32 puts candidates 16 to 32 blocks from the
                // center.
                radius = cfg.scoutRadius * (0.5 + random.method_43058() * 0.5);
            }
            double angle = random.method_43058() * Math.PI * 2;
            int x = base.method_10263() + (int) Math.round(Math.cos(angle) * radius);
            int z = base.method_10260() + (int) Math.round(Math.sin(angle) * radius);
            // The shift gives chunk coordinates and rounds negatives down: x = -1 maps to chunk
            // -1.
            if (!world.method_8393(x >> 4, z >> 4)) continue; // never load new chunks
            // Candidates around the house can fall outside scoutRadius of the center; those are
            // dropped here.
            if (RoleUtil.horizontalDistanceSq(new class_2338(x, 0, z), center)
                    > cfg.scoutRadius * cfg.scoutRadius) continue;
            int y = world.method_8624(class_2902.class_2903.field_13203, x, z);
            class_2338 pos = new class_2338(x, y, z);
            if (Math.abs(y - center.method_10264()) > 12) continue; // ground'ish column
            if (isGoodTorchSpot(world, pos)) return pos;
        }
        return null;
    }

    /** The nearest bed position counts as a house anchor. */
    private static class_2338 nearbyHouse(class_3218 world, class_2338 center, Config cfg) {
        class_4153 poi = world.method_19494();
        Optional<class_2338> bed = poi.method_20006(
                entry -> entry.method_40225(class_7477.field_39291), center,
                (int) cfg.scoutRadius, class_4153.class_4155.field_18489);
        return bed.orElse(null);
    }

    /** A replaceable, fluid-free block where a torch can stand, still dark,
     *  not above a block entity or tagged floor, with no light source nearby. */
    private static boolean isGoodTorchSpot(class_3218 world, class_2338 pos) {
        if (!world.method_8320(pos).method_45474() || !world.method_8316(pos).method_15769()) return false;
        if (!class_2246.field_10336.method_9564().method_26184(world, pos)) return false;
        // Block light of 8 or more counts as lit. stillNeedsLight uses the same threshold, so a
        // chosen spot and its later recheck agree.
        if (world.method_8314(class_1944.field_9282, pos) >= 8) return false; // already lit
        class_2338 below = pos.method_10074();
        class_2680 floor = world.method_8320(below);
        if (world.method_8321(below) != null
                || floor.method_26164(class_3481.field_16443)) return false;
        return !hasTorchNearby(world, pos);
    }

    private static boolean hasTorchNearby(class_3218 world, class_2338 pos) {
        class_2338.class_2339 cursor = new class_2338.class_2339();
        // Only odd offsets are sampled: 6 by 6 columns over 3 heights, which is 108 blocks per
        // check.
        for (int dx = -MIN_TORCH_SPACING; dx <= MIN_TORCH_SPACING; dx += 2) {
            for (int dz = -MIN_TORCH_SPACING; dz <= MIN_TORCH_SPACING; dz += 2) {
                for (int dy = -1; dy <= 1; dy++) {
                    cursor.method_10103(pos.method_10263() + dx, pos.method_10264() + dy,
                            pos.method_10260() + dz);
                    class_2248 block = world.method_8320(cursor).method_26204();
                    if (LIGHT_SOURCES.contains(block)) return true;
                }
            }
        }
        return false;
    }

    /**
     * These are the blocks that count as an existing light in hasTorchNearby. The list is searched
     * linearly.
     */
    private static final List<class_2248> LIGHT_SOURCES = List.of(
            class_2246.field_10336, class_2246.field_10099, class_2246.field_16541, class_2246.field_22092,
            class_2246.field_22093, class_2246.field_22110, class_2246.field_10171, class_2246.field_10009,
            class_2246.field_17350, class_2246.field_10174);

    private static boolean stillNeedsLight(class_3218 world, class_2338 pos) {
        // Returns false for an unloaded chunk, so the scout abandons the spot rather than loading
        // the chunk.
        return world.method_8393(pos.method_10263() >> 4, pos.method_10260() >> 4)
                && world.method_8320(pos).method_45474()
                && world.method_8314(class_1944.field_9282, pos) < 8;
    }
}
