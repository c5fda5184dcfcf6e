package com.galdalix.v1_21_1_mojmap.village;

import com.galdalix.v1_21_1_mojmap.role.VillageRole;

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
 * A village — a region of the world governed as a single economy.
 *
 * <p>A {@code Village} is little more than an anchor plus caches: its agenda, census, mayor lease,
 * threat scan, stockpile, livestock pens, discoveries, graves and commissioned blueprints.</p>
 */
public final class Village {
    /** One discovered thing in the village's memory. */
    public record Discovery(BlockPos pos, String what, long foundTick) {}

    /**
     * Graves compare by value, so erasing one removes the first record with equal fields.
     */
    public record Grave(BlockPos pos, Kind kind, String professionId, String typeId, long diedTick) {
        public enum Kind { VILLAGER, GOLEM }
    }

    private static final int MAX_DISCOVERIES = 12;

    /**
     * Fixed at founding; moving the center later does not change it.
     */
    private final long key; // packed anchor position, the stable identity
    private BlockPos center;

    private Priority priority = Priority.DEVELOP;
    private final Map<VillageRole, Integer> census = new EnumMap<>(VillageRole.class);

    private UUID mayor;                 // current governor, leased not owned
    private long mayorSeenTick;

    /** The last time something hostile was seen inside this village. */
    public static final long NEVER = Long.MIN_VALUE / 4;
    private long lastThreatTick = NEVER;

    /** Hostiles found inside this village last scan. */
    private final List<Monster> threats = new ArrayList<>();
    private long threatsTick = NEVER;

    private int stock;
    /**
     * Starts at 0, so the first production waits until the game time reaches one interval.
     */
    private long stockTick;

    /** Livestock pen volumes, re-scanned only occasionally. */
    private final List<BoundingBox> pens = new ArrayList<>();
    private long pensTick = NEVER;

    /** What has been discovered around this village. */
    private final List<Discovery> discoveries = new ArrayList<>();

    /** How many bunkhouses have been added. */
    private int bunkhouses;

    /** Blueprints the village has chosen to build, each at most once at a time. */
    private final Set<String> commissioned = new HashSet<>();

    /** Bodies the village remembers, oldest first. */
    private final List<Grave> graves = new ArrayList<>();

    public int bunkhouses() {
        return bunkhouses;
    }

    public void addBunkhouse() {
        bunkhouses++;
    }

    /**
     * False if the blueprint is already commissioned; nothing changes then.
     */
    public boolean commission(String blueprintId) {
        return commissioned.add(blueprintId);
    }

