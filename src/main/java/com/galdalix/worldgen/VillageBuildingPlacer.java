package com.galdalix.worldgen;

import com.galdalix.Config;
import com.galdalix.GaldaLix;
import com.galdalix.build.VillageCarver;
import com.galdalix.role.RoleStatus;
import com.galdalix.role.VillageRole;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Optional;

import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2259;
import net.minecraft.class_2338;
import net.minecraft.class_2415;
import net.minecraft.class_2470;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3341;
import net.minecraft.class_3481;
import net.minecraft.class_3492;
import net.minecraft.class_3499;
import net.minecraft.class_3730;
import net.minecraft.class_3751;
import net.minecraft.class_4153;
import net.minecraft.class_4158;
import net.minecraft.class_5321;
import net.minecraft.class_5819;
import net.minecraft.class_7923;

/**
 * Guarantees that every generated village contains the buildings it needs for the
 * jobs it spawns with. Placed on nearby flat ground rather than whatever the pools
 * happen to roll.
 *
 * <p>Works in three steps:</p>
 * <ol>
 *   <li>The village centre is queued.</li>
 *   <li>Later, on a tick with the centre's chunk loaded, we look for a spot for each
 *       missing building.</li>
 *   <li>The spot is levelled and the building is pasted onto it.</li>
 * </ol>
 */
public final class VillageBuildingPlacer {

    /**
     * Each kind pairs a template base name with the role whose workstation marks the building as
     * present. The declaration order is the order tick() tries them.
     */
    private enum Kind {
        POLICE_STATION("police_station", VillageRole.POLICE),
        HOSPITAL("hospital", VillageRole.DOCTOR),
        SHOP("shop", VillageRole.SHOPKEEPER),
        TOWN_HALL("town_hall", VillageRole.MAYOR);

        private final String template;
        private final VillageRole tenant;

        Kind(String template, VillageRole tenant) {
            this.template = template;
            this.tenant = tenant;
        }
    }

    /** A village still waiting for its buildings to be placed. */
    private record Pending(class_3218 level, class_2338 center, String villageType, int attempts) {}

    /**
     * This counts requeues, including those spent waiting for an unloaded chunk, not ticks. Each
     * tick handles only one entry, so with N villages queued a village is revisited every N ticks.
     */
    private static final int MAX_ATTEMPTS = 40 * 60;
    /**
     * Villages past this cap are dropped silently in enqueue. requeue only puts back the entry
     * just polled, so the queue never grows past it.
     */
    private static final int MAX_QUEUE = 256;

    private static final int FOOTPRINT = 11;
    /** Spots whose ground varies by more than this across the footprint are skipped
     *  outright (cliffs, hills). Anything gentler is levelled. */
    private static final int MAX_SLOPE = 6;

    /**
     * One FIFO queue serves every level, so each entry carries its own level. Entries are polled
     * from the head and requeued at the tail.
     */
    private static final Deque<Pending> QUEUE = new ArrayDeque<>();

    private VillageBuildingPlacer() {}

    public static void enqueue(class_3218 level, class_2338 center, String villageType) {
        if (!Config.get().guaranteedVillageBuildings || QUEUE.size() >= MAX_QUEUE) return;
        QUEUE.add(new Pending(level, center.method_10062(), villageType, 0));
    }

    /**
     * Handles at most one village per call.
     */
    public static void tick() {
        if (QUEUE.isEmpty()) return;
        Pending pending = QUEUE.poll();
        if (pending == null) return;
        class_3218 level = pending.level();
        class_2338 center = pending.center();

        // Wait for the centre's chunk to be loaded rather than loading it here.
        if (!level.method_8393(center.method_10263() >> 4, center.method_10260() >> 4)) {
            requeue(pending);
            return;
        }

        boolean done = true;
        // The non-short-circuit &= runs ensure for every kind even after one fails. Kinds already
        // present return early through the workstation check, so repeat passes do not place them
        // twice.
        for (Kind kind : Kind.values()) done &= ensure(level, center, pending.villageType(), kind);
        if (!done) requeue(pending);
    }

