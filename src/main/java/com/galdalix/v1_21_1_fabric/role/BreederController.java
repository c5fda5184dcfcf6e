package com.galdalix.v1_21_1_fabric.role;

import com.galdalix.v1_21_1_fabric.Config;
import com.galdalix.v1_21_1_fabric.ModContent;
import com.galdalix.v1_21_1_fabric.village.DayPhase;
import com.galdalix.v1_21_1_fabric.village.Priority;
import com.galdalix.v1_21_1_fabric.village.Village;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1428;
import net.minecraft.class_1429;
import net.minecraft.class_1430;
import net.minecraft.class_1452;
import net.minecraft.class_1472;
import net.minecraft.class_1498;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2382;
import net.minecraft.class_2398;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3341;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;

/**
 * Breeder role: finds fenced pens around the village, herds strays back into them and
 * breeds pairs of livestock below the per-species cap, using feed taken from village stock.
 */
public final class BreederController {

    private BreederController() {}

    /**
     * Order per tick: village lookup, defence, pen scan, herd lookup, night guard, herding,
     * breeding. An earlier step returning skips all later ones.
     */
    public static void tick(class_1646 villager, class_3218 world, RoleState state, long now) {
        Config cfg = Config.get();
        Village village = RoleUtil.village(villager, world, state, now);
        if (village == null || villager.method_6113()) return;

        DayPhase phase = DayPhase.of(world);
        // Under attack the breeder only heads to the village center.
        if (village.priority() == Priority.UNDER_ATTACK) {
            RoleUtil.walkTo(villager, village.center(), 0.65f, 3);
            return;
        }

        // The pen scan runs before the herd check, so pens keep updating even with no animals
        // around.
        if (village.pensStale(now, cfg.breederPenScanInterval)) scanPenSlice(world, village, state, now, cfg);
        List<class_1429> herd = herd(world, village, cfg);
        if (herd.isEmpty()) return;

        // At night the breeder stays within 10 blocks (100 squared) of its nearest pen, or of the
        // village center when none exists.
        if (phase.isDark()) {
            class_3341 pen = village.nearestPen(villager.method_24515());
            class_2338 guard = pen != null ? center(pen) : village.center();
            if (villager.method_24515().method_10262(guard) > 100.0) RoleUtil.walkTo(villager, guard, 0.55f, 3);
            return;
        }

        if (now >= state.nextHerdTick) {
            // The timer advances whether or not a stray is found. When one is herded, breeding
            // waits for a later tick.
            state.nextHerdTick = now + cfg.breederHerdInterval;
            if (herdStrays(villager, village, herd, cfg)) return;
        }

        if (now >= state.nextBreedTick) {
            // The timer advances even when no pair is bred or feed runs out.
            state.nextBreedTick = now + cfg.breederBreedInterval;
            tendHerd(villager, world, state, village, herd, cfg);
        }
    }

    /** Pen-slice count: the zone is scanned a quadrant per cycle to bound the block reads. */
    private static final int PEN_SLICES = 4;

    /** Fences farther apart than this many blocks never join the same group. */
    private static final int PEN_CLUSTER_RADIUS = 12;

    /**
     * Sends the animal outside every pen that is nearest the breeder toward the center of
     * its closest pen, and walks the breeder over to it.
     */
    private static boolean herdStrays(class_1646 villager, Village village,
                                    List<class_1429> herd, Config cfg) {
        // With no pens there is nowhere to send a stray.
        if (village.pens().isEmpty()) return false;
        class_1429 stray = null;
        double bestDist = Double.MAX_VALUE;
        for (class_1429 a : herd) {
            // Animals already inside any pen are never chosen.
            if (village.penContaining(a.method_24515()) != null) continue;
            double d = a.method_5858(villager);
            if (d < bestDist) {
                bestDist = d;
                stray = a;
            }
        }
        if (stray == null) return false;
        class_3341 pen = village.nearestPen(stray.method_24515());
        if (pen == null) return false;
        class_2338 target = center(pen);
        // Aims at the middle of the center block (+0.5 on x and z).
        stray.method_5942().method_6337(target.method_10263() + 0.5, target.method_10264(),
                target.method_10260() + 0.5, 1.0);
        RoleUtil.lookAt(villager, stray.method_24515());
        RoleUtil.walkTo(villager, stray.method_24515(), 0.6f, 2);
        return true;
    }

