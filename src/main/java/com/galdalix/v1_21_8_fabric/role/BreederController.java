package com.galdalix.v1_21_8_fabric.role;

import com.galdalix.v1_21_8_fabric.Config;
import com.galdalix.v1_21_8_fabric.ModContent;
import com.galdalix.v1_21_8_fabric.village.DayPhase;
import com.galdalix.v1_21_8_fabric.village.Priority;
import com.galdalix.v1_21_8_fabric.village.Village;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_10730;
import net.minecraft.class_1297;
import net.minecraft.class_1428;
import net.minecraft.class_1429;
import net.minecraft.class_1452;
import net.minecraft.class_1472;
import net.minecraft.class_1498;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2382;
import net.minecraft.class_2398;
import net.minecraft.class_3218;
import net.minecraft.class_3341;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Breeder role. Rushes to the village center while it is under attack, keeps the village's
 * pens up to date, guards the nearest pen after dark, sends stray animals back into pens and
 * breeds ready pairs using feed taken from the village stock.
 */
public final class BreederController {

    /** Horizontal distance within which fence positions join the same cluster. */
    private static final int PEN_CLUSTER_RADIUS = 12;

    /** The pen scan covers the village radius as four quadrant slices, one slice per scan. */
    private static final int PEN_SLICES = 4;

    private BreederController() {}

    /**
     * The order of the early returns matters. During an attack the breeder skips the pen scan.
     * With no herd, it also skips the night guard. Herding a stray ends the tick before breeding.
     */
    public static void tick(class_1646 villager, class_3218 world, RoleState state, long time) {
        Config cfg = Config.get();
        Village village = RoleUtil.village(villager, world, state, time);
        if (village == null || villager.method_6113()) {
            return;
        }
        DayPhase phase = DayPhase.of(world);
        if (village.priority() == Priority.UNDER_ATTACK) {
            RoleUtil.walkTo(villager, village.center(), 0.65F, 3);
            return;
        }
        // Each stale check scans only one quadrant, so a full rescan takes four calls.
        if (village.pensStale(time, cfg.breederPenScanInterval)) {
            scanPenSlice(world, village, state, time, cfg);
        }
        List<class_1429> herd = herd(world, village, cfg);
        if (herd.isEmpty()) {
            return;
        }
        if (phase.isDark()) {
            class_3341 pen = village.nearestPen(villager.method_24515());
            class_2338 guard = pen != null ? center(pen) : village.center();
            // With no pen, the breeder guards the village center instead.
            if (villager.method_24515().method_10262(guard) > 100.0) {
                RoleUtil.walkTo(villager, guard, 0.55F, 3);
            }
            return;
        }
        // The timer advances before the attempt, so a tick that finds no stray still waits a full
        // interval.
        if (time >= state.nextHerdTick) {
            state.nextHerdTick = time + cfg.breederHerdInterval;
            if (herdStrays(villager, village, herd, cfg)) {
                return;
            }
        }
        // If herding returned above, the breed timer is left untouched and breeding is retried on
        // a later tick.
        if (time >= state.nextBreedTick) {
            state.nextBreedTick = time + cfg.breederBreedInterval;
            tendHerd(villager, world, state, village, herd, cfg);
        }
    }

    /** Sends the nearest out-of-pen animal to its nearest pen and walks toward it; returns true
     *  while one is being reseated. */
    private static boolean herdStrays(class_1646 villager, Village village, List<class_1429> herd,
                                      Config cfg) {
        // With no pens there is nowhere to send a stray, and tick falls through to breeding.
        if (village.pens().isEmpty()) {
            return false;
        }
        // The stray is the one nearest to the villager, but its target is the pen nearest to the
        // stray.
        class_1429 stray = null;
        double bestDist = Double.MAX_VALUE;
        for (class_1429 animal : herd) {
            if (village.penContaining(animal.method_24515()) != null) {
                continue;
            }
            double d = animal.method_5858(villager);
            if (d < bestDist) {
                bestDist = d;
                stray = animal;
            }
        }
        if (stray == null) {
            return false;
        }
        class_3341 pen = village.nearestPen(stray.method_24515());
        if (pen == null) {
            return false;
        }
        class_2338 target = center(pen);
        stray.method_5942().method_6337(target.method_10263() + 0.5, target.method_10264(),
                target.method_10260() + 0.5, 1.0);
        RoleUtil.lookAt(villager, stray.method_24515());
        RoleUtil.walkTo(villager, stray.method_24515(), 0.6F, 2);
        return true;
    }