    private static void requeue(Pending pending) {
        // The village is dropped after logging once its attempt count reaches MAX_ATTEMPTS.
        if (pending.attempts() + 1 >= MAX_ATTEMPTS) {
            GaldaLix.LOGGER.warn("[GaldaLix] gave up placing village buildings near {}: no flat ground", pending.center().method_23854());
        } else {
            QUEUE.add(new Pending(pending.level(), pending.center(), pending.villageType(), pending.attempts() + 1));
        }
    }

    /** @return true once the building is present, so it should be dropped from the queue */
    private static boolean ensure(class_3218 level, class_2338 center, String villageType, Kind kind) {
        Config cfg = Config.get();
        // The tenant's workstation block is both the presence marker and the block re-placed after
        // pasting.
        class_2248 marker = RoleStatus.workstation(kind.tenant);

        // A matching workstation POI within the village radius counts as the building.
        if (hasWorkstation(level, center, marker, cfg)) return true;

        class_2960 id = templateId(villageType, kind);
        Optional<class_3499> template = level.method_14183().method_15094(id);
        if (template.isEmpty()) {
            GaldaLix.LOGGER.error("[GaldaLix] structure {} is missing from the mod jar", id);
            // Returning true drops this kind for good, so a template that can never load does not
            // keep the village queued.
            return true;
        }

        // A fresh rotation is drawn on every attempt. findSite measures boxes with these same
        // settings, so the site matches what is pasted.
        class_2470 rotation = class_2470.values()[level.method_8409().method_43048(4)];
        class_3492 settings = new class_3492()
            .method_15123(rotation).method_15125(class_2415.field_11302).method_15133(false);

        class_2338 origin = findSite(level, center, cfg, template.get(), settings);
        if (origin == null) return false; // try again on a later tick
        // findSite has already levelled the ground by this point. A failed paste leaves the pad in
        // place, and the next attempt may pick another spot.
        if (!template.get().method_15172(level, origin, origin, settings, level.method_8409(), 2)) return false;

        class_3341 box = template.get().method_16187(settings, origin);
        // This runs before convertJigsaws so the re-placed workstation exists before villagers are
        // spawned.
        class_2338 station = registerWorkstation(level, box, marker);
        // Swap the leftover jigsaw blocks for their final states and move the tenant in.
        convertJigsaws(level, box, kind.tenant, station);
        GaldaLix.LOGGER.info("[GaldaLix] placed {} at {} (village {})",
            id.method_12832(), origin.method_23854(), center.method_23854());
        return true;
    }

    /**
     * This is a substring match, so any type containing "taiga" or "snowy" gets the spruce
     * template. For example, POLICE with "snowy" gives "police_station_spruce", matching the names
     * VillageBuildings injects.
     */
    private static class_2960 templateId(String villageType, Kind kind) {
        // The taiga and snowy villages use the spruce variants.
        boolean spruce = villageType.contains("taiga") || villageType.contains("snowy");
        return GaldaLix.id(kind.template + (spruce ? "_spruce" : ""));
    }

    private static boolean hasWorkstation(class_3218 level, class_2338 center, class_2248 block, Config cfg) {
        class_5321<class_4158> poi = VillageCarver.poiKeyFor(block);
        // With no POI for the block, the building always counts as missing and is placed.
        if (poi == null) return false;
        // The search radius is villageRadius truncated to an int.
        return level.method_19494()
            .method_20006(entry -> entry.method_40225(poi), center, (int) cfg.villageRadius,
                class_4153.class_4155.field_18489)
            .isPresent();
    }

