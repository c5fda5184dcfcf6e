package com.galdalix.v26_2.role;

import com.galdalix.v26_2.Config;
import com.galdalix.v26_2.ModContent;
import com.galdalix.v26_2.village.DayPhase;
import com.galdalix.v26_2.village.Priority;
import com.galdalix.v26_2.village.Village;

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
 * Breeder (Viehzüchter): tends livestock around the village during the day — herds strays into a
 * pen, breeds animals while their species stays below the configured cap, and restocks feed at
 * its trough from the village stock. At night it stays near the nearest pen.
 */
public final class BreederController {

    /** Horizontal link distance between fence cells of one pen. */
    private static final int PEN_CLUSTER_RADIUS = 12;
    /** Pens are scanned in this many quadrant slices per rescan round. */
    private static final int PEN_SLICES = 4;

    private BreederController() {
    }

    public static void tick(Villager villager, ServerLevel level, RoleState s, long gameTime) {
        Config cfg = Config.get();
        Village vil = RoleUtil.village(villager, level, s, gameTime);
        // With no village or while asleep, the villager does nothing this tick, not even the
        // under-attack retreat.
        if (vil == null || villager.isSleeping()) {
            return;
        }
        DayPhase phase = DayPhase.of(level);
        if (vil.priority() == Priority.UNDER_ATTACK) {
            // Under attack: fall back to the village center.
            RoleUtil.walkTo(villager, vil.center(), 0.65f, 3);
            return;
        }
        // Pens are scanned in slices so no single tick pays for a whole-village sweep.
        if (vil.pensStale(gameTime, cfg.breederPenScanInterval)) {
            scanPenSlice(level, vil, s, gameTime, cfg);
        }
        List<Animal> herd = herd(level, vil, cfg);
        if (herd.isEmpty()) {
            return;
        }
        // An empty herd returns before this check, so a breeder with no animals nearby never goes
        // to a pen at night.
        if (phase.isDark()) {
            // Night: withdraw to the nearest pen and stay there, keeping the livestock close.
            BoundingBox pen = vil.nearestPen(villager.blockPosition());
            BlockPos bed = pen != null ? center(pen) : vil.center();
            // 100 is 10 blocks squared. Inside that radius the villager stays put instead of
            // walking again.
            if (villager.blockPosition().distSqr(bed) > 100) {
                RoleUtil.walkTo(villager, bed, 0.55f, 3);
            }
            return;
        }

        if (gameTime >= s.nextHerdTick) {
            // Both timers are pushed forward before the action runs, so a failed herd or breed
            // attempt still waits a full interval. A successful herd skips breeding this tick.
            s.nextHerdTick = gameTime + cfg.breederHerdInterval;
            if (herdStrays(villager, vil, herd, cfg)) {
                return;
            }
        }
        if (gameTime >= s.nextBreedTick) {
            s.nextBreedTick = gameTime + cfg.breederBreedInterval;
            tendHerd(villager, level, s, vil, herd, cfg);
        }
    }