    private static void tendHerd(class_1646 villager, class_3218 world, RoleState state,
                                 Village village, List<class_1429> herd, Config cfg) {
        // Breeds at most one pair per call, from the first species below its cap that has a
        // ready pair.
        Map<Class<?>, List<class_1429>> bySpecies = new HashMap<>();
        for (class_1429 animal : herd) {
            bySpecies.computeIfAbsent(animal.getClass(), k -> new ArrayList<>()).add(animal);
        }
        // HashMap order is unspecified, so which species goes first can vary between calls.
        for (List<class_1429> species : bySpecies.values()) {
            if (species.size() >= cfg.breederMaxPerSpecies) {
                continue;
            }
            class_1429 first = null;
            class_1429 second = null;
            for (class_1429 animal : species) {
                // The first eligible animal becomes the anchor and the next eligible animal of
                // the same species becomes its partner.
                if (animal.method_6109() || animal.method_6479() || !animal.method_6482()) {
                    continue;
                }
                if (first == null) {
                    first = animal;
                } else {
                    second = animal;
                    break;
                }
            }
            if (first == null || second == null) {
                continue;
            }
            // A refill is attempted only when feed is empty. While it is pending, no pair is bred.
            if (state.feed <= 0 && !resupply(villager, world, state, village, cfg)) {
                return;
            }
            // The breeder first walks toward the pair. No feed is spent until it is within range.
            if (villager.method_5858(first) > 64.0) {
                RoleUtil.walkTo(villager, first.method_24515(), 0.6F, 2);
                return;
            }
            // One unit of feed is used per pair, and both animals get the same value of 600.
            state.feed--;
            first.method_6476(600);
            second.method_6476(600);
            world.method_65096(class_2398.field_11201, first.method_23317(),
                    first.method_23318() + 0.8, first.method_23321(), 4, 0.3, 0.3, 0.3, 0.0);
            world.method_8396((class_1297) null, villager.method_24515(), class_3417.field_20673,
                    class_3419.field_15254, 0.7F, 1.0F);
            return;
        }
    }

    /** Walks to the feed trough job site and takes feed from the village stock; true once
     *  resupplied. False when there is no trough, the villager is still on its way, or the
     *  village stock is short. */
    private static boolean resupply(class_1646 villager, class_3218 world, RoleState state,
                                    Village village, Config cfg) {
        class_2338 trough = RoleUtil.jobSite(villager, ModContent.FEED_TROUGH);
        if (trough == null) {
            return false;
        }
        // Only walks toward the trough here. Stock is taken on a later call once the breeder is
        // within range.
        if (villager.method_24515().method_10262(trough) > 9.0) {
            RoleUtil.walkToBlock(villager, trough, 0.6F);
            return false;
        }
        // A failed take leaves feed unchanged, at zero or below.
        if (!village.takeStock(cfg.breederFeedPerTrip)) {
            return false;
        }
        state.feed = cfg.breederFeedPerTrip;
        world.method_8396((class_1297) null, villager.method_24515(), class_3417.field_15197,
                class_3419.field_15254, 0.6F, 0.9F);
        return true;
    }

    /** Livestock within the breeder radius of the village center. */
    private static List<class_1429> herd(class_3218 world, Village village, Config cfg) {
        double r = cfg.breederRadius;
        // The vertical extent is capped at 12. For example, a radius of 32 gives extents of 32, 12
        // and 32.
        class_238 box = new class_238(village.center()).method_1009(r, Math.min(r, 12.0), r);
        return world.method_8390(class_1429.class, box, BreederController::isLivestock);
    }

    private static boolean isLivestock(class_1429 animal) {
        if (!animal.method_5805() || animal.method_31481()) {
            return false;
        }
        return animal instanceof class_10730
                || animal instanceof class_1452
                || animal instanceof class_1472
                || animal instanceof class_1428
                || animal instanceof class_1498;
    }

