package com.galdalix.role;

import com.galdalix.Config;
import com.galdalix.ModContent;
import com.galdalix.village.DayPhase;
import com.galdalix.village.Priority;
import com.galdalix.village.Village;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_10730;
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
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3341;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;

/**
 * Raises a herd around the village: guides strays into the nearest fenced pen and, using
 * feed taken from the village stock at a feed trough, breeds a pair of adult, ready animals
 * of the same species.
 */
public final class BreederController {
    private static final int PEN_CLUSTER_RADIUS = 12; // horizontal, so independent pens stay separate
    private static final int PEN_SLICES = 4;          // full pen refresh takes this many rounds

    private BreederController() {
    }

    /**
     * Runs every call, but checks are ordered so that a missing village, the method_6113 guard and
     * an attack all stop the breeder before any pen scan or herd work.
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

        // Pens: amortised re-scan, one quadrant per call.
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
            // Squared distance: the breeder only heads back once it is more than 10 blocks from
            // the guard point (10 * 10 = 100).
            if (villager.method_24515().method_10262(guard) > 100.0) {
                RoleUtil.walkTo(villager, guard, 0.55F, 3);
            }
            return;
        }
        if (time >= state.nextHerdTick) {
            // The next tick is stamped before acting, so a round that finds nothing still waits a
            // full interval.
            state.nextHerdTick = time + cfg.breederHerdInterval;
            // A round spent herding takes the turn, so no breeding happens in the same call.
            if (herdStrays(villager, village, herd, cfg)) {
                return;
            }
        }
        if (time >= state.nextBreedTick) {
            state.nextBreedTick = time + cfg.breederBreedInterval;
            tendHerd(villager, world, state, village, herd, cfg);
        }
    }

    /** Herds the nearest stray animal into the nearest known pen. */
    private static boolean herdStrays(class_1646 villager, Village village, List<class_1429> herd, Config cfg) {
        if (village.pens().isEmpty()) {
            return false;
        }
        class_1429 stray = null;
        double bestDist = Double.MAX_VALUE;
        for (class_1429 animal : herd) {
            if (village.penContaining(animal.method_24515()) != null) {
                continue; // already inside a pen
            }
            // Strays are ranked by distance to the villager, but each one is sent to the pen
            // nearest to itself.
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
        stray.method_5942().method_6337(
                target.method_10263() + 0.5, target.method_10264(), target.method_10260() + 0.5, 1.0);
        RoleUtil.lookAt(villager, stray.method_24515());
        RoleUtil.walkTo(villager, stray.method_24515(), 0.6F, 2);
        return true;
    }

    private static void tendHerd(class_1646 villager, class_3218 world, RoleState state, Village village,
            List<class_1429> herd, Config cfg) {
        // Group by species so a "pair" always means two animals of the same kind.
        Map<Class<?>, List<class_1429>> bySpecies = new HashMap<>();
        for (class_1429 animal : herd) {
            // Keyed on the runtime class, so two subclasses of one species count as different
            // kinds.
            bySpecies.computeIfAbsent(animal.getClass(), k -> new ArrayList<>()).add(animal);
        }
        for (List<class_1429> species : bySpecies.values()) {
            // Species already at or above the cap are skipped, so the herd stops growing per kind.
            if (species.size() >= cfg.breederMaxPerSpecies) {
                continue;
            }
            class_1429 a = null;
            class_1429 b = null;
            for (class_1429 animal : species) {
                if (animal.method_6109() || animal.method_6479() || !animal.method_6482()) {
                    continue;
                }
                // The first eligible animal stays as a; b is the first later eligible animal of
                // the same species.
                if (a == null) {
                    a = animal;
                } else {
                    b = animal;
                    break;
                }
            }
            if (a == null || b == null) {
                continue; // no breedable pair of this species; try the next one
            }
            // Feed is fetched before walking to the pair, and the round ends while no feed is on
            // hand.
            if (state.feed <= 0 && !resupply(villager, world, state, village, cfg)) {
                return; // fetching feed — no one else is worth breeding this round
            }
            // Squared distance: the breeder must be within 8 blocks of a (8 * 8 = 64) to feed.
            if (villager.method_5858(a) > 64.0) {
                RoleUtil.walkTo(villager, a.method_24515(), 0.6F, 2);
                return;
            }
            // One unit of feed covers the whole pair, and at most one pair is bred per round.
            state.feed--;
            a.method_6476(600);
            b.method_6476(600);
            world.method_65096(class_2398.field_11201,
                    a.method_23317(), a.method_23318() + 0.8, a.method_23321(), 4, 0.3, 0.3, 0.3, 0.0); // hearts
            world.method_8396(null, villager.method_24515(),
                    class_3417.field_20673, class_3419.field_15254, 0.7F, 1.0F);
            return;
        }
    }

    private static boolean resupply(class_1646 villager, class_3218 world, RoleState state, Village village, Config cfg) {
        class_2338 trough = RoleUtil.jobSite(villager, ModContent.FEED_TROUGH);
        if (trough == null) {
            return false;
        }
        // Within 3 blocks of the trough (3 * 3 = 9) the stock is taken, otherwise the villager
        // walks there.
        if (villager.method_24515().method_10262(trough) > 9.0) {
            RoleUtil.walkToBlock(villager, trough, 0.6F);
            return false;
        }
        // If the village cannot supply a full trip, nothing is taken and feed stays at zero.
        if (!village.takeStock(cfg.breederFeedPerTrip)) {
            return false;
        }
        state.feed = cfg.breederFeedPerTrip;
        world.method_8396(null, villager.method_24515(),
                class_3417.field_15197, class_3419.field_15254, 0.6F, 0.9F);
        return true;
    }

    // ---- Herd & pens ----

    private static List<class_1429> herd(class_3218 world, Village village, Config cfg) {
        double r = cfg.breederRadius;
        // Vertical half-height is capped at 12, so a large radius does not reach far above or
        // below the village.
        class_238 box = new class_238(village.center()).method_1009(r, Math.min(r, 12.0), r);
        return world.method_8390(class_1429.class, box, BreederController::isLivestock);
    }

    /** Livestock the breeder tends: living animals of a fixed set of farm species. */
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

    /** Scans one horizontal quadrant of the village for fences and rebuilds the pen list. */
    private static void scanPenSlice(class_3218 world, Village village, RoleState state, long time, Config cfg) {
        int slice = state.penScanSlice % PEN_SLICES;
        state.penScanSlice++;
        int radius = (int) cfg.breederRadius;
        class_2338 center = village.center();
        // Slice bits pick the quadrant: 0 is -x/-z, 1 is +x/-z, 2 is -x/+z, 3 is +x/+z.
        int xSign = (slice & 1) == 0 ? -1 : 1;
        int zSign = (slice & 2) == 0 ? -1 : 1;
        List<class_2338> fences = new ArrayList<>();
        class_2338.class_2339 cursor = new class_2338.class_2339();
        // Every second column is sampled; with radius 24 that is 13 * 13 = 169 columns per
        // quadrant. The dx = 0 and dz = 0 lines fall in several quadrants.
        for (int dx = 0; dx <= radius; dx += 2) {
            for (int dz = 0; dz <= radius; dz += 2) {
                int x = center.method_10263() + xSign * dx;
                int z = center.method_10260() + zSign * dz;
                // Columns in chunks that fail this check are skipped rather than read.
                if (!world.method_8393(x >> 4, z >> 4)) {
                    continue;
                }
                int surface = world.method_8624(class_2902.class_2903.field_13203, x, z);
                // Only the three blocks from surface - 2 up to the surface are checked per column.
                for (int y = surface - 2; y <= surface; y++) {
                    cursor.method_10103(x, y, z);
                    class_2680 st = world.method_8320(cursor);
                    if (st.method_26164(class_3481.field_16584)
                            || st.method_26164(class_3481.field_25147)) {
                        fences.add(cursor.method_10062());
                        break; // one fence per column is enough for clustering
                    }
                }
            }
        }

        // Only the last slice of a pass stamps the refresh time; the other slices leave the
        // pens marked stale so the pass continues on the next call.
        boolean lastSlice = (slice == PEN_SLICES - 1);
        // The first slice starts a fresh list; later slices add to the pens found so far.
        List<class_3341> pens = (slice == 0) ? new ArrayList<>() : new ArrayList<>(village.pens());
        for (class_3341 box : cluster(fences)) {
            // Boxes found again by a later slice, such as the shared axis columns, overlap an
            // existing pen and are merged into it.
            if (!overlapsExisting(pens, box)) {
                pens.add(box);
            } else {
                mergeOverlapping(pens, box);
            }
        }
        // Non-final slices pass this stamp instead of time so the pass stays stale and continues.
        village.setPens(pens, lastSlice ? time : -2305843009213693952L);
    }

    /** Widens the first listed pen that intersects the box so it covers both. */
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

    private static boolean overlapsExisting(List<class_3341> pens, class_3341 box) {
        for (class_3341 existing : pens) {
            if (existing.method_14657(box)) {
                return true;
            }
        }
        return false;
    }

    /** Groups nearby fence columns; a group counts as a pen once it has enough posts. */
    private static List<class_3341> cluster(List<class_2338> fences) {
        List<List<class_2338>> groups = new ArrayList<>();
        for (class_2338 pos : fences) {
            boolean placed = false;
            for (List<class_2338> group : groups) {
                for (class_2338 member : group) {
                    // Greedy single pass: a post joins the first group holding any member within
                    // 12 blocks horizontally (144 squared). Groups are never merged afterwards, so
                    // the result depends on scan order.
                    if (RoleUtil.horizontalDistanceSq(member, pos) <= (double) (PEN_CLUSTER_RADIUS * PEN_CLUSTER_RADIUS)) {
                        group.add(pos);
                        placed = true;
                        break;
                    }
                }
                if (placed) {
                    break;
                }
            }
            if (!placed) {
                List<class_2338> group = new ArrayList<>();
                group.add(pos);
                groups.add(group);
            }
        }
        List<class_3341> boxes = new ArrayList<>();
        for (List<class_2338> group : groups) {
            // Fewer than 4 posts is not treated as a pen.
            if (group.size() < 4) {
                continue;
            }
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            for (class_2338 pos : group) {
                minX = Math.min(minX, pos.method_10263());
                minY = Math.min(minY, pos.method_10264());
                minZ = Math.min(minZ, pos.method_10260());
                maxX = Math.max(maxX, pos.method_10263());
                maxY = Math.max(maxY, pos.method_10264());
                maxZ = Math.max(maxZ, pos.method_10260());
            }
            // Inflate so enclosed animals inside the ring still count as inside the box.
            boxes.add(new class_3341(minX, minY - 2, minZ, maxX, maxY + 3, maxZ));
        }
        return boxes;
    }

    private static class_2338 center(class_3341 box) {
        class_2382 c = box.method_22874();
        return new class_2338(c.method_10263(), c.method_10264(), c.method_10260());
    }
}