    /** Breeds the first compatible adult pair of a species that is below the cap. */
    private static void tendHerd(class_1646 villager, class_3218 world, RoleState state,
                                 Village village, List<class_1429> herd, Config cfg) {
        // Group by class so a pair is always the same species.
        Map<Class<?>, List<class_1429>> bySpecies = new HashMap<>();
        for (class_1429 a : herd) {
            bySpecies.computeIfAbsent(a.getClass(), k -> new ArrayList<>()).add(a);
        }
        for (List<class_1429> species : bySpecies.values()) {
            // Species at or over the cap are skipped. With a cap of 8, eight sheep breed no more.
            if (species.size() >= cfg.breederMaxPerSpecies) continue;
            class_1429 a = null;
            class_1429 b = null;
            for (class_1429 candidate : species) {
                // Candidates with method_6109 or method_6479 true, or method_6482 false, never
                // pair.
                if (candidate.method_6109() || candidate.method_6479() || !candidate.method_6482()) continue;
                if (a == null) {
                    a = candidate;
                } else {
                    b = candidate;
                    break;
                }
            }
            if (a == null || b == null) continue;

            // Running out of feed with no resupply ends the whole call, not just this species.
            if (state.feed <= 0 && !resupply(villager, world, state, village, cfg)) return;
            // 64.0 is squared, so the breeder must be within 8 blocks. Walking there costs no
            // feed.
            if (villager.method_5858(a) > 64.0) {
                RoleUtil.walkTo(villager, a.method_24515(), 0.6f, 2);
                return;
            }
            // One feed is spent per pair, and at most one pair is bred per call.
            state.feed--;
            a.method_6476(600);
            b.method_6476(600);
            world.method_14199(class_2398.field_11201, a.method_23317(), a.method_23318() + 0.8,
                    a.method_23321(), 4, 0.3, 0.3, 0.3, 0);
            world.method_8396(null, villager.method_24515(), class_3417.field_20673,
                    class_3419.field_15254, 0.7f, 1.0f);
            return;
        }
    }

    /**
     * Refills the breeder's feed from village stock at its feed trough, walking there
     * first when it is too far away.
     */
    private static boolean resupply(class_1646 villager, class_3218 world, RoleState state,
                                    Village village, Config cfg) {
        class_2338 trough = RoleUtil.jobSite(villager, ModContent.FEED_TROUGH);
        if (trough == null) return false;
        // 9.0 is squared, so the breeder must be within 3 blocks. Returning false while walking
        // makes tendHerd stop for this tick.
        if (villager.method_24515().method_10262(trough) > 9.0) {
            RoleUtil.walkToBlock(villager, trough, 0.6f);
            return false;
        }
        // When stock is short, feed keeps its current value and nothing is taken.
        if (!village.takeStock(cfg.breederFeedPerTrip)) return false;
        // Feed is set to one trip's worth, not added to the remainder.
        state.feed = cfg.breederFeedPerTrip;
        world.method_8396(null, villager.method_24515(), class_3417.field_15197, class_3419.field_15254, 0.6f, 0.9f);
        return true;
    }

    private static List<class_1429> herd(class_3218 world, Village village, Config cfg) {
        double r = cfg.breederRadius;
        class_238 box = new class_238(village.center())
                .method_1009(r, Math.min(r, 12.0), r);
        return world.method_8390(class_1429.class, box, BreederController::isLivestock);
    }

    private static boolean isLivestock(class_1429 a) {
        // Dead or removed animals are never counted, and only the five listed types qualify.
        if (!a.method_5805() || a.method_31481()) return false;
        return a instanceof class_1430 || a instanceof class_1452
                || a instanceof class_1472 || a instanceof class_1428
                || a instanceof class_1498;
    }

