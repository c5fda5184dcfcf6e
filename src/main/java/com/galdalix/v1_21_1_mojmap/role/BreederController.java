/*
 * Drives one breeder villager per call from its role tick. The breeder first looks up its village
 * and, while the village is under attack, just heads to the centre. Otherwise it refreshes the
 * village's pen boxes one quadrant at a time and gathers livestock near the centre. At night it
 * waits near a pen; by day it alternates, on separate timers, between driving a stray animal into
 * the nearest pen and putting a mature pair into love mode using feed drawn from the village stock
 * at its trough. The herd and breed timers, carried feed and scan slice counter live in RoleState,
 * while the pen list and stock live in Village.
 */
package com.galdalix.v1_21_1_mojmap.role;

import com.galdalix.v1_21_1_mojmap.Config;
import com.galdalix.v1_21_1_mojmap.ModContent;
import com.galdalix.v1_21_1_mojmap.village.DayPhase;
import com.galdalix.v1_21_1_mojmap.village.Priority;
import com.galdalix.v1_21_1_mojmap.village.Village;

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
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

/**
 * Holds only constants and static methods; every piece of mutable state is passed in through
 * RoleState and Village.
 */
public final class BreederController {

    /** Number of quadrant passes used to find fenced areas around the village. */
    private static final int PEN_SLICES = 4;
    /** Horizontal distance within which fences join the same pen cluster, in blocks. */
    private static final int PEN_CLUSTER_RADIUS = 12;

    private BreederController() {
    }

    /**
     * Returns early with no village or while sleeping. Neither timer is advanced then, so herding
     * and breeding resume on the first tick that gets past these checks.
     */
    public static void tick(Villager vil, ServerLevel world, RoleState state, long now) {
        Config cfg = Config.get();
        Village village = RoleUtil.village(vil, world, state, now);
        if (village == null || vil.isSleeping()) return;

        DayPhase phase = DayPhase.of(world);
        // Under attack the breeder skips pen scanning, herding and breeding entirely and moves to
        // the village centre.
        if (village.priority() == Priority.UNDER_ATTACK) {
            RoleUtil.walkTo(vil, village.center(), 0.65f, 3);
            return;
        }
        // Each stale check scans a single quadrant. Because scanPenSlice leaves the scan time in
        // the past until the fourth slice, the following ticks keep scanning until all four
        // quadrants are done.
        if (village.pensStale(now, cfg.breederPenScanInterval)) scanPenSlice(world, village, state, now, cfg);

        List<Animal> herd = herd(world, village, cfg);
        // With no livestock nearby, the timers below are not advanced either.
        if (herd.isEmpty()) return;

        if (phase.isDark()) {
            // At night the breeder stays near the nearest pen's centre,
            // or the village centre if no pen is known.
            BoundingBox pen = village.nearestPen(vil.blockPosition());
            BlockPos gatePost = pen != null ? center(pen) : village.center();
            // A squared distance of 100 is 10 blocks; closer than that, the breeder stays where it
            // is.
            if (vil.blockPosition().distSqr(gatePost) > 100) {
                RoleUtil.walkTo(vil, gatePost, 0.55f, 3);
            }
            return;
        }

        if (now >= state.nextHerdTick) {
            // The herd timer is advanced before the attempt, so herding is tried at most once per
            // interval even when no stray is found. When a stray is sent, breeding is skipped this
            // tick without advancing its timer.
            state.nextHerdTick = now + cfg.breederHerdInterval;
            if (herdStrays(vil, village, herd, cfg)) return; // one errand at a time
        }

        if (now >= state.nextBreedTick) {
            // The breed timer is advanced before tendHerd, so a walk towards an animal or the
            // trough is only reissued once per interval.
            state.nextBreedTick = now + cfg.breederBreedInterval;
            tendHerd(vil, world, state, village, herd, cfg);
        }
    }

    /** Sends the nearest animal outside any pen towards the closest pen; true if one was found. */
    private static boolean herdStrays(Villager vil, Village village, List<Animal> herd, Config cfg) {
        // Without any known pen there is nowhere to send a stray.
        if (village.pens().isEmpty()) return false;
        Animal stray = null;
        double bestDist = Double.MAX_VALUE;
        for (Animal animal : herd) {
            // Animals already inside a pen box are ignored; among the rest, the one closest to the
            // breeder is picked by squared distance.
            if (village.penContaining(animal.blockPosition()) != null) continue;
            double d = animal.distanceToSqr(vil);
            if (d < bestDist) {
                bestDist = d;
                stray = animal;
            }
        }
        if (stray == null) return false;
        BoundingBox pen = village.nearestPen(stray.blockPosition());
        if (pen == null) return false;
        BlockPos gate = center(pen);
        // The animal's own navigation is pointed at the pen centre, with x and z offset by 0.5 to
        // target the middle of the block. The breeder then walks to the animal as if driving it.
        stray.getNavigation().moveTo(gate.getX() + 0.5, gate.getY(), gate.getZ() + 0.5, 1.0D);
        RoleUtil.lookAt(vil, stray.blockPosition());
        RoleUtil.walkTo(vil, stray.blockPosition(), 0.6f, 2);
        return true;
    }

