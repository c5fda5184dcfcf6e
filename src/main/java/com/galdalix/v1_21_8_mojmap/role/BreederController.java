package com.galdalix.v1_21_8_mojmap.role;

import com.galdalix.v1_21_8_mojmap.Config;
import com.galdalix.v1_21_8_mojmap.ModContent;
import com.galdalix.v1_21_8_mojmap.village.DayPhase;
import com.galdalix.v1_21_8_mojmap.village.Priority;
import com.galdalix.v1_21_8_mojmap.village.Village;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

/**
 * Breeder: herds stray livestock back into the village's pens and pairs animals to breed, using
 * feed taken from village stock at its trough.
 */
public final class BreederController {

    /** Fences within this horizontal distance of each other belong to the same pen. */
    private static final int PEN_CLUSTER_RADIUS = 12;

    /** The fence scan is split into this many quarters, one per call. */
    private static final int PEN_SLICES = 4;

    private BreederController() {}

    /** Drives the breeder one tick. */
    public static void tick(Villager v, ServerLevel level, RoleState s, long now) {
        Config cfg = Config.get();

        Village village = RoleUtil.village(v, level, s, now);
        // A sleeping breeder does nothing. Without a village, neither pens nor herd can be found.
        if (village == null || v.isSleeping()) {
            return;
        }
        DayPhase phase = DayPhase.of(level);

        if (village.priority() == Priority.UNDER_ATTACK) {
            // While the village is under attack, scanning, herding and breeding all stop and the
            // breeder gathers at the center.
            RoleUtil.walkTo(v, village.center(), 0.65f, 3);
            return;
        }

        // Each call scans only one quarter, so a full rescan takes four calls while the pens stay
        // stale.
        if (village.pensStale(now, cfg.breederPenScanInterval)) {
            scanPenSlice(level, village, s, now, cfg);
        }

        List<Animal> herd = herd(level, village, cfg);
        if (herd.isEmpty()) {
            return;                                               // nothing to tend; stand
        }

        // Night: stay near the nearest pen, or the village center if there is none.
        if (phase.isDark()) {
            BoundingBox pen = village.nearestPen(v.blockPosition());
            BlockPos anchor = pen != null ? center(pen) : village.center();
            // 100 is 10 blocks squared, so the breeder walks only when it is more than 10 blocks
            // from the anchor.
            if (v.blockPosition().distSqr(anchor) > 100) {
                RoleUtil.walkTo(v, anchor, 0.55f, 3);
            }
            return;
        }

        // Day: herd stray animals back into a pen first...
        if (now >= s.nextHerdTick) {
            // The timer advances before the attempt, so a failed herd is not retried every tick.
            s.nextHerdTick = now + cfg.breederHerdInterval;
            // While a stray is being driven, breeding waits for a later tick.
            if (herdStrays(v, village, herd, cfg)) {
                return;
            }
        }

        // ...and only then pair the herd off to breed.
        if (now >= s.nextBreedTick) {
            s.nextBreedTick = now + cfg.breederBreedInterval;
            tendHerd(v, level, s, village, herd, cfg);
        }
    }

    // --- tending the herd ----------------------------------------------------------------------

    /** Walks a stray animal toward the nearest known pen. Returns true when one was underway. */
    private static boolean herdStrays(Villager v, Village village, List<Animal> herd, Config cfg) {
        if (village.pens().isEmpty()) {
            return false;
        }

        Animal stray = null;
        double bestDist = Double.MAX_VALUE;
        for (Animal a : herd) {
            // Animals inside any known pen are skipped. The stray picked is the one closest to the
            // breeder.
            if (village.penContaining(a.blockPosition()) != null) {
                continue;
            }
            double d = a.distanceToSqr(v);
            if (d < bestDist) {
                bestDist = d;
                stray = a;
            }
        }
        if (stray == null) {
            return false;
        }

        // Send the stray to the center of its nearest pen and follow it there.
        BoundingBox pen = village.nearestPen(stray.blockPosition());
        if (pen == null) {
            return false;
        }
        BlockPos target = center(pen);
        // The +0.5 aims the stray at the middle of the block. It is sent to the pen nearest to
        // itself, not to the breeder.
        stray.getNavigation().moveTo(target.getX() + 0.5,
                target.getY(), target.getZ() + 0.5, 1.0);
        RoleUtil.lookAt(v, stray.blockPosition());
        RoleUtil.walkTo(v, stray.blockPosition(), 0.6f, 2);
        return true;
    }

