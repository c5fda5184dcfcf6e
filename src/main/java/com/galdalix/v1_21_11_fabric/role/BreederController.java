package com.galdalix.v1_21_11_fabric.role;

import com.galdalix.v1_21_11_fabric.Config;
import com.galdalix.v1_21_11_fabric.ModContent;
import com.galdalix.v1_21_11_fabric.village.DayPhase;
import com.galdalix.v1_21_11_fabric.village.Priority;
import com.galdalix.v1_21_11_fabric.village.Village;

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
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3341;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;

/**
 * Village animal husbandry with pens.
 *
 * <p>Pens are discovered from fence and wall blocks around the village centre, clustered
 * by proximity. Stray livestock is herded back into the nearest pen; species whose
 * headcount is below the configured maximum are paired and bred with feed taken from
 * village stock at the trough.
 */
public final class BreederController {

    /**
     * Fences within 12 blocks horizontally (squared distance 144) join the same cluster.
     */
    private static final int PEN_CLUSTER_RADIUS = 12;
    /**
     * Bit 0 of the slice index picks the x sign and bit 1 picks the z sign.
     */
    private static final int PEN_SLICES = 4;   // one quadrant of the radius per pass

    private BreederController() {
    }

    public static void tick(class_1646 villager, class_3218 world, RoleState state, long time) {
        Config cfg = Config.get();
        Village village = RoleUtil.village(villager, world, state, time);
        if (village == null || villager.method_6113()) {
            return;
        }
        DayPhase phase = DayPhase.of(world);
        // During an attack the breeder only heads to the centre; no scanning, herding or breeding
        // happens that tick.
        if (village.priority() == Priority.UNDER_ATTACK) {
            RoleUtil.walkTo(villager, village.center(), 0.65F, 3);
            return;
        }
        // Quadrant scan: one slice of the pen-discovery radius per pass, so no single
        // tick enumerates the whole village.
        if (village.pensStale(time, cfg.breederPenScanInterval)) {
            scanPenSlice(world, village, state, time, cfg);
        }
        List<class_1429> herd = herd(world, village, cfg);
        // With no livestock the breeder returns here, before the night-time rest logic below.
        if (herd.isEmpty()) {
            return;
        }
        if (phase.isDark()) {
            // Bedtime: stay near the nearest known pen, or the village centre.
            class_3341 pen = village.nearestPen(villager.method_24515());
            class_2338 rest = pen != null ? center(pen) : village.center();
            if (villager.method_24515().method_10262(rest) > 100) {
                RoleUtil.walkTo(villager, rest, 0.55F, 3);
            }
            return;
        }

        // The deadline is set before trying, so a chase or a failed attempt both wait a full herd
        // interval. A chase also skips breeding on that tick.
        if (time >= state.nextHerdTick) {
            state.nextHerdTick = time + cfg.breederHerdInterval;
            if (herdStrays(villager, village, herd, cfg)) {
                return;
            }
        }
        // Breeding waits a full interval even when no pair is found or the breeder only walks.
        if (time >= state.nextBreedTick) {
            state.nextBreedTick = time + cfg.breederBreedInterval;
            tendHerd(villager, world, state, village, herd, cfg);
        }
    }