    /**
     * Samples ten spots around the centre, scores them by path distance, distance
     * to the centre and earthworks, and levels the best one.
     *
     * @return the chosen origin, or {@code null} if no spot scored high enough
     */
    private static class_2338 findSite(class_3218 level, class_2338 center, Config cfg, class_3499 template, class_3492 settings) {
        class_5819 rng = level.method_8409();
        int minRadius = 10;
        // Candidates fall in a ring at least 8 blocks wide. A villageBuildingRadius of 12 gives
        // 10..18, and 40 gives 10..40.
        int maxRadius = Math.max(minRadius + 8, (int) cfg.villageBuildingRadius);

        class_2338 best = null;
        class_3341 bestBox = null;
        int bestScore = Integer.MIN_VALUE;

        // Ten random samples per attempt. A later attempt draws new ones.
        for (int i = 0; i < 10; i++) {
            double angle = rng.method_43058() * Math.PI * 2;
            double radius = minRadius + rng.method_43058() * (maxRadius - minRadius);
            int x = center.method_10263() + (int) Math.round(Math.cos(angle) * radius);
            int z = center.method_10260() + (int) Math.round(Math.sin(angle) * radius);

            // Probe at the surface height of the origin column, then move the
            // building to the floor the footprint actually supports.
            int surface = level.method_8624(class_2902.class_2903.field_13203, x, z);
            // The probe box only measures the footprint. The real box is rebuilt at the floor
            // evaluate returns.
            class_3341 probe = template.method_16187(settings, new class_2338(x, surface, z));
            Integer baseY = evaluate(level, probe, center);
            if (baseY == null) continue;

            class_2338 origin = new class_2338(x, baseY, z);
            class_3341 box = template.method_16187(settings, origin);
            int score = score(level, box, center, baseY);
            // Strict > keeps the earlier sample on a tie.
            if (score > bestScore) { bestScore = score; best = origin; bestBox = box; }
        }
        // Only the single best candidate is levelled, and only if it clears
        // villageBuildingMinScore. best is non-null exactly when some sample passed evaluate.
        if (best == null || bestScore < cfg.villageBuildingMinScore) return null;
        level(level, bestBox, best.method_10264());
        return best;
    }

    /**
     * Worked example: a path 2 blocks off gives +60, a box centre about 15 blocks from the village
     * centre gives -30, and 40 blocks of earthworks give -10, for a score of 20.
     */
    private static int score(class_3218 level, class_3341 box, class_2338 center, int baseY) {
        int score = 0;
        int pathDistance = nearestPathDistance(level, box, baseY);
        if (pathDistance <= 3) score += 60;           // directly off a road
        else if (pathDistance <= 6) score += 35;      // road nearby
        else if (pathDistance <= 10) score += 12;     // almost a road
        else score -= 25;                             // off in the fields
        // The square root of the value from method_10262 is truncated and then doubled.
        score -= 2 * (int) Math.sqrt(box.method_22874().method_10262(center)); // keep close to the centre
        score -= earthworks(level, box, baseY) / 4;   // but not if it means digging
        return score;
    }

    /**
     * This sums, over every column, the gap between the surface and baseY. Since evaluate capped
     * the spread at MAX_SLOPE and baseY is the median, each column adds at most 6.
     */
    private static int earthworks(class_3218 level, class_3341 box, int baseY) {
        int moved = 0;
        for (int x = box.method_35415(); x <= box.method_35418(); x++) {
            for (int z = box.method_35417(); z <= box.method_35420(); z++) {
                moved += Math.abs(level.method_8624(class_2902.class_2903.field_13203, x, z) - baseY);
            }
        }
        return moved;
    }