    /** Walks the villager to the nearest loose animal and nudges it into the pen nearest to it. */
    private static boolean herdStrays(Villager villager, Village vil, List<Animal> herd, Config cfg) {
        if (vil.pens().isEmpty()) {
            return false;
        }
        Animal nearest = null;
        double best = Double.MAX_VALUE;
        for (Animal a : herd) {
            // An animal already inside any pen box is not a stray, even if that pen is not its
            // nearest.
            if (vil.penContaining(a.blockPosition()) != null) {
                continue;
            }
            double d = a.distanceToSqr(villager);
            if (d < best) {
                best = d;
                nearest = a;
            }
        }
        if (nearest == null) {
            return false;
        }
        BoundingBox pen = vil.nearestPen(nearest.blockPosition());
        if (pen == null) {
            return false;
        }
        BlockPos target = center(pen);
        // The animal walks to the pen centre on its own navigation, while the villager only
        // follows the animal.
        nearest.getNavigation().moveTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, 1.0);
        RoleUtil.lookAt(villager, nearest.blockPosition());
        RoleUtil.walkTo(villager, nearest.blockPosition(), 0.6f, 2);
        return true;
    }

    /** Breeds one pair of the first species below its cap, consuming one feed per pair. */
    private static void tendHerd(Villager villager, ServerLevel level, RoleState s, Village vil,
            List<Animal> herd, Config cfg) {
        Map<Class<?>, List<Animal>> bySpecies = new HashMap<>();
        for (Animal beast : herd) {
            // Species are grouped by exact runtime class, so subclasses form groups of their own.
            bySpecies.computeIfAbsent(beast.getClass(), k -> new ArrayList<>()).add(beast);
        }
        for (List<Animal> group : bySpecies.values()) {
            // The cap counts only animals in the herd box, babies and animals in love included.
            if (group.size() >= cfg.breederMaxPerSpecies) {
                continue;
            }
            Animal a = null;
            Animal b = null;
            for (Animal beast : group) {
                if (beast.isBaby() || beast.isInLove() || !beast.canFallInLove()) {
                    continue;
                }
                if (a == null) {
                    a = beast;
                } else {
                    b = beast;
                    break;
                }
            }
            if (a == null || b == null) {
                continue;
            }
            // Feed is checked only once a pair exists. If resupply fails, tending stops for this
            // round without touching any other species.
            if (s.feed <= 0 && !resupply(villager, level, s, vil, cfg)) {
                return;
            }
            // 64 is 8 blocks squared. While farther away the villager walks and breeds nothing
            // this round.
            if (villager.distanceToSqr(a) > 64.0) {
                RoleUtil.walkTo(villager, a.blockPosition(), 0.6f, 2);
                return;
            }
            s.feed--;
            a.setInLoveTime(600);
            b.setInLoveTime(600);
            level.sendParticles(ParticleTypes.HEART,
                    a.getX(), a.getY() + 0.8, a.getZ(), 4, 0.3, 0.3, 0.3, 0.0);
            level.playSound((Entity) null, villager.blockPosition(), SoundEvents.VILLAGER_WORK_FARMER,
                    SoundSource.NEUTRAL, 0.7f, 1.0f);
            // At most one pair is bred per call. Which species comes first follows HashMap
            // iteration order, which is not specified.
            return;
        }
    }

    /** Walks to the feed trough and takes feed from the village stock; false while en route or out of stock. */
    private static boolean resupply(Villager villager, ServerLevel level, RoleState s, Village vil, Config cfg) {
        BlockPos trough = RoleUtil.jobSite(villager, ModContent.FEED_TROUGH);
        if (trough == null) {
            return false;
        }
        // 9.0 is 3 blocks squared, the reach at which the trough counts as visited.
        if (villager.blockPosition().distSqr(trough) > 9.0) {
            RoleUtil.walkToBlock(villager, trough, 0.6f);
            return false;
        }
        if (!vil.takeStock(cfg.breederFeedPerTrip)) {
            return false; // not enough in the village stock
        }
        // The carried feed is set to the trip amount, not added to it. This only runs when feed is
        // already at or below zero.
        s.feed = cfg.breederFeedPerTrip;
        level.playSound((Entity) null, villager.blockPosition(), SoundEvents.ITEM_PICKUP,
                SoundSource.NEUTRAL, 0.6f, 0.9f);
        return true;
    }

    /** All farm animals in a box around the village center. */
    private static List<Animal> herd(ServerLevel level, Village vil, Config cfg) {
        double r = cfg.breederRadius;
        // Vertical reach is capped at 12 blocks however large breederRadius is. With radius 32 the
        // box spans 64 blocks across and 24 high.
        AABB box = new AABB(vil.center()).inflate(r, Math.min(r, 12), r);
        return level.getEntitiesOfClass(Animal.class, box, BreederController::isLivestock);
    }

    private static boolean isLivestock(Animal a) {
        if (!a.isAlive() || a.isRemoved()) {
            return false;
        }
        return a instanceof Cow || a instanceof Pig || a instanceof Sheep
                || a instanceof Chicken || a instanceof Horse;
    }

    /**
     * Scans one quadrant around the village center for surface fences and gates and merges their
     * clusters into the village's pen list. The scan time is recorded only after the last quadrant,
     * so the pens stay stale until a full round is done.
     */
    private static void scanPenSlice(ServerLevel level, Village vil, RoleState s, long gameTime, Config cfg) {
        int slice = s.penScanSlice % PEN_SLICES;
        s.penScanSlice++;
        final int radius = (int) cfg.breederRadius;
        BlockPos center = vil.center();
        // Bit 0 of the slice picks the x side and bit 1 the z side: 0 is (−,−), 1 is (+,−), 2 is
        // (−,+), 3 is (+,+). The axis rows dx = 0 and dz = 0 are scanned by more than one slice.
        int xSign = (slice & 1) == 0 ? -1 : 1;
        int zSign = (slice & 2) == 0 ? -1 : 1;

        List<BlockPos> fences = new ArrayList<>();
        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
        // Only every second column is sampled. With radius 32 that is 17 × 17 = 289 columns per
        // slice.
        for (int dx = 0; dx <= radius; dx += 2) {
            for (int dz = 0; dz <= radius; dz += 2) {
                int x = center.getX() + xSign * dx;
                int z = center.getZ() + zSign * dz;
                // Columns in unloaded chunks are skipped, so the scan never forces a chunk load.
                if (!level.hasChunk(x >> 4, z >> 4)) {
                    continue;
                }
                int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                // Only the three blocks from surface − 2 up to the surface are checked. The first
                // fence or gate found ends the column.
                for (int y = surface - 2; y <= surface; y++) {
                    cur.set(x, y, z);
                    BlockState state = level.getBlockState(cur);
                    if (state.is(BlockTags.FENCES) || state.is(BlockTags.FENCE_GATES)) {
                        fences.add(cur.immutable());
                        break;
                    }
                }
            }
        }
        boolean lastSlice = slice == PEN_SLICES - 1;
        // A new round starts from scratch so deleted pens drop out of the list.
        List<BoundingBox> pens = slice == 0 ? new ArrayList<>() : new ArrayList<>(vil.pens());
        for (BoundingBox box : cluster(fences)) {
            // A box touching one already listed is merged into it, so a pen that crosses an axis
            // row and shows up in two slices is recorded whole.
            if (!overlapsExisting(pens, box)) {
                pens.add(box);
            } else {
                mergeOverlapping(pens, box);
            }
        }
        // −2^61 lies far below any game time, yet leaves headroom so sums and differences with
        // game times stay within long range.
        vil.setPens(pens, lastSlice ? gameTime : -2305843009213693952L);
    }

    /** True if the box intersects a pen already in the list. */
    private static boolean overlapsExisting(List<BoundingBox> pens, BoundingBox box) {
        for (BoundingBox existing : pens) {
            if (existing.intersects(box)) {
                return true;
            }
        }
        return false;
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

    /**
     * Greedy single-link clustering: cells within 12 blocks of one another form one cluster; only
     * clusters of at least 4 fence cells count as pens, small fence props don't.
     */
    private static List<BoundingBox> cluster(List<BlockPos> fences) {
        List<List<BlockPos>> groups = new ArrayList<>();
        for (BlockPos cell : fences) {
            merge:
            {
                for (List<BlockPos> group : groups) {
                    for (BlockPos member : group) {
                        // 144 is 12 squared, the PEN_CLUSTER_RADIUS limit. A cell near two groups
                        // joins only the first, and groups are never merged later.
                        if (RoleUtil.horizontalDistanceSq(member, cell) <= 144) {
                            group.add(cell);
                            break merge;
                        }
                    }
                }
                List<BlockPos> group = new ArrayList<>();
                group.add(cell);
                groups.add(group);
            }
        }
        List<BoundingBox> pens = new ArrayList<>();
        for (List<BlockPos> group : groups) {
            // The count is of sampled columns, not of fence blocks.
            if (group.size() < 4) {
                continue;
            }
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            for (BlockPos p : group) {
                minX = Math.min(minX, p.getX());
                minY = Math.min(minY, p.getY());
                minZ = Math.min(minZ, p.getZ());
                maxX = Math.max(maxX, p.getX());
                maxY = Math.max(maxY, p.getY());
                maxZ = Math.max(maxZ, p.getZ());
            }
            // The pen is the bounding box of its fence cells; a little vertical slack covers
            // fences on slopes.
            pens.add(new BoundingBox(minX, minY - 2, minZ, maxX, maxY + 3, maxZ));
        }
        return pens;
    }

    private static BlockPos center(BoundingBox box) {
        Vec3i c = box.getCenter();
        return new BlockPos(c.getX(), c.getY(), c.getZ());
    }
}