    /** Scans one quadrant of the village radius at a stride of two for tagged pen blocks near
     *  the surface, clusters them into pens and publishes them to the village. The first slice
     *  starts a fresh list; the scan time is stamped only when the last slice lands. */
    private static void scanPenSlice(class_3218 world, Village village, RoleState state,
                                     long time, Config cfg) {
        // The slice bits pick the quadrant signs for x and z: slice 0 gives (-,-), 1 gives (+,-),
        // 2 gives (-,+) and 3 gives (+,+).
        int slice = state.penScanSlice % PEN_SLICES;
        state.penScanSlice++;
        int radius = (int) cfg.breederRadius;
        class_2338 center = village.center();
        int xSign = (slice & 1) == 0 ? -1 : 1;
        int zSign = (slice & 2) == 0 ? -1 : 1;
        java.util.List<class_2338> fences = new java.util.ArrayList<>();
        class_2338.class_2339 cursor = new class_2338.class_2339();
        // Both offsets start at 0, so the center row and column are scanned by every quadrant. At
        // a stride of 2 with a radius of 32, this is 17 × 17 = 289 columns per slice.
        for (int dx = 0; dx <= radius; dx += 2) {
            for (int dz = 0; dz <= radius; dz += 2) {
                int x = center.method_10263() + xSign * dx;
                int z = center.method_10260() + zSign * dz;
                // >> 4 floors, so x = -1 maps to chunk -1, not 0.
                if (!world.method_8393(x >> 4, z >> 4)) {
                    continue;
                }
                int surface = world.method_8624(
                        net.minecraft.class_2902.class_2903.field_13203, x, z);
                // Checks three blocks, from two below the surface up to the surface. Each column
                // adds at most one position, the lowest match.
                for (int y = surface - 2; y <= surface; y++) {
                    cursor.method_10103(x, y, z);
                    net.minecraft.class_2680 blockState = world.method_8320(cursor);
                    if (blockState.method_26164(net.minecraft.class_3481.field_16584)
                            || blockState.method_26164(net.minecraft.class_3481.field_25147)) {
                        fences.add(cursor.method_10062());
                        break;
                    }
                }
            }
        }
        boolean lastSlice = slice == PEN_SLICES - 1;
        // Slice 0 discards the previous pens. Later slices extend the list built so far.
        java.util.List<class_3341> pens = slice == 0
                ? new java.util.ArrayList<>()
                : new java.util.ArrayList<>(village.pens());
        for (class_3341 box : cluster(fences)) {
            if (!overlapsExisting(pens, box)) {
                pens.add(box);
            } else {
                mergeOverlapping(pens, box);
            }
        }
        // Only the last slice stamps the real time; earlier slices pass the fixed value instead.
        village.setPens(pens, lastSlice ? time : -2305843009213693952L);
    }

    /** Widens the first listed pen that intersects the box so it covers both. */
    private static void mergeOverlapping(java.util.List<class_3341> pens, class_3341 box) {
        for (int i = 0; i < pens.size(); i++) {
            class_3341 e = pens.get(i);
            if (e.method_14657(box)) {
                pens.set(i, new class_3341(
                        Math.min(e.method_35415(), box.method_35415()), Math.min(e.method_35416(), box.method_35416()),
                        Math.min(e.method_35417(), box.method_35417()), Math.max(e.method_35418(), box.method_35418()),
                        Math.max(e.method_35419(), box.method_35419()), Math.max(e.method_35420(), box.method_35420())));
                return;
            }
        }
    }

    /** Quadrant walks overlap at their seams; a cluster that intersects a pen already in the
     *  list is merged into that pen instead of added again. */
    private static boolean overlapsExisting(java.util.List<class_3341> pens, class_3341 box) {
        for (class_3341 existing : pens) {
            if (existing.method_14657(box)) {
                return true;
            }
        }
        return false;
    }

    /** Groups fence positions into clusters by horizontal proximity and turns each cluster of
     *  at least four into a bounding box padded two blocks below and three above. */
    private static java.util.List<class_3341> cluster(java.util.List<class_2338> fences) {
        java.util.List<java.util.List<class_2338>> groups = new java.util.ArrayList<>();
        // The grouping is greedy. A position joins the first group that has any member within 12
        // blocks horizontally (144 squared). Groups are never merged later, so the result depends
        // on the order of the fence list.
        outer:
        for (class_2338 pos : fences) {
            for (java.util.List<class_2338> group : groups) {
                for (class_2338 member : group) {
                    if (RoleUtil.horizontalDistanceSq(member, pos) <= PEN_CLUSTER_RADIUS * PEN_CLUSTER_RADIUS) {
                        group.add(pos);
                        continue outer;
                    }
                }
            }
            java.util.List<class_2338> group = new java.util.ArrayList<>();
            group.add(pos);
            groups.add(group);
        }
        java.util.List<class_3341> boxes = new java.util.ArrayList<>();
        for (java.util.List<class_2338> group : groups) {
            if (group.size() < 4) {
                continue; // too small to be an enclosure
            }
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (class_2338 pos : group) {
                minX = Math.min(minX, pos.method_10263());
                minY = Math.min(minY, pos.method_10264());
                minZ = Math.min(minZ, pos.method_10260());
                maxX = Math.max(maxX, pos.method_10263());
                maxY = Math.max(maxY, pos.method_10264());
                maxZ = Math.max(maxZ, pos.method_10260());
            }
            // Example: fences at y 64 to 65 give a box spanning y 62 to 68.
            boxes.add(new class_3341(minX, minY - 2, minZ, maxX, maxY + 3, maxZ));
        }
        return boxes;
    }

    /**
     * Takes the box's middle as a block position.
     */
    private static class_2338 center(class_3341 box) {
        class_2382 mid = box.method_22874();
        return new class_2338(mid.method_10263(), mid.method_10264(), mid.method_10260());
    }
}