    /** Pairs up two breedable animals of one species, and resupplies feed when the bag runs dry. */
    private static void tendHerd(Villager v, ServerLevel level, RoleState s, Village village,
                                 List<Animal> herd, Config cfg) {
        Map<Class<?>, List<Animal>> bySpecies = new HashMap<>();
        for (Animal a : herd) {
            // Grouping is by exact runtime class, so each concrete animal class is its own
            // species.
            bySpecies.computeIfAbsent(a.getClass(), k -> new ArrayList<>()).add(a);
        }

        for (List<Animal> species : bySpecies.values()) {
            // The cap counts every living animal of that class in the radius, babies included.
            if (species.size() >= cfg.breederMaxPerSpecies) {
                continue;                                         // species already at its cap
            }
            Animal a = null;
            Animal b = null;
            for (Animal c : species) {
                // The first eligible animal becomes the partner to match, and the next eligible
                // animal of the same species is paired with it.
                if (c.isBaby() || c.isInLove() || !c.canFallInLove()) {
                    continue;
                }
                if (a == null) {
                    a = c;
                } else {
                    b = c;
                    break;
                }
            }
            if (a == null || b == null) {
                continue;
            }

            // A pair is found; breeding costs one feed, so restock first when the bag is empty.
            if (s.feed <= 0 && !resupply(v, level, s, village, cfg)) {
                return;                                            // no feed in hand yet
            }

            // 64 is 8 blocks squared. Feed is spent only once the breeder is within 8 blocks of
            // the first animal.
            if (v.distanceToSqr(a) > 64) {
                RoleUtil.walkTo(v, a.blockPosition(), 0.6f, 2);
                return;                                            // go to the pair before feeding
            }

            s.feed--;
            // Both animals get 600 ticks of love time, so only this pair is started.
            a.setInLoveTime(600);
            b.setInLoveTime(600);
            level.sendParticles(ParticleTypes.HEART,
                    a.getX(), a.getY() + 0.8, a.getZ(), 4, 0.3, 0.3, 0.3, 0.0);
            level.playSound((Entity) null, v.blockPosition(), SoundEvents.VILLAGER_WORK_FARMER,
                    SoundSource.NEUTRAL, 0.7f, 1.0f);
            return;                                               // one pairing per tend cycle
        }
    }

    /**
     * Walks to the villager's feed trough and takes a batch of feed from village stock.
     *
     * @return true once feed is in hand.
     */
    private static boolean resupply(Villager v, ServerLevel level, RoleState s, Village village, Config cfg) {
        BlockPos trough = RoleUtil.jobSite(v, ModContent.FEED_TROUGH);
        if (trough == null) {
            return false;                    // no trough to walk to, so breeding simply can't start
        }
        // 9 is 3 blocks squared: stock is taken only when the breeder is within 3 blocks of the
        // trough.
        if (v.blockPosition().distSqr(trough) > 9) {
            RoleUtil.walkToBlock(v, trough, 0.6f);
            return false;
        }
        if (!village.takeStock(cfg.breederFeedPerTrip)) {
            return false;                    // not enough stock to take
        }
        // The bag is refilled to a full batch and overwrites whatever was left.
        s.feed = cfg.breederFeedPerTrip;
        level.playSound((Entity) null, v.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.NEUTRAL, 0.6f, 0.9f);
        return true;
    }

    private static List<Animal> herd(ServerLevel level, Village village, Config cfg) {
        double r = cfg.breederRadius;
        // Height is capped at 12. For example, radius 32 gives a box 65 blocks wide and 25 tall
        // around the center block.
        AABB box = new AABB(village.center()).inflate(r, Math.min(r, 12.0), r);
        return level.getEntitiesOfClass(Animal.class, box, BreederController::isLivestock);
    }

    /** Livestock this role breeds. */
    private static boolean isLivestock(Animal a) {
        if (!a.isAlive() || a.isRemoved()) {
            return false;
        }
        return a instanceof Cow || a instanceof Pig || a instanceof Sheep
                || a instanceof Chicken || a instanceof Horse;
    }

    // --- pen cache -----------------------------------------------------------------------------

