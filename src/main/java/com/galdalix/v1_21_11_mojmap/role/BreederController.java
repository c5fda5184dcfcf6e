package com.galdalix.v1_21_11_mojmap.role;

import com.galdalix.v1_21_11_mojmap.Config;
import com.galdalix.v1_21_11_mojmap.ModContent;
import com.galdalix.v1_21_11_mojmap.village.DayPhase;
import com.galdalix.v1_21_11_mojmap.village.Priority;
import com.galdalix.v1_21_11_mojmap.village.Village;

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
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

/**
 * Breeder: tends the village livestock (cows, pigs, sheep, chickens, horses).
 * By day it herds strays back into fenced pens and pairs animals off for
 * breeding by setting {@link Animal#setInLoveTime}, spending feed taken from
 * village stock at its feed trough; at night it stays near a pen.
 */
public final class BreederController {

    /** Horizontal distance within which fence columns join the same pen cluster. */
    private static final int PEN_CLUSTER_RADIUS = 12;
    /**
     * Pen discovery scans one quadrant around the village center per call;
     * only the last quadrant marks the pen map as fresh.
     */
    private static final int PEN_SLICES = 4;

    private BreederController() {}

    /**
     * Order matters: an attack overrides everything, a pen slice is scanned before the herd is
     * read, and an empty herd skips night guarding too.
     */
    public static void tick(Villager villager, ServerLevel world, RoleState state, long time) {
        Config cfg = Config.get();
        Village village = RoleUtil.village(villager, world, state, time);
        if (village == null || villager.isSleeping()) return;
        DayPhase phase = DayPhase.of(world);

        if (village.priority() == Priority.UNDER_ATTACK) {
            RoleUtil.walkTo(villager, village.center(), 0.65F, 3);
            return;
        }
        if (village.pensStale(time, cfg.breederPenScanInterval)) {
            scanPenSlice(world, village, state, time, cfg);
        }
        List<Animal> herd = herd(world, village, cfg);
        if (herd.isEmpty()) return;

        // Night: stay by a pen. Day: herd strays and pair animals off.
        if (phase.isDark()) {
            // Guard the pen nearest the breeder, or the village center
            // before any pen is known.
            BoundingBox pen = village.nearestPen(villager.blockPosition());
            BlockPos guard = pen != null ? center(pen) : village.center();
            // 100.0 is a squared distance, so the breeder returns once more than 10 blocks away.
            if (villager.blockPosition().distSqr(guard) > 100.0) {
                RoleUtil.walkTo(villager, guard, 0.55F, 3);
            }
            return;
        }
        // One stray is herded per interval; herding takes the place of breeding this tick.
        if (time >= state.nextHerdTick) {
            // The next time is set before acting, so a cycle that finds no stray still waits the
            // full interval.
            state.nextHerdTick = time + cfg.breederHerdInterval;
            if (herdStrays(villager, village, herd, cfg)) return;
        }
        if (time >= state.nextBreedTick) {
            state.nextBreedTick = time + cfg.breederBreedInterval;
            tendHerd(villager, world, state, village, herd, cfg);
        }
    }