    /** Drop a commission so the blueprint can be commissioned again. */
    public void cancelCommission(String blueprintId) {
        commissioned.remove(blueprintId);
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

    public void updateCenter(BlockPos center) {
        this.center = center.immutable();
    }

    public Priority priority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    // ---- mayor lease ----

    public UUID mayor() {
        return mayor;
    }

    /**
     * Elect {@code villager} mayor, or refresh a lease they already hold. Another villager's lease
     * is respected until it has gone more than 600 ticks without being refreshed.
     */
    public boolean claimMayor(UUID villager, long now) {
        // The lease lapses after more than 600 ticks without a refresh. Seen at 1000, another
        // villager can take it from tick 1601.
        if (mayor == null || mayor.equals(villager) || now - mayorSeenTick > 600) {
            mayor = villager;
            mayorSeenTick = now;
            return true;
        }
        return false;
    }

    // ---- census & threat ----

    public void setCensus(Map<VillageRole, Integer> counts) {
        census.clear();
        // Replaces the whole census; a role missing from counts then counts as 0.
        census.putAll(counts);
    }

    public int count(VillageRole role) {
        return census.getOrDefault(role, 0);
    }

    public Map<VillageRole, Integer> census() {
        // The live map is returned, and the next setCensus changes it.
        return census;
    }

    /** Record that something hostile was seen inside this village. */
    public void reportThreat(long now) {
        lastThreatTick = now;
    }

    public boolean underThreat(long now) {
        // A threat lasts 200 ticks: reported at 5000, this is true up to 5199.
        return now - lastThreatTick < 200;
    }

    /**
     * Hostiles currently inside this village. Within {@code ttl} ticks of the last scan the cached
     * list is served, pruned of dead or removed entries; otherwise the area is scanned again.
     */
    public List<Monster> hostiles(ServerLevel world, long now, double radius, double vertical, int ttl) {
        // Within ttl only dead or removed entries are pruned, and newcomers wait for the next
        // scan. A ttl of 0 or less always rescans.
        if (now - threatsTick < ttl) {
            threats.removeIf(m -> !m.isAlive() || m.isRemoved());
            // This is the internal list, which the next scan clears and refills.
            return threats;
        }
        threatsTick = now;
        threats.clear();
        // The box spans radius sideways and vertical up and down around the center block.
        AABB box = new AABB(center).inflate(radius, vertical, radius);
        threats.addAll(world.getEntitiesOfClass(Monster.class, box, m -> m.isAlive() && !m.isRemoved()));
        if (!threats.isEmpty()) {
            // A scan that finds hostiles also counts as a report, keeping underThreat true.
            lastThreatTick = now;
        }
        return threats;
    }

    public boolean contains(BlockPos pos, double radius) {
        // Uses straight-line distance including height, with the boundary inclusive.
        return center.distSqr(pos) <= radius * radius;
    }

    // ---- stock ----

    public int stock() {
        return stock;
    }

    public void addStock(int amount) {
        stock = Math.min(stock + amount, 512);
    }

    /** Spend from the stockpile; refuses (and takes nothing) if it cannot all be paid. */
    public boolean takeStock(int amount) {
        // All or nothing: a short stockpile keeps its amount.
        if (stock < amount) {
            return false;
        }
        stock -= amount;
        return true;
    }

    /**
     * Slow ambient production: once per {@code interval} ticks, add {@code amount} to the
     * stockpile, up to {@code cap}.
     */
    public void produce(long now, int interval, int amount, int cap) {
        // The timer restarts even when the stock is already at cap.
        if (now - stockTick < interval) {
            return;
        }
        stockTick = now;
        if (stock < cap) {
            // Clamped to cap: stock 95, amount 10, cap 100 gives 100.
            stock = Math.min(cap, stock + amount);
        }
    }

    // ---- livestock pens ----

    public List<BoundingBox> pens() {
        return pens;
    }

    public void setPens(List<BoundingBox> found, long now) {
        pens.clear();
        pens.addAll(found);
        pensTick = now;
    }

    public boolean pensStale(long now, int interval) {
        // pensTick starts at NEVER, so pens are stale until first set.
        return now - pensTick > interval;
    }

    public BoundingBox penContaining(BlockPos pos) {
        for (BoundingBox p : pens) {
            // The first pen in list order wins where pens overlap.
            if (p.isInside(pos)) {
                return p;
            }
        }
        return null;
    }

    public BoundingBox nearestPen(BlockPos pos) {
        BoundingBox best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BoundingBox p : pens) {
            // Distance is measured to the pen's center, not its nearest edge.
            double d = p.getCenter().distSqr(pos);
            if (d < bestDistance) {
                bestDistance = d;
                best = p;
            }
        }
        return best;
    }

    // ---- memory ----

    public void setMemory(Grave grave, int max) {
        // Evicts the oldest until size is within max; a max of 0 or less keeps nothing.
        graves.add(grave);
        while (graves.size() > max) {
            graves.remove(0);
        }
    }

    /** The oldest remembered grave, or null if there is none. */
    public Grave oldestGrave() {
        return graves.isEmpty() ? null : graves.get(0);
    }

    /** Forget this grave. */
    public void eraseMemory(Grave grave) {
        graves.remove(grave);
    }

    /** Oldest first. */
    public List<Grave> graves() {
        return graves;
    }

    public void addDiscovery(BlockPos pos, String what, long now) {
        for (Discovery d : discoveries) {
            // The same kind of discovery within 16 blocks (strictly less) is a duplicate and is
            // skipped.
            if (d.pos().distSqr(pos) < 16.0 * 16.0 && d.what().equals(what)) return;
        }
        // Only the 12 newest discoveries are kept; the oldest go first.
        discoveries.add(new Discovery(pos.immutable(), what, now));
        while (discoveries.size() > MAX_DISCOVERIES) discoveries.remove(0);
    }

    public List<Discovery> discoveries() {
        return discoveries;
    }
}