    /**
     * Samples one quarter of a square around the village for fences and merges the pens found into
     * the village's pen list. Fences are grouped into rough per-pen bounds by clustering.
     */
    private static void scanPenSlice(ServerLevel level, Village village, RoleState s, long now, Config cfg) {
        // The slice cycles 0 to 3. Bit 0 picks the x side and bit 1 picks the z side, e.g. slice 3
        // is +x, +z.
        int slice = s.penScanSlice % PEN_SLICES;
        s.penScanSlice++;

        int radius = (int) cfg.breederRadius;
        BlockPos center = village.center();
        int xSign = (slice & 1) == 0 ? -1 : 1;
        int zSign = (slice & 2) == 0 ? -1 : 1;

        List<BlockPos> fences = new ArrayList<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        // Every second column is sampled. Radius 32 gives 17 x 17 = 289 columns per slice, and the
        // dx = 0 and dz = 0 lines are shared by neighbouring slices.
        for (int dx = 0; dx <= radius; dx += 2) {
            for (int dz = 0; dz <= radius; dz += 2) {
                int x = center.getX() + xSign * dx;
                int z = center.getZ() + zSign * dz;
                // Columns in unloaded chunks are skipped rather than loading the chunk.
                if (!level.hasChunk(x >> 4, z >> 4)) {
                    continue;
                }
                int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                // Only three blocks are checked, from two below the heightmap value up to it.
                for (int y = surface - 2; y <= surface; y++) {
                    cursor.set(x, y, z);
                    BlockState st = level.getBlockState(cursor);
                    if (st.is(BlockTags.FENCES) || st.is(BlockTags.FENCE_GATES)) {
                        fences.add(cursor.immutable());
                        break;                                    // one fence per column is enough
                    }
                }
            }
        }

        // The first quarter starts a fresh list and later quarters add to it; only the last
        // quarter records the scan time, the others mark the scan as still incomplete.
        boolean lastSlice = slice == PEN_SLICES - 1;
        // Slice 0 throws away the previous scan, so pens that have been removed disappear after a
        // full cycle.
        List<BoundingBox> pens = slice == 0 ? new ArrayList<>() : new ArrayList<>(village.pens());
        for (BoundingBox box : cluster(fences)) {
            // The same pen can be found from two slices. A later box overlapping one already
            // listed is merged into it.
            if (!overlapsExisting(pens, box)) {
                pens.add(box);
            } else {
                mergeOverlapping(pens, box);
            }
        }
        village.setPens(pens, lastSlice ? now : -2305843009213693952L);
    }

    /** Widens the first listed pen that intersects the box so it covers both. */
    private static void mergeOverlapping(List<BoundingBox> pens, BoundingBox box) {
        for (int i = 0; i < pens.size(); i++) {
            BoundingBox e = pens.get(i);
            if (e.intersects(box)) {
                pens.set(i, new BoundingBox(Math.min(e.minX(), box.minX()), Math.min(e.minY(), box.minY()),
                        Math.min(e.minZ(), box.minZ()), Math.max(e.maxX(), box.maxX()),
                        Math.max(e.maxY(), box.maxY()), Math.max(e.maxZ(), box.maxZ())));
                return;
            }
        }
    }

    /** Whether the box overlaps a pen already in the list. */
    private static boolean overlapsExisting(List<BoundingBox> pens, BoundingBox box) {
        for (BoundingBox existing : pens) {
            if (existing.intersects(box)) {
                return true;
            }
        }
        return false;
    }

    /** Groups fences within {@link #PEN_CLUSTER_RADIUS} of each other into one padded box per pen. */
    private static List<BoundingBox> cluster(List<BlockPos> fences) {
        List<List<BlockPos>> groups = new ArrayList<>();
        nextFence:
        for (BlockPos pos : fences) {
            // This is a single greedy pass. A fence joins the first group with any member within
            // 12 blocks, and groups are never merged afterwards.
            for (List<BlockPos> group : groups) {
                for (BlockPos member : group) {
                    if (RoleUtil.horizontalDistanceSq(member, pos)
                            <= (double) PEN_CLUSTER_RADIUS * PEN_CLUSTER_RADIUS) {
                        group.add(pos);
                        continue nextFence;
                    }
                }
            }
            List<BlockPos> fresh = new ArrayList<>();
            fresh.add(pos);
            groups.add(fresh);
        }

        List<BoundingBox> boxes = new ArrayList<>();
        for (List<BlockPos> group : groups) {
            if (group.size() < 4) {
                continue;                                         // too few fences to be a pen
            }
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (BlockPos p : group) {
                minX = Math.min(minX, p.getX());
                minY = Math.min(minY, p.getY());
                minZ = Math.min(minZ, p.getZ());
                maxX = Math.max(maxX, p.getX());
                maxY = Math.max(maxY, p.getY());
                maxZ = Math.max(maxZ, p.getZ());
            }
            // Pad vertically so the box covers the pen's height.
            boxes.add(new BoundingBox(minX, minY - 2, minZ, maxX, maxY + 3, maxZ));
        }
        return boxes;
    }

    private static BlockPos center(BoundingBox box) {
        Vec3i c = box.getCenter();
        return new BlockPos(c.getX(), c.getY(), c.getZ());
    }
}