    /**
     * Sends the closest animal standing outside every known pen toward its
     * nearest pen. Reports whether it acted this cycle.
     */
    private static boolean herdStrays(Villager villager, Village village,
                                      List<Animal> herd, Config cfg) {
        // With no known pens there are no strays, and the tick falls through to breeding.
        if (village.pens().isEmpty()) return false;
        Animal stray = null;
        double bestDist = Double.MAX_VALUE;
        for (Animal animal : herd) {
            if (village.penContaining(animal.blockPosition()) != null) continue;
            double d = animal.distanceToSqr(villager);
            if (d < bestDist) {
                bestDist = d;
                stray = animal;
            }
        }
        if (stray == null) return false;
        BoundingBox pen = village.nearestPen(stray.blockPosition());
        if (pen == null) return false;
        BlockPos target = center(pen);
        // The target is moved to the middle of the block.
        stray.getNavigation().moveTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, 1.0);
        RoleUtil.lookAt(villager, stray.blockPosition());
        RoleUtil.walkTo(villager, stray.blockPosition(), 0.6F, 2);
        return true;
    }

    /**
     * Species are grouped by exact runtime class. A species at or over the configured maximum is
     * not bred. The first eligible adult becomes a, and b is the next eligible adult; if there is
     * none, that species gets no pair.
     */
    private static void tendHerd(Villager villager, ServerLevel world, RoleState state,
                                 Village village, List<Animal> herd, Config cfg) {
        // Two adults of a species that can fall in love: pair them off and spend feed.
        Map<Class<?>, List<Animal>> bySpecies = new HashMap<>();
        for (Animal animal : herd) {
            bySpecies.computeIfAbsent(animal.getClass(), k -> new ArrayList<>()).add(animal);
        }
        for (List<Animal> species : bySpecies.values()) {
            if (species.size() >= cfg.breederMaxPerSpecies) continue;
            Animal a = null;
            Animal b = null;
            for (Animal animal : species) {
                if (animal.isBaby() || animal.isInLove() || !animal.canFallInLove()) continue;
                if (a == null) {
                    a = animal;
                } else {
                    b = animal;
                    break;
                }
            }
            if (a == null || b == null) continue;

            // Failing to resupply ends the whole interval, so no other species is tried.
            if (state.feed <= 0 && !resupply(villager, world, state, village, cfg)) return;
            // 64.0 squared is 8 blocks; the breeder walks toward a and spends no feed until in
            // range.
            if (villager.distanceToSqr(a) > 64.0) {
                RoleUtil.walkTo(villager, a.blockPosition(), 0.6F, 2);
                return;
            }
            state.feed--;
            // Both partners are set to the same love time of 600 ticks.
            a.setInLoveTime(600);
            b.setInLoveTime(600);
            world.sendParticles(ParticleTypes.HEART, a.getX(), a.getY() + 0.8,
                    a.getZ(), 4, 0.3, 0.3, 0.3, 0.0);
            world.playSound((Entity) null, villager.blockPosition(), SoundEvents.VILLAGER_WORK_FARMER,
                    SoundSource.NEUTRAL, 0.7F, 1.0F);
            return; // one pairing per tended interval
        }
    }

    /** Refills feed at the feed trough from village stock. */
    private static boolean resupply(Villager villager, ServerLevel world, RoleState state,
                                    Village village, Config cfg) {
        BlockPos trough = RoleUtil.jobSite(villager, ModContent.FEED_TROUGH);
        if (trough == null) return false;
        // 9.0 squared is 3 blocks; while walking, resupply reports false and tending stops for
        // this interval.
        if (villager.blockPosition().distSqr(trough) > 9.0) {
            RoleUtil.walkToBlock(villager, trough, 0.6F);
            return false;
        }
        // When the village lacks stock, feed stays unchanged.
        if (!village.takeStock(cfg.breederFeedPerTrip)) return false;
        state.feed = cfg.breederFeedPerTrip;
        world.playSound((Entity) null, villager.blockPosition(), SoundEvents.ITEM_PICKUP,
                SoundSource.NEUTRAL, 0.6F, 0.9F);
        return true;
    }

    // -------- herd --------

    private static List<Animal> herd(ServerLevel world, Village village, Config cfg) {
        double r = cfg.breederRadius;
        // The unit box at the center grows by r on each side, with height capped at 12: r = 32
        // gives a box 65 wide and 25 tall.
        AABB box = new AABB(village.center()).inflate(r, Math.min(r, 12.0), r);
        return world.getEntitiesOfClass(Animal.class, box, BreederController::isLivestock);
    }

    private static boolean isLivestock(Animal animal) {
        if (!animal.isAlive() || animal.isRemoved()) return false;
        return animal instanceof Cow || animal instanceof Pig || animal instanceof Sheep
                || animal instanceof Chicken || animal instanceof Horse;
    }

    // -------- pen discovery --------

    /**
     * Scans one quadrant of the village's 2-block column grid for fences
     * near the surface and clusters them into pen boxes. The first slice
     * starts a fresh pen list, later slices add to it; the last slice
     * publishes the list as fresh.
     */
    private static void scanPenSlice(ServerLevel world, Village village, RoleState state,
                                     long time, Config cfg) {
        // Slices 0 to 3 pick quadrants by bits: bit 0 sets the x side, bit 1 sets the z side, so
        // slice 0 scans -x,-z and slice 3 scans +x,+z.
        int slice = state.penScanSlice % PEN_SLICES;
        state.penScanSlice++;
        // The cast truncates a fractional radius.
        int radius = (int) cfg.breederRadius;
        BlockPos center = village.center();
        int xSign = (slice & 1) == 0 ? -1 : 1;
        int zSign = (slice & 2) == 0 ? -1 : 1;
        List<BlockPos> fences = new ArrayList<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Stepping by 2 on both axes samples a quarter of the columns; the dx = 0 and dz = 0 lines
        // are scanned by two quadrants each.
        for (int dx = 0; dx <= radius; dx += 2) {
            for (int dz = 0; dz <= radius; dz += 2) {
                int x = center.getX() + xSign * dx;
                int z = center.getZ() + zSign * dz;
                // Columns in chunks that are not loaded are skipped so the scan never loads
                // chunks.
                if (!world.hasChunk(x >> 4, z >> 4)) continue; // skip unloaded chunks
                int surface = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                // Check the top few blocks of the column; one hit per
                // column is enough to cluster on.
                for (int y = surface - 2; y <= surface; y++) {
                    cursor.set(x, y, z);
                    BlockState st = world.getBlockState(cursor);
                    if (st.is(BlockTags.FENCES) || st.is(BlockTags.FENCE_GATES)) {
                        // The cursor is reused, so each hit must be copied.
                        fences.add(cursor.immutable());
                        break;
                    }
                }
            }
        }
        boolean lastSlice = slice == PEN_SLICES - 1;
        // Slice 0 drops the previous pass's pens; later slices extend them.
        List<BoundingBox> pens = slice == 0 ? new ArrayList<>() : new ArrayList<>(village.pens());
        for (BoundingBox box : cluster(fences)) {
            // A new box that touches a kept pen is merged into it.
            if (!overlapsExisting(pens, box)) pens.add(box);
            else mergeOverlapping(pens, box);
        }
        // Until the last slice, pass a scan time far in the past so the pens stay stale.
        village.setPens(pens, lastSlice ? time : -(1L << 61));
    }

    /** Widens the first listed pen that intersects the box so it covers both. */
    private static void mergeOverlapping(List<BoundingBox> pens, BoundingBox box) {
        for (int i = 0; i < pens.size(); i++) {
            BoundingBox e = pens.get(i);
            if (e.intersects(box)) {
                pens.set(i, new BoundingBox(
                        Math.min(e.minX(), box.minX()), Math.min(e.minY(), box.minY()), Math.min(e.minZ(), box.minZ()),
                        Math.max(e.maxX(), box.maxX()), Math.max(e.maxY(), box.maxY()), Math.max(e.maxZ(), box.maxZ())));
                return;
            }
        }
    }

    /** Whether the box intersects any pen already in the list. */
    private static boolean overlapsExisting(List<BoundingBox> pens, BoundingBox box) {
        for (BoundingBox existing : pens) {
            if (existing.intersects(box)) return true;
        }
        return false;
    }

    /**
     * Groups fence positions that lie within {@link #PEN_CLUSTER_RADIUS}
     * blocks horizontally of a group member, drops groups too small to be a
     * pen, and returns each group's bounds extended 2 down and 3 up.
     */
    private static List<BoundingBox> cluster(List<BlockPos> fences) {
        // Greedy single pass: a fence joins the first group holding any member within 12 blocks,
        // and groups are never merged afterwards, so a later fence that bridges two groups joins
        // only the first.
        List<List<BlockPos>> groups = new ArrayList<>();
        outer:
        for (BlockPos pos : fences) {
            for (List<BlockPos> group : groups) {
                for (BlockPos member : group) {
                    if (RoleUtil.horizontalDistanceSq(member, pos)
                            <= (double) PEN_CLUSTER_RADIUS * PEN_CLUSTER_RADIUS) {
                        group.add(pos);
                        continue outer;
                    }
                }
            }
            List<BlockPos> group = new ArrayList<>();
            group.add(pos);
            groups.add(group);
        }
        List<BoundingBox> boxes = new ArrayList<>();
        for (List<BlockPos> group : groups) {
            if (group.size() < 4) continue; // too few fences to form a pen
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (BlockPos pos : group) {
                minX = Math.min(minX, pos.getX());
                minY = Math.min(minY, pos.getY());
                minZ = Math.min(minZ, pos.getZ());
                maxX = Math.max(maxX, pos.getX());
                maxY = Math.max(maxY, pos.getY());
                maxZ = Math.max(maxZ, pos.getZ());
            }
            // Fences at y 64 to 65 give a box spanning y 62 to 68.
            boxes.add(new BoundingBox(
                    minX, minY - 2, minZ, maxX, maxY + 3, maxZ));
        }
        return boxes;
    }

    /**
     * getCenter is already whole-numbered, so the copy only changes the type.
     */
    private static BlockPos center(BoundingBox box) {
        Vec3i c = box.getCenter();
        return new BlockPos(c.getX(), c.getY(), c.getZ());
    }
}