    /**
     * Distance from the footprint edge to a dirt-path block near it, or 999 if none
     * is found. Sampled on a coarse grid so the cost per candidate stays low.
     */
    private static int nearestPathDistance(class_3218 level, class_3341 box, int baseY) {
        int best = Integer.MAX_VALUE;
        class_2338.class_2339 p = new class_2338.class_2339();
        // reach is half the larger box span. For a span of 9, reach is 4, so a path 8 blocks from
        // the centre scores 4.
        int reach = Math.max(box.method_35414(), box.method_14663()) / 2;
        // Every other column from -12 to 12 is checked, 169 columns in all, each at five heights
        // from baseY-3 to baseY+1.
        for (int dx = -12; dx <= 12; dx += 2) {
            for (int dz = -12; dz <= 12; dz += 2) {
                int x = box.method_22874().method_10263() + dx, z = box.method_22874().method_10260() + dz;
                // Columns in unloaded chunks are skipped, so a road there counts as absent.
                if (!level.method_8393(x >> 4, z >> 4)) continue;
                for (int dy = -2; dy <= 2; dy++) {
                    p.method_10103(x, baseY + dy - 1, z);
                    if (level.method_8320(p).method_27852(class_2246.field_10194)) {
                        best = Math.min(best, Math.max(0, Math.max(Math.abs(dx), Math.abs(dz)) - reach));
                    }
                }
            }
        }
        // 999 lands in the -25 "off in the fields" band of score().
        return best == Integer.MAX_VALUE ? 999 : best;
    }

    /**
     * Measures the ground under the footprint and checks that the volume above it
     * holds only natural blocks.
     *
     * @return the chosen floor Y, or {@code null} if the spot is hopeless
     */
    private static Integer evaluate(class_3218 level, class_3341 box, class_2338 center) {
        int count = (box.method_35418() - box.method_35415() + 1) * (box.method_35420() - box.method_35417() + 1);
        int[] floors = new int[count];
        int n = 0, lowest = Integer.MAX_VALUE, highest = Integer.MIN_VALUE;

        for (int x = box.method_35415(); x <= box.method_35418(); x++) {
            for (int z = box.method_35417(); z <= box.method_35420(); z++) {
                // Any column in an unloaded chunk rejects the spot, so the check never loads
                // chunks itself.
                if (!level.method_8393(x >> 4, z >> 4)) return null;
                int y = level.method_8624(class_2902.class_2903.field_13203, x, z);
                floors[n++] = y;
                lowest = Math.min(lowest, y);
                highest = Math.max(highest, y);
            }
        }
        // A spread of up to 6 between the lowest and highest surface is levelled. More than that
        // is rejected.
        if (highest - lowest > MAX_SLOPE) return null;

        Arrays.sort(floors);
        // This takes the middle of the sorted heights (the upper middle for an even count), so a
        // few outlying columns do not set the floor.
        int floor = floors[floors.length / 2];
        if (Math.abs(floor - center.method_10264()) > 10) return null; // don't put a tower in the next village

        class_2338.class_2339 p = new class_2338.class_2339();
        int height = box.method_35419() - box.method_35416() + 1;
        for (int x = box.method_35415(); x <= box.method_35418(); x++) {
            for (int z = box.method_35417(); z <= box.method_35420(); z++) {
                // The scan starts one below the floor, at the layer that becomes the pad top. That
                // layer is only checked for block entities and fluids, and the natural-block test
                // starts at the floor.
                for (int y = floor - 1; y < floor + height; y++) {
                    p.method_10103(x, y, z);
                    if (level.method_8321(p) != null) return null; // never destroy a chest
                    if (!level.method_8316(p).method_15769()) return null;
                    if (y >= floor && !isNatural(level.method_8320(p))) return null; // overlapping a house
                }
            }
        }
        return floor;
    }

    private static boolean isNatural(class_2680 state) {
        // Air and replaceable blocks always pass. Otherwise the state must carry one of the listed
        // tags or be one of the listed blocks.
        if (state.method_26215() || state.method_45474()) return true;
        return state.method_26164(class_3481.field_29822)
            || state.method_26164(class_3481.field_25806)
            || state.method_26164(class_3481.field_15466)
            || state.method_26164(class_3481.field_15503)
            || state.method_26164(class_3481.field_15475)
            || state.method_26164(class_3481.field_36265)
            || state.method_27852(class_2246.field_10255)
            || state.method_27852(class_2246.field_10491)
            || state.method_27852(class_2246.field_10460)
            || state.method_27852(class_2246.field_28681);
    }