    /** Send the nearest out-of-pen animal walking toward the nearest pen. Returns true
     *  if a stray was chased this pass. */
    private static boolean herdStrays(class_1646 villager, Village village,
                                      List<class_1429> herd, Config cfg) {
        // With no pens there is no target to herd toward.
        if (village.pens().isEmpty()) {
            return false;
        }
        class_1429 stray = null;
        double bestDist = Double.MAX_VALUE;
        for (class_1429 animal : herd) {
            // Animals already inside a pen are skipped. The stray chosen is the remaining animal
            // with the lowest method_5858 to the villager.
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
        class_3341 target = village.nearestPen(stray.method_24515());
        if (target != null) {
            class_2338 pen = center(target);
            // Adding 0.5 to x and z aims the stray at the middle of the centre block.
            stray.method_5942().method_6337(pen.method_10263() + 0.5,
                    pen.method_10264(), pen.method_10260() + 0.5, 1.0);
            // Face the stray and walk alongside it rather than at the pen centre.
            RoleUtil.lookAt(villager, stray.method_24515());
            RoleUtil.walkTo(villager, stray.method_24515(), 0.6F, 2);
            return true;
        }
        return false;
    }

    private static void tendHerd(class_1646 villager, class_3218 world, RoleState state,
                                 Village village, List<class_1429> herd, Config cfg) {
        // Animals are grouped by runtime class, so each concrete class counts as its own species.
        Map<Class<?>, List<class_1429>> bySpecies = new HashMap<>();
        for (class_1429 animal : herd) {
            bySpecies.computeIfAbsent(animal.getClass(), k -> new ArrayList<>()).add(animal);
        }
        for (List<class_1429> species : bySpecies.values()) {
            // A species at or above the cap is skipped; a cap of 0 or less disables breeding
            // entirely.
            if (species.size() >= cfg.breederMaxPerSpecies) {
                continue;
            }
            class_1429 first = null;
            class_1429 second = null;
            for (class_1429 animal : species) {
                // Pairs the first eligible animal with the next eligible one of the same
                // species.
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
            // Restock before breeding; without feed the animals stay unbred.
            if (state.feed <= 0 && !resupply(villager, world, state, village, cfg)) {
                return;
            }
            // If the breeder is too far away it walks toward the animal without spending feed and
            // tries again at the next breed tick.
            if (villager.method_5858(first) > 64.0) {
                RoleUtil.walkTo(villager, first.method_24515(), 0.6F, 2);
                return;
            }
            // One unit of feed is spent per pair, and at most one pair is bred per pass.
            state.feed--;
            first.method_6476(600);
            second.method_6476(600);
            world.method_65096(class_2398.field_11201, first.method_23317(), first.method_23318() + 0.8,
                    first.method_23321(), 4, 0.3, 0.3, 0.3, 0.0);
            world.method_8396((class_1297) null, villager.method_24515(), class_3417.field_20673,
                    class_3419.field_15254, 0.7F, 1.0F);
            return;
        }
    }

    /** Take a trip's worth of feed from village stock at the trough. Returns true once
     *  the breeder carries feed. */
    private static boolean resupply(class_1646 villager, class_3218 world, RoleState state,
                                    Village village, Config cfg) {
        class_2338 trough = RoleUtil.jobSite(villager, ModContent.FEED_TROUGH);
        if (trough == null) {
            return false;
        }
        // When out of range, the breeder starts walking and reports failure; stock is taken on a
        // later pass.
        if (villager.method_24515().method_10262(trough) > 9.0) {
            RoleUtil.walkToBlock(villager, trough, 0.6F);
            return false;
        }
        // If stock is short, feed keeps its current value and nothing is taken.
        if (!village.takeStock(cfg.breederFeedPerTrip)) {
            return false;
        }
        // Feed is set to a full trip's amount, not added to what is already carried.
        state.feed = cfg.breederFeedPerTrip;
        world.method_8396((class_1297) null, villager.method_24515(), class_3417.field_15197, class_3419.field_15254, 0.6F, 0.9F);
        return true;
    }

    /** The village's livestock: every animal inside the search box accepted by
     *  {@link #isLivestock}. */
    private static List<class_1429> herd(class_3218 world, Village village, Config cfg) {
        double radius = cfg.breederRadius;
        // The vertical extent is capped at 12. For example, radius 32 expands the box by 32, 12
        // and 32.
        class_238 box = new class_238(village.center()).method_1009(radius, Math.min(radius, 12.0), radius);
        return world.method_8390(class_1429.class, box, BreederController::isLivestock);
    }

    /**
     * Managed livestock: the living farm animals the breeder herds and breeds. Any other
     * animal is left alone.
     */
    private static boolean isLivestock(class_1429 animal) {
        // Only the five classes below count as livestock; any other class_1429 is left alone.
        if (!animal.method_5805() || animal.method_31481()) {
            return false;
        }
        return animal instanceof class_10730
                || animal instanceof class_1452
                || animal instanceof class_1472
                || animal instanceof class_1428
                || animal instanceof class_1498;
    }

    /** Scan one quadrant slice of the radius for fence and wall blocks near the surface,
     *  cluster them into pens and merge them into the village's pen list. */
    private static void scanPenSlice(class_3218 world, Village village, RoleState state,
                                     long time, Config cfg) {
        // The modulo keeps the slice in 0..3 as the per-villager counter keeps growing.
        int slice = state.penScanSlice % PEN_SLICES;
        state.penScanSlice++;
        int radius = (int) cfg.breederRadius;
        class_2338 center = village.center();
        // Signs per slice: 0 gives (-x,-z), 1 gives (+x,-z), 2 gives (-x,+z), 3 gives (+x,+z).
        // Offset 0 is scanned in every slice, so the axis lines are checked more than once.
        int xSign = (slice & 1) == 0 ? -1 : 1;
        int zSign = (slice & 2) == 0 ? -1 : 1;
        List<class_2338> fences = new ArrayList<>();
        class_2338.class_2339 cursor = new class_2338.class_2339();
        // Stepping by 2 samples every second column on each axis, which is a quarter of the
        // quadrant.
        for (int dx = 0; dx <= radius; dx += 2) {
            for (int dz = 0; dz <= radius; dz += 2) {
                int x = center.method_10263() + dx * xSign;
                int z = center.method_10260() + dz * zSign;
                // A column is skipped when method_8393 fails for its chunk coordinates (x >> 4, z
                // >> 4).
                if (!world.method_8393(x >> 4, z >> 4)) {
                    continue;
                }
                int surface = world.method_8624(class_2902.class_2903.field_13203, x, z);
                // Checks the three levels from surface-2 up to the surface and keeps only the
                // first match in each column.
                for (int y = surface - 2; y <= surface; y++) {
                    cursor.method_10103(x, y, z);
                    class_2680 blockState = world.method_8320(cursor);
                    if (blockState.method_26164(class_3481.field_16584)
                            || blockState.method_26164(class_3481.field_25147)) {
                        fences.add(cursor.method_10062());
                        break;
                    }
                }
            }
        }
        List<class_3341> found = clusterPens(fences);
        // Slice 0 starts a fresh result; later slices add to it, widening a pen they overlap.
        boolean lastSlice = (slice == PEN_SLICES - 1);
        // Slice 0 drops the earlier pens, so a pen that no longer exists disappears after one full
        // cycle.
        List<class_3341> merged = slice == 0 ? new ArrayList<>() : new ArrayList<>(village.pens());
        for (class_3341 pen : found) {
            if (!overlapsExisting(merged, pen)) {
                merged.add(pen);
            } else {
                mergeOverlapping(merged, pen);
            }
        }
        // Only the last slice records the scan time; earlier slices store a far-past sentinel.
        village.setPens(merged, lastSlice ? time : -2305843009213693952L);
    }

    /**
     * True when method_14657 holds against any pen already kept.
     */
    private static boolean overlapsExisting(List<class_3341> merged, class_3341 pen) {
        for (class_3341 existing : merged) {
            if (existing.method_14657(pen)) {
                return true;
            }
        }
        return false;
    }

    /** Widens the first kept pen that intersects the new one so it covers both. */
    private static void mergeOverlapping(List<class_3341> merged, class_3341 pen) {
        for (int i = 0; i < merged.size(); i++) {
            class_3341 e = merged.get(i);
            if (e.method_14657(pen)) {
                merged.set(i, new class_3341(
                        Math.min(e.method_35415(), pen.method_35415()), Math.min(e.method_35416(), pen.method_35416()),
                        Math.min(e.method_35417(), pen.method_35417()), Math.max(e.method_35418(), pen.method_35418()),
                        Math.max(e.method_35419(), pen.method_35419()), Math.max(e.method_35420(), pen.method_35420())));
                return;
            }
        }
    }

    /** Cluster fence positions into pen bounding boxes by 12-block proximity. */
    private static List<class_3341> clusterPens(List<class_2338> fences) {
        // This is a single greedy pass: a position joins the first group that has any member
        // within range. Groups are never merged later, so the result depends on fence order.
        List<List<class_2338>> groups = new ArrayList<>();
        for (class_2338 pos : fences) {
            boolean placed = false;
            for (List<class_2338> group : groups) {
                for (class_2338 member : group) {
                    if (RoleUtil.horizontalDistanceSq(member, pos) <= PEN_CLUSTER_RADIUS * PEN_CLUSTER_RADIUS) {
                        group.add(pos);
                        placed = true;
                        break;
                    }
                }
                if (placed) break;
            }
            if (!placed) {
                List<class_2338> fresh = new ArrayList<>();
                fresh.add(pos);
                groups.add(fresh);
            }
        }
        List<class_3341> pens = new ArrayList<>();
        for (List<class_2338> group : groups) {
            // A group with fewer than 4 fence blocks is discarded.
            if (group.size() < 4) {
                continue;   // too few fence blocks to count as a pen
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
            // The box reaches 2 below the lowest fence and 3 above the highest. For example,
            // fences at y 64–65 give y 62–68.
            pens.add(new class_3341(minX, minY - 2, minZ, maxX, maxY + 3, maxZ));
        }
        return pens;
    }

    private static class_2338 center(class_3341 pen) {
        class_2382 c = pen.method_22874();
        return new class_2338(c.method_10263(), c.method_10264(), c.method_10260());
    }
}
