package com.galdalix.v1_21_11_mojmap.village;

import com.galdalix.v1_21_11_mojmap.role.VillageRole;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

/**
 * One settlement: an anchor position and what the village has observed about itself.
 * Kept deliberately small — villager {@link VillageRole} counts and threats,
 * not the villagers themselves.
 */
public final class Village {

    /** What Villagers found, where they found it. */
    public record Discovery(BlockPos pos, String what, long foundTick) {
    }

    /**
     * A weak memory of a fallen Villager or Iron Golem,
     * never holding the entity itself.
     */
    public record Grave(BlockPos pos, Kind kind, String professionId,
                        String typeId, long diedTick) {
        public enum Kind { VILLAGER, GOLEM }
    }

    private static final int MAX_DISCOVERIES = 12;

    private final long key;
    private BlockPos center;

    /** Discoveries, newest last. */
    private final List<Discovery> discoveries = new ArrayList<>();

    /** Fallen Villagers and Iron Golems, oldest first. */
    private final List<Grave> graves = new ArrayList<>();

    /** Blueprints currently commissioned; held in memory only. */
    private final Set<String> commissioned = new HashSet<>();

    private int bunkhouses;

    public int bunkhouses() {
        return bunkhouses;
    }

    public void addBunkhouse() {
        bunkhouses++;
    }

    /** True when this blueprint was not already commissioned. */
    public boolean commission(String blueprint) {
        return commissioned.add(blueprint);
    }

    public void cancelCommission(String blueprint) {
        commissioned.remove(blueprint);
    }
    private Priority priority = Priority.DEVELOP;

    private final Map<VillageRole, Integer> census = new EnumMap<>(VillageRole.class);

    private UUID mayor;
    private long mayorSeenTick;

    /** A mayor is replaced only when its record is this many ticks stale. */
    private static final long MAYOR_STALE = 600L;

    /** Marks a tick that has never happened. */
    public static final long NEVER = Long.MIN_VALUE / 4;

    /** How long a reported threat is remembered, in ticks. */
    private static final long THREAT_WINDOW = 200L;
    private long lastThreatTick = NEVER;

    private final List<Monster> threats = new ArrayList<>();
    /**
     * Starting at NEVER makes the first hostiles call scan.
     */
    private long threatsTick = NEVER;

    private int stock;
    /**
     * Starts at 0, so the first production happens once the tick reaches intervalTicks.
     */
    private long stockTick;

    /** Pens found inside the village boundary (bounding boxes). */
    private final List<BoundingBox> pens = new ArrayList<>();
    /**
     * Starting at NEVER makes the pens stale until setPens is first called.
     */
    private long pensTick = NEVER;

    public Village(BlockPos center, int startingStock) {
        this.center = center.immutable();
        // The key comes from the creation center and does not follow later updateCenter calls.
        this.key = this.center.asLong();
        this.stock = startingStock;
    }

    public long key() {
        return key;
    }

    public BlockPos center() {
        return center;
    }

    public void updateCenter(BlockPos pos) {
        this.center = pos.immutable();
    }

    public Priority priority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public UUID mayor() {
        return mayor;
    }

    /**
     * Offers {@code who} as mayor. Taken when unchallenged, already theirs,
     * or when the seat has gone stale.
     */
    public boolean claimMayor(UUID who, long now) {
        // The seat is stale once more than 600 ticks have passed since the last claim. For
        // example, a mayor seen at tick 1 000 can be replaced from tick 1 601. A mayor keeps the
        // seat by claiming again.
        if (mayor == null || mayor.equals(who) || now - mayorSeenTick > MAYOR_STALE) {
            mayor = who;
            mayorSeenTick = now;
            return true;
        }
        return false;
    }

    /**
     * Replaces the whole census; roles missing from the map count as zero.
     */
    public void setCensus(Map<VillageRole, Integer> counts) {
        census.clear();
        census.putAll(counts);
    }

    public int count(VillageRole role) {
        return census.getOrDefault(role, 0);
    }

    public Map<VillageRole, Integer> census() {
        return census;
    }

    /** Records that a threat was seen at the given tick. */
    public void reportThreat(long now) {
        lastThreatTick = now;
    }

    /** True when danger was recorded within the last {@value #THREAT_WINDOW} ticks. */
    public boolean underThreat(long now) {
        // For example, a threat reported at tick 1 000 still counts through tick 1 199.
        return now - lastThreatTick < THREAT_WINDOW;
    }

