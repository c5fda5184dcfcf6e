package com.galdalix.v26_2.village;

import com.galdalix.v26_2.role.VillageRole;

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
 * One village as the villagers have come to understand it: where its centre is, what it lacks,
 * how threatened it feels, and how much stock is left.
 *
 * <p>Threat and stock are deliberately tiny statistics rather than inventories: this is what the
 * village <i>thinks</i> is there.
 */
public final class Village {
    /** The centre the village was created at, packed as a long; it does not follow later moves. */
    private final long key;

    private BlockPos center;

    private Priority priority = Priority.DEVELOP;

    /** Last census summary, role -> count. */
    private final Map<VillageRole, Integer> census = new EnumMap<>(VillageRole.class);

    /** Who is issuing orders this term. */
    private UUID mayor;
    /**
     * Only a successful claimMayor updates this, so the mayor stays in office only by claiming
     * again within 600 ticks.
     */
    private long mayorSeenTick;

    /** Last tick any monster was within the village radius. */
    public static final long NEVER = -1L << 61;
    private long lastThreatTick = Village.NEVER;

    /** Cached for a few ticks so many roles asking at once does one scan. */
    private final List<Monster> threats = new ArrayList<>();
    private long threatsTick = Village.NEVER;

    /** Crude stockpile: a scalar score. */
    private int stock;
    /**
     * Starts at 0, so the first production happens once now reaches the interval.
     */
    private long stockTick;

    /** Where the pens are, cached so nobody rescans the world per animal. */
    private final List<BoundingBox> pens = new ArrayList<>();
    private long pensTick = Village.NEVER;

    /** Recent finds, bounded to {@link #MAX_DISCOVERIES}; the oldest are dropped first. */
    private final List<Discovery> discoveries = new ArrayList<>();

    private static final int MAX_DISCOVERIES = 12;

    public record Discovery(BlockPos pos, String what, long foundTick) { }

    /**
     * The record of one death.
     *
     * <p>Only where, what kind, profession, type and when: enough for the Doctor to bring back
     * someone who looks like the one who was lost.
     */
    public record Grave(BlockPos pos, Grave.Kind kind, String professionId, String typeId, long diedTick) {
        public enum Kind { VILLAGER, GOLEM }
    }

    private final List<Grave> graves = new ArrayList<>();

    /** Bunkhouses built so far. */
    private int bunkhouses;

    public int bunkhouses() { return bunkhouses; }

    public void addBunkhouse() { bunkhouses++; }

    /** Outstanding commissions, by blueprint. */
    private final Set<String> commissioned = new HashSet<>();

    /** @return true if this blueprint is freshly commissioned (was not already outstanding) */
    public boolean commission(String blueprint) {
        return commissioned.add(blueprint);
    }

    public void cancelCommission(String blueprint) {
        commissioned.remove(blueprint);
    }