    /** Breeds the first mature, willing pair of a species below the species cap. */
    private static void tendHerd(Villager vil, ServerLevel world, RoleState state,
                                 Village village, List<Animal> herd, Config cfg) {
        // Animals are grouped by exact runtime class, so each subclass forms its own species.
        Map<Class<?>, List<Animal>> bySpecies = new HashMap<>();
        for (Animal animal : herd) {
            bySpecies.computeIfAbsent(animal.getClass(), k -> new ArrayList<>()).add(animal);
        }
        for (List<Animal> species : bySpecies.values()) {
            // The cap counts babies too; for example, with a cap of 8 and eight cows in range,
            // cows are not bred.
            if (species.size() >= cfg.breederMaxPerSpecies) continue;
            Animal first = null;
            Animal second = null;
            for (Animal animal : species) {
                // Only adults that are not already in love and can currently fall in love are
                // eligible, and the first two eligible animals form the pair.
                if (animal.isBaby() || animal.isInLove() || !animal.canFallInLove()) continue;
                if (first == null) first = animal;
                else if (first.getClass() == animal.getClass()) {
                    second = animal;
                    break;
                }
            }
            if (first == null || second == null) continue;

            // Feed is checked only once a pair is found. If resupply fails, the whole call ends
            // and no other species is tried; if it succeeds, breeding continues in the same call.
            if (state.feed <= 0 && !resupply(vil, world, state, village, cfg)) return;
            // A squared distance of 64 is 8 blocks; when farther away, the breeder walks to the
            // first animal and uses no feed this time.
            if (vil.distanceToSqr(first) > 64.0) {
                RoleUtil.walkTo(vil, first.blockPosition(), 0.6f, 2);
                return;
            }
            // Each pair costs one unit of feed. Both partners get 600 ticks of love time, and the
            // method returns after one pair.
            state.feed--;
            first.setInLoveTime(600);
            second.setInLoveTime(600);
            world.sendParticles(ParticleTypes.HEART, first.getX(), first.getY() + 0.8, first.getZ(), 4, 0.3, 0.3, 0.3, 0.0);
            world.playSound(null, vil.blockPosition(), SoundEvents.VILLAGER_WORK_FARMER, SoundSource.NEUTRAL, 0.7f, 1.0f);
            return;
        }
    }

    /** Walks to the feed trough job site and draws a ration of feed from the village stock. */
    private static boolean resupply(Villager vil, ServerLevel world, RoleState state,
                                    Village village, Config cfg) {
        BlockPos trough = RoleUtil.jobSite(vil, ModContent.FEED_TROUGH);
        // Without a feed trough job site the breeder cannot restock.
        if (trough == null) return false;
        // A squared distance of 9 is 3 blocks. When farther away, the breeder only starts walking
        // and reports failure, and the draw happens on a later call.
        if (vil.blockPosition().distSqr(trough) > 9) {
            RoleUtil.walkToBlock(vil, trough, 0.6f);
            return false;
        }
        // If the village stock cannot cover a full trip's amount, nothing is drawn and feed stays
        // at zero.
        if (!village.takeStock(cfg.breederFeedPerTrip)) return false;
        // The carried feed is replaced rather than added to; this method is only reached when feed
        // is zero or below.
        state.feed = cfg.breederFeedPerTrip;
        world.playSound(null, vil.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.NEUTRAL, 0.6f, 0.9f);
        return true;
    }

    private static List<Animal> herd(ServerLevel world, Village village, Config cfg) {
        double r = cfg.breederRadius;
        // The box starts as the centre block and grows by the radius horizontally but by at most
        // 12 vertically; with a radius of 32 it spans 32 blocks each way across and 12 up and
        // down.
        AABB box = new AABB(village.center()).inflate(r, Math.min(r, 12.0), r);
        return world.getEntitiesOfClass(Animal.class, box, BreederController::isLivestock);
    }

    /** Livestock the breeder tends: cows, pigs, sheep, chickens and horses. */
    private static boolean isLivestock(Animal animal) {
        // Dead or removed animals are excluded, and instanceof also admits subclasses of the
        // listed types.
        if (!animal.isAlive() || animal.isRemoved()) return false;
        return animal instanceof Cow
                || animal instanceof Pig
                || animal instanceof Sheep
                || animal instanceof Chicken
                || animal instanceof Horse;
    }

    // ============================================================ pens