    /**
     * Hostiles near the village, scanned at most every {@code intervalTicks}
     * ticks. Dead entries are pruned between scans.
     */
    public List<Monster> hostiles(
            ServerLevel world, long now,
            double radius, double height, int intervalTicks) {
        // Between scans the cached list is only pruned. The same mutable list is returned every
        // time, so callers see later changes.
        if (now - threatsTick < intervalTicks) {
            threats.removeIf(h -> !h.isAlive() || h.isRemoved());
            return threats;
        }
        threatsTick = now;
        threats.clear();
        AABB box = new AABB(center)
                .inflate(radius, height, radius);
        threats.addAll(world.getEntitiesOfClass(Monster.class,
                box, h -> h.isAlive() && !h.isRemoved()));
        // A scan that finds hostiles counts as a threat report for underThreat.
        if (!threats.isEmpty()) {
            lastThreatTick = now;
        }
        return threats;
    }

    /** True when a position lies within the village boundary. */
    public boolean contains(BlockPos pos, double radius) {
        // Compares squared distances, so radius is in blocks and the boundary is inclusive.
        return center.distSqr(pos) <= radius * radius;
    }

    public int stock() {
        return stock;
    }

    public void addStock(int amount) {
        // Clamped to 512, separately from the cap that production uses.
        stock = Math.min(stock + amount, 512);
    }

    /** Takes {@code amount} from the stock; true when it was available. */
    public boolean takeStock(int amount) {
        if (stock < amount) {
            return false;
        }
        stock -= amount;
        return true;
    }

    /** Periodic production, bounded by {@code cap}. */
    public void produce(long now, int intervalTicks, int amount, int cap) {
        if (now - stockTick < intervalTicks) {
            return;
        }
        stockTick = now;
        // Production only raises stock up to the cap and never lowers stock that is already above
        // it.
        if (stock < cap) {
            stock = Math.min(cap, stock + amount);
        }
    }

    /** Pens within the boundary, as last recorded. */
    public List<BoundingBox> pens() {
        return pens;
    }

    public void setPens(List<BoundingBox> found, long now) {
        pens.clear();
        pens.addAll(found);
        pensTick = now;
    }

    public boolean pensStale(long now, int intervalTicks) {
        // Strictly greater, so a pen list exactly intervalTicks old still counts as fresh.
        return now - pensTick > intervalTicks;
    }

    /** The pen whose interior contains the position, if any. */
    public BoundingBox penContaining(BlockPos pos) {
        // When pens overlap, the first one in list order wins.
        for (BoundingBox box : pens) {
            if (box.isInside(pos)) {
                return box;
            }
        }
        return null;
    }

    /** The pen nearest the position, if any. */
    public BoundingBox nearestPen(BlockPos pos) {
        BoundingBox best = null;
        double bestDist = Double.MAX_VALUE;
        for (BoundingBox box : pens) {
            // Measured from the box center, not from its nearest edge.
            double d = box.getCenter().distSqr(pos);
            if (d < bestDist) {
                bestDist = d;
                best = box;
            }
        }
        return best;
    }

    /** Remembers a fallen figure, forgetting the oldest beyond the cap. */
    public void setMemory(Grave grave, int max) {
        graves.add(grave);
        // When max is zero or less, the list ends up empty, including the grave just added.
        while (graves.size() > max) {
            graves.remove(0);
        }
    }

    /** The oldest grave, if any. */
    public Grave oldestGrave() {
        return graves.isEmpty() ? null : graves.get(0);
    }

    /** Forgets one grave. */
    public void eraseMemory(Grave grave) {
        // Records compare by value, so the first grave with equal fields is removed.
        graves.remove(grave);
    }

    public List<Grave> graves() {
        return graves;
    }

    /**
     * Records a discovery at a position, ignoring near-duplicates and
     * bounding the list.
     */
    public void addDiscovery(BlockPos pos, String what, long now) {
        for (Discovery d : discoveries) {
            // Skips the same kind of find within 16 blocks, compared as a squared distance of 256.
            if (d.pos().distSqr(pos) < 16.0 * 16.0 && d.what().equals(what)) {
                return;
            }
        }
        discoveries.add(new Discovery(pos.immutable(), what, now));
        while (discoveries.size() > MAX_DISCOVERIES) {
            discoveries.remove(0);
        }
    }

    public List<Discovery> discoveries() {
        return discoveries;
    }
}