    /**
     * Clears the footprint from {@code floor} up to the building's height and fills
     * up to six blocks beneath it, then tapers the surroundings.
     */
    private static void level(class_3218 level, class_3341 box, int floor) {
        // Fill with whatever the ground under the centre actually is.
        class_2338 sample = new class_2338(box.method_22874().method_10263(), floor - 1, box.method_22874().method_10260());
        class_2680 filler = level.method_8320(sample);
        // This falls back to a fixed default when the sample is air or fails method_26212.
        if (filler.method_26215() || !filler.method_26212(level, sample))
            filler = class_2246.field_10566.method_9564();

        class_2338.class_2339 p = new class_2338.class_2339();
        int height = box.method_35419() - box.method_35416() + 1;
        for (int x = box.method_35415(); x <= box.method_35418(); x++) {
            for (int z = box.method_35417(); z <= box.method_35420(); z++) {
                for (int y = floor; y < floor + height; y++) {
                    p.method_10103(x, y, z);
                    // Only non-air blocks are written, which skips needless updates.
                    if (!level.method_8320(p).method_26215()) level.method_8652(p.method_10062(), class_2246.field_10124.method_9564(), 2);
                }
                boolean perimeter = x == box.method_35415() || x == box.method_35418() || z == box.method_35417() || z == box.method_35420();
                // Filling goes down at most 6 layers, so deeper gaps stay open. Interior columns
                // stop at the first block passing method_26212.
                for (int y = floor - 1; y >= floor - 6; y--) {
                    p.method_10103(x, y, z);
                    if (level.method_8320(p).method_26212(level, p)) {
                        // On the perimeter the top two solid layers become a rim.
                        if (perimeter && y >= floor - 2) {
                            level.method_8652(p.method_10062(), class_2246.field_10445.method_9564(), 2);
                            continue;
                        }
                        break;
                    }
                    level.method_8652(p.method_10062(), perimeter
                        ? class_2246.field_10445.method_9564()
                        : filler, 2);
                }
            }
        }
        // Runs after the pad is built so the rings compare against the finished pad top.
        taper(level, box, floor, filler);
    }

    /**
     * Blends the pad into the ground in rings one to three out: natural blocks above
     * the pad are carved down, and empty or replaceable blocks at pad level are
     * filled. Block entities are never touched.
     */
    private static void taper(class_3218 level, class_3341 box, int floor, class_2680 filler) {
        class_2338.class_2339 p = new class_2338.class_2339();
        int padTop = floor - 1;
        // The tolerance grows outward: ring 1 allows 1 block of difference, ring 3 allows 3. With
        // pad top 64, a ring-2 column topped at 66 is left alone, and one at 67 is carved.
        for (int ring = 1; ring <= 3; ring++) {
            for (int x = box.method_35415() - ring; x <= box.method_35418() + ring; x++) {
                for (int z = box.method_35417() - ring; z <= box.method_35420() + ring; z++) {
                    boolean onEdge = x == box.method_35415() - ring || x == box.method_35418() + ring
                        || z == box.method_35417() - ring || z == box.method_35420() + ring;
                    if (!onEdge) continue;
                    if (!level.method_8393(x >> 4, z >> 4)) continue;
                    // Heightmap minus one is the Y of the column's top block.
                    int height = level.method_8624(class_2902.class_2903.field_13203, x, z) - 1;
                    if (Math.abs(height - padTop) <= ring) continue;
                    if (height > padTop) {
                        // Too high: carve the bank down to the pad.
                        for (int y = padTop + 1; y <= height; y++) {
                            p.method_10103(x, y, z);
                            // Non-natural blocks and block entities stay, so a carved column can
                            // keep raised blocks.
                            if (isNatural(level.method_8320(p)) && level.method_8321(p) == null)
                                level.method_8652(p.method_10062(), class_2246.field_10124.method_9564(), 2);
                        }
                    } else {
                        // Too low: fill the single layer level with the pad.
                        p.method_10103(x, padTop, z);
                        class_2680 there = level.method_8320(p);
                        if (there.method_26215() || there.method_45474())
                            level.method_8652(p.method_10062(), filler, 2);
                    }
                }
            }
        }
    }