    /**
     * Incremental fence-cluster pen discovery: each cycle covers a quadrant around the
     * center, clustering fence blocks within {@link #PEN_CLUSTER_RADIUS} into pen boxes;
     * only the final slice records the scan time, so the next slice runs right away.
     */
    private static void scanPenSlice(class_3218 world, Village village, RoleState state, long now, Config cfg) {
        // Quadrant bits: q=0 is (-x,-z), 1 is (+x,-z), 2 is (-x,+z), 3 is (+x,+z).
        int q = state.penScanSlice % PEN_SLICES;
        state.penScanSlice++;
        int radius = (int) cfg.breederRadius;
        class_2338 center = village.center();
        int xSign = (q & 1) == 0 ? -1 : 1;
        int zSign = (q & 2) == 0 ? -1 : 1;
        List<class_2338> fences = new ArrayList<>();
        class_2338.class_2339 cursor = new class_2338.class_2339();
        // A step of 2 samples every other column. Radius 24 gives 13 × 13 = 169 columns per slice.
        // The dx=0 and dz=0 lines are covered by two quadrants each.
        for (int dx = 0; dx <= radius; dx += 2) {
            for (int dz = 0; dz <= radius; dz += 2) {
                int x = center.method_10263() + xSign * dx;
                int z = center.method_10260() + zSign * dz;
                // Takes chunk coordinates (x >> 4). Columns that fail the check are skipped with
                // no block reads.
                if (!world.method_8393(x >> 4, z >> 4)) continue;
                int surface = world.method_8624(class_2902.class_2903.field_13203, x, z);
                // Looks only at the surface and the two blocks below it, keeping the first match
                // per column.
                for (int y = surface - 2; y <= surface; y++) {
                    cursor.method_10103(x, y, z);
                    class_2680 st = world.method_8320(cursor);
                    if (st.method_26164(class_3481.field_16584) || st.method_26164(class_3481.field_25147)) {
                        // The cursor is reused on every step, so a separate position is stored
                        // instead of the cursor itself.
                        fences.add(cursor.method_10062());
                        break;
                    }
                }
            }
        }
        boolean lastSlice = q == PEN_SLICES - 1;
        // The first slice starts over; later slices add to the pens found so far.
        List<class_3341> pens = (q == 0) ? new ArrayList<>() : new ArrayList<>(village.pens());
        for (class_3341 box : cluster(fences)) {
            // A new box touching any earlier box, including ones from previous slices, is merged into it.
            if (!overlapsExisting(pens, box)) pens.add(box);
            else mergeOverlapping(pens, box);
        }
        // Non-final slices store a time far in the past, so the pens stay stale.
        village.setPens(pens, lastSlice ? now : Long.MIN_VALUE / 4);
    }

    /** Widens the first recorded pen that intersects the box so it covers both. */
    private static void mergeOverlapping(List<class_3341> pens, class_3341 box) {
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

    /** True when the box intersects a pen already recorded. */
    private static boolean overlapsExisting(List<class_3341> pens, class_3341 box) {
        for (class_3341 existing : pens) {
            if (existing.method_14657(box)) return true;
        }
        return false;
    }

    /**
     * Greedy clustering: each fence joins the first group holding a fence within
     * {@link #PEN_CLUSTER_RADIUS} blocks horizontally; groups of at least four fences
     * become pen boxes.
     */
    private static List<class_3341> cluster(List<class_2338> fences) {
        List<List<class_2338>> groups = new ArrayList<>();
        for (class_2338 pos : fences) {
            List<class_2338> joined = null;
            for (List<class_2338> group : groups) {
                for (class_2338 member : group) {
                    // Compared squared: 144 for a 12-block radius. Groups never merge, so a fence
                    // near two groups joins only the first, and results depend on scan order.
                    if (RoleUtil.horizontalDistanceSq(member, pos) <= (double) PEN_CLUSTER_RADIUS * PEN_CLUSTER_RADIUS) {
                        joined = group;
                        break;
                    }
                }
                if (joined != null) break;
            }
            if (joined == null) groups.add(joined = new ArrayList<>());
            joined.add(pos);
        }
        List<class_3341> boxes = new ArrayList<>();
        for (List<class_2338> group : groups) {
            if (group.size() < 4) continue; // a lone post is not a pen
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            for (class_2338 pos : group) {
                minX = Math.min(minX, pos.method_10263()); minY = Math.min(minY, pos.method_10264());
                minZ = Math.min(minZ, pos.method_10260()); maxX = Math.max(maxX, pos.method_10263());
                maxY = Math.max(maxY, pos.method_10264()); maxZ = Math.max(maxZ, pos.method_10260());
            }
            // Fence extent horizontally, padded two below and three above.
            boxes.add(new class_3341(minX, minY - 2, minZ, maxX, maxY + 3, maxZ));
        }
        return boxes;
    }

    private static class_2338 center(class_3341 box) {
        // The box center is taken as an integer position.
        class_2382 c = box.method_22874();
        return new class_2338(c.method_10263(), c.method_10264(), c.method_10260());
    }
}