    /** One scan slice: a pass over one quadrant around the village centre, spread across ticks. */
    private static void scanPenSlice(ServerLevel world, Village village, RoleState state,
                                     long now, Config cfg) {
        // The slice number wraps through 0 to 3, so every fourth call repeats a quadrant.
        int slice = state.penScanSlice % PEN_SLICES;
        state.penScanSlice++;

        int radius = (int) cfg.breederRadius;
        BlockPos centre = village.center();
        // Bit 0 of the slice picks the x sign and bit 1 the z sign: slice 0 covers negative x and
        // z, slice 1 positive x, slice 2 positive z, and slice 3 both positive.
        int sx = (slice & 1) == 0 ? -1 : 1;
        int sz = (slice & 2) == 0 ? -1 : 1;

        List<BlockPos> fences = new ArrayList<>();
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        // Every second column is sampled, including the axis columns shared with neighbouring
        // quadrants; a radius of 32 gives 17 by 17 = 289 columns per slice.
        for (int dx = 0; dx <= radius; dx += 2) {
            for (int dz = 0; dz <= radius; dz += 2) {
                int x = centre.getX() + sx * dx;
                int z = centre.getZ() + sz * dz;
                // Columns in chunks that are not loaded are skipped rather than forcing a load.
                if (!world.hasChunk(x >> 4, z >> 4)) continue;
                int top = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                // Check the surface height and the two blocks below it.
                for (int y = top - 2; y <= top; y++) {
                    mutable.set(x, y, z);
                    BlockState block = world.getBlockState(mutable);
                    if (block.is(BlockTags.FENCES) || block.is(BlockTags.FENCE_GATES)) {
                        // The mutable position is reused for every probe, so a frozen copy is
                        // stored; break records at most one fence per column.
                        fences.add(mutable.immutable());
                        break;
                    }
                }
            }
        }

        boolean lastSlice = slice == PEN_SLICES - 1;
        // Slice 0 starts from an empty list, so pens that are gone drop out on each new full scan.
        // Later slices build on what earlier slices stored.
        List<BoundingBox> pens = slice == 0 ? new ArrayList<>() : new ArrayList<>(village.pens());
        for (BoundingBox cluster : cluster(fences)) {
            // A cluster that overlaps a known pen is merged into it, so a pen spanning quadrants
            // covers both slices' boxes.
            if (!overlapsExisting(pens, cluster)) pens.add(cluster);
            else mergeOverlapping(pens, cluster);
        }
        // Until the last slice is done, the scan time stays far in the past so the pens remain stale.
        village.setPens(pens, lastSlice ? now : -2305843009213693952L);
    }

    /** Widens the first listed pen that intersects the box so it covers both. */
    private static void mergeOverlapping(List<BoundingBox> pens, BoundingBox box) {
        // Only the first intersecting pen is widened, and the result is not checked against the
        // remaining pens.
        for (int i = 0; i < pens.size(); i++) {
            BoundingBox pen = pens.get(i);
            if (pen.intersects(box)) {
                pens.set(i, new BoundingBox(
                        Math.min(pen.minX(), box.minX()), Math.min(pen.minY(), box.minY()),
                        Math.min(pen.minZ(), box.minZ()), Math.max(pen.maxX(), box.maxX()),
                        Math.max(pen.maxY(), box.maxY()), Math.max(pen.maxZ(), box.maxZ())));
                return;
            }
        }
    }

    private static boolean overlapsExisting(List<BoundingBox> pens, BoundingBox candidate) {
        for (BoundingBox pen : pens) {
            if (pen.intersects(candidate)) return true;
        }
        return false;
    }

    /**
     * Greedy clustering of fence positions: each fence joins the first group
     * that has a member within the cluster radius.
     */
    private static List<BoundingBox> cluster(List<BlockPos> fences) {
        List<List<BlockPos>> groups = new ArrayList<>();
        // Grouping depends on input order. A fence joins the first group holding any member within
        // 144 (12 squared) of it, and groups never merge later, even if a later fence lies near
        // two of them.
        for (BlockPos fence : fences) {
            List<BlockPos> home = null;
            for (List<BlockPos> group : groups) {
                for (BlockPos member : group) {
                    if (RoleUtil.horizontalDistanceSq(member, fence) <= PEN_CLUSTER_RADIUS * PEN_CLUSTER_RADIUS) {
                        home = group;
                        break;
                    }
                }
                if (home != null) break;
            }
            if (home == null) {
                home = new ArrayList<>();
                groups.add(home);
            }
            home.add(fence);
        }
        List<BoundingBox> boxes = new ArrayList<>();
        for (List<BlockPos> group : groups) {
            // Groups of fewer than four sampled fences are discarded.
            if (group.size() < 4) continue; // a lonely post is not a pen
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
            // Padded vertically so animals standing inside the pen fall within the box.
            boxes.add(new BoundingBox(minX, minY - 2, minZ, maxX, maxY + 3, maxZ));
        }
        return boxes;
    }

    private static BlockPos center(BoundingBox box) {
        Vec3i c = box.getCenter();
        return new BlockPos(c.getX(), c.getY(), c.getZ());
    }

}