    /**
     * Replaces every jigsaw block left in the placed building with its final state,
     * moving a villager in at each jigsaw named {@code bottom}.
     */
    private static void convertJigsaws(class_3218 level, class_3341 box, VillageRole tenant, class_2338 workstation) {
        class_2338.class_2339 p = new class_2338.class_2339();
        for (int x = box.method_35415(); x <= box.method_35418(); x++) {
            for (int y = box.method_35416(); y <= box.method_35419(); y++) {
                for (int z = box.method_35417(); z <= box.method_35420(); z++) {
                    p.method_10103(x, y, z);
                    if (!level.method_8320(p).method_27852(class_2246.field_16540)) continue;
                    class_2338 target = p.method_10062();

                    // Read the jigsaw's name before the block is replaced.
                    boolean isTenantSpot = isVillagerJigsaw(level, target);
                    // finalState reads the jigsaw's block entity, so it must run before the block
                    // is replaced.
                    level.method_8652(target, finalState(level, target), 2);

                    if (isTenantSpot) moveIn(level, target, tenant, workstation);
                }
            }
        }
    }

    /**
     * Re-places the first workstation block found in the building.
     *
     * @return its position, or {@code null} if the building has none
     */
    private static class_2338 registerWorkstation(class_3218 level, class_3341 box, class_2248 workstation) {
        // Only the first match in x, then y, then z order is re-placed and returned.
        class_2338.class_2339 p = new class_2338.class_2339();
        for (int x = box.method_35415(); x <= box.method_35418(); x++) {
            for (int y = box.method_35416(); y <= box.method_35419(); y++) {
                for (int z = box.method_35417(); z <= box.method_35420(); z++) {
                    p.method_10103(x, y, z);
                    if (!level.method_8320(p).method_27852(workstation)) continue;
                    class_2338 pos = p.method_10062();
                    // Remove and place again so the change is picked up as a new block, keeping the
                    // template's state (facing and other properties).
                    class_2680 placedState = level.method_8320(pos);
                    level.method_8652(pos, class_2246.field_10124.method_9564(), 3);
                    level.method_8652(pos, placedState, 3);
                    return pos;
                }
            }
        }
        return null;
    }

    private static boolean isVillagerJigsaw(class_3218 level, class_2338 pos) {
        // Only the path of the jigsaw's name is compared, so any namespace matches "bottom".
        return level.method_8321(pos) instanceof class_3751 jigsaw
            && jigsaw.method_16381() != null && "bottom".equals(jigsaw.method_16381().method_12832());
    }

    private static void moveIn(class_3218 level, class_2338 pos, final VillageRole tenant, final class_2338 station) {
        class_1646 villager = class_1299.field_6077.method_5883(level, class_3730.field_16462);
        // If creation fails, no villager is spawned at this spot.
        if (villager == null) return;
        // The villager stands one block above the jigsaw, centred on it, with a random yaw from 0
        // to 360.
        villager.method_5808(pos.method_10263() + 0.5, pos.method_10264() + 1, pos.method_10260() + 0.5,
            level.method_8409().method_43057() * 360.0f, 0.0f);
        villager.method_5971();
        level.method_8649(villager);
    }

    private static class_2680 finalState(class_3218 level, class_2338 pos) {
        class_2586 be = level.method_8321(pos);
        if (be instanceof class_3751 jigsaw) {
            try {
                // If the jigsaw's final-state string does not parse against the block registry, it
                // is logged and the position gets the same state level() clears blocks with.
                return class_2259.method_41957(class_7923.field_41175, jigsaw.method_16380(), false).comp_622();
            } catch (Exception e) {
                GaldaLix.LOGGER.warn("[GaldaLix] could not read a jigsaw final state", e);
            }
        }
        return class_2246.field_10124.method_9564();
    }

    public static int queueSize() { return QUEUE.size(); }

    /**
     * Pending villages are discarded without being logged.
     */
    public static void clearQueue()   { QUEUE.clear(); }
}