    public Village(BlockPos center, int startingStock) {
        this.center = center.immutable();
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
     * Crown a mayor, or re-confirm the current one. Anyone may claim the office when it is empty
     * or the current mayor has not been seen for more than 600 ticks, so a lost mayor does not
     * leave the village permanently headless.
     */
    public boolean claimMayor(UUID who, long now) {
        // For example, a mayor last seen at tick 1000 can be replaced by anyone from tick 1601.
        if (mayor == null || mayor.equals(who) || now - mayorSeenTick > 600L) {
            mayor = who;
            mayorSeenTick = now;
            return true;
        }
        return false;
    }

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

    public void reportThreat(long now) {
        lastThreatTick = now;
    }

    public boolean underThreat(long now) {
        // A threat reported at tick 500 counts until tick 699.
        return now - lastThreatTick < 200L;
    }

    /**
     * Who is nearby and hostile, refreshed at most every {@code interval} ticks.
     *
     * <p>Returns the live cache; entries are pruned lazily so a dead zombie does not linger for
     * the rest of the interval.
     */
    public List<Monster> hostiles(ServerLevel world, long now, double radius, double height, int interval) {
        // Within the interval, the cached list is pruned instead of rescanned. Callers hold this
        // same list, and it is cleared on the next refresh.
        if (now - threatsTick < interval) {
            threats.removeIf(h -> !h.isAlive() || h.isRemoved());
            return threats;
        }
        threatsTick = now;
        threats.clear();
        // The box extends radius blocks sideways and height blocks up and down from the centre
        // block.
        AABB box = new AABB(center).inflate(radius, height, radius);
        threats.addAll(world.getEntitiesOfClass(Monster.class, box, h -> h.isAlive() && !h.isRemoved()));
        // A scan that finds monsters also marks a threat, so this feeds underThreat.
        if (!threats.isEmpty()) lastThreatTick = now;
        return threats;
    }

    public boolean contains(net.minecraft.core.BlockPos pos, double radius) {
        // The comparison is inclusive: a position exactly at the radius counts as inside.
        return center.distSqr(pos) <= radius * radius;
    }

    public int stock() {
        return stock;
    }

    public void addStock(int amount) {
        // Fixed ceiling of 512; for example, 500 + 20 gives 512.
        stock = Math.min(stock + amount, 512);
    }

    public boolean takeStock(int amount) {
        // When stock is short, nothing is taken.
        if (stock < amount) return false;
        stock -= amount;
        return true;
    }

    /** Steady regrowth toward {@code cap}, at most once per {@code interval} ticks. */
    public void produce(long now, int interval, int amount, int cap) {
        // With interval 100 and the last run at tick 0, the next run happens at tick 100.
        if (now - stockTick < interval) return;
        stockTick = now;
        // Stock already above the cap is left as it is, not reduced.
        if (stock < cap) stock = Math.min(cap, stock + amount);
    }

    // ---- pens -------------------------------------------------------------------

    public List<BoundingBox> pens() {
        return pens;
    }

    public void setPens(List<BoundingBox> found, long now) {
        pens.clear();
        pens.addAll(found);
        pensTick = now;
    }

    public boolean pensStale(long now, int interval) {
        // pensTick starts at NEVER, so the pens are stale until the first setPens.
        return now - pensTick > interval;
    }

    /** The pen that contains {@code pos}, if any. */
    public BoundingBox penContaining(BlockPos pos) {
        for (BoundingBox box : pens) {
            // If pens overlap, the first one in list order wins.
            if (box.isInside(pos)) return box;
        }
        return null;
    }

    /** The pen whose centre is nearest to {@code pos}, or null if there are none. */
    public BoundingBox nearestPen(BlockPos pos) {
        BoundingBox best = null;
        double bestDist = Double.MAX_VALUE;
        for (BoundingBox box : pens) {
            double d = box.getCenter().distSqr(pos);
            if (d < bestDist) {
                bestDist = d;
                best = box;
            }
        }
        return best;
    }

    // ---- memory -----------------------------------------------------------------

    public void setMemory(Grave grave, int max) {
        // Index 0 is the oldest grave and is evicted first; a max of 0 or less keeps nothing.
        graves.add(grave);
        while (graves.size() > max) graves.remove(0);
    }

    /** The grave that has waited longest -- the one most at risk of being forgotten. */
    public Grave oldestGrave() {
        return graves.isEmpty() ? null : graves.get(0);
    }

    /** Drop a record once acted on, so it is not acted on twice. */
    public void eraseMemory(Grave grave) {
        // Removes the first record equal to this one by value.
        graves.remove(grave);
    }

    public List<Grave> graves() {
        return graves;
    }

    // ---- discoveries ------------------------------------------------------------

    /** Record a find, once. A find of the same kind close to a known one is ignored. */
    public void addDiscovery(BlockPos pos, String what, long now) {
        for (Discovery d : discoveries) {
            // 256 is 16 squared. Finds of different kinds may sit close together.
            if (d.pos().distSqr(pos) < 256.0 && d.what().equals(what)) return; // within 16 blocks
        }
        discoveries.add(new Discovery(pos.immutable(), what, now));
        while (discoveries.size() > MAX_DISCOVERIES) discoveries.remove(0);
    }

    public List<Discovery> discoveries() {
        return discoveries;
    }
}
