package com.galdalix.v1_21_1_fabric.village;

import com.galdalix.v1_21_1_fabric.role.VillageRole;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1588;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import net.minecraft.class_3341;

/**
 * One village's state. Held by the registry, mutated by different villagers' work at
 * different cadences.
 */
public final class Village {
    /** A remembered resident death. */
    public record Grave(class_2338 pos, Kind kind, String professionId, String typeId, long diedTick) {
        public enum Kind { VILLAGER, GOLEM }
    }

    /** A recorded find: where, what, and when. */
    public record Discovery(class_2338 pos, String what, long foundTick) {}
    private static final int MAX_DISCOVERIES = 12;

    /**
     * Fixed from the first center. updateCenter moves center but never this key.
     */
    private final long key; // packed center
    private class_2338 center;
    private Priority priority = Priority.DEVELOP;
    private final Map<VillageRole, Integer>
            census = new EnumMap<>(VillageRole.class);

    private UUID mayor;
    private long mayorSeenTick;

    /** Claim or renew the mayor seat. Renewals are free; a takeover needs the
     *  incumbent's lease to have lapsed. */
    public boolean claimMayor(UUID who, long now) {
        // A lease lasts 600 ticks: seen at 1000, another claimant wins only from tick 1601 on. An
        // empty seat or the same UUID always wins and refreshes the lease.
        if (mayor == null || mayor.equals(who) || now - mayorSeenTick > 600L) {
            mayor = who;
            mayorSeenTick = now;
            return true;
        }
        return false;
    }

    public UUID mayor() { return mayor; }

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

    /**
     * NEVER is a quarter of Long.MIN_VALUE, so now - NEVER stays positive without wrapping.
     * underThreat is therefore false until the first report.
     */
    private long lastThreatTick = NEVER;

    /** Sentinel tick for "never happened". */
    public static final long NEVER = Long.MIN_VALUE / 4;

    // -- threat intel: one scan per interval, shared by every resident. --
    private final List<class_1588> threats = new ArrayList<>();
    private long threatsTick = NEVER;

    private int stock;
    /**
     * Starts at 0, not NEVER, so the first production waits one interval from tick 0.
     */
    private long stockTick;

    /** Detected animal pens and when they were last refreshed. */
    private final List<class_3341> pens = new ArrayList<>();
    private long pensTick = NEVER;

    /** Scouts' finds: where and what. */
    private final List<Discovery> discoveries = new ArrayList<>();

    /** Death memories awaiting the Doctor, oldest first, capped per village. */
    private final List<Grave> graves = new ArrayList<>();

    // -- Architect's hand: pending commissions, by blueprint name; a blueprint
    //    is never commissioned twice unless cancelled. --
    private final Set<String> commissioned = new HashSet<>();

    /**
     * Returns false when the blueprint is already pending, so the result works as a one-time
     * claim.
     */
    public boolean commission(String blueprint) { return commissioned.add(blueprint); }
    public void cancelCommission(String blueprint) { commissioned.remove(blueprint); }

    /** Count of finished bunkhouses. */
    private int bunkhouses;
    public int bunkhouses() { return bunkhouses; }
    public void addBunkhouse() { bunkhouses++; }

    public Village(class_2338 center, int startingStock) {
        this.center = center.method_10062();
        this.key = this.center.method_10063();
        this.stock = startingStock;
    }

    public long key() {
        return key;
    }

    public class_2338 center() {
        return center;
    }

    public void updateCenter(class_2338 pos) {
        this.center = pos.method_10062();
    }

    public Priority priority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public void reportThreat(long now) {
        lastThreatTick = now;
    }

    public boolean underThreat(long now) {
        // A report lasts 200 ticks: reported at 1000, this holds through tick 1199.
        return now - lastThreatTick < 200L;
    }

    /**
     * Shared hostile scan: one search per {@code interval} ticks for the whole village,
     * instead of every resident polling.
     */
    public List<class_1588> hostiles(class_3218 world, long now, double radius, double height, int interval) {
        // Within an interval the cache is only pruned, never refilled, so new hostiles appear only
        // at the next scan. Callers get the live cache, which is cleared on every scan.
        if (now - threatsTick < interval) {
            // Between scans: prune the dead/despawned so stale entries live at most one
            // interval.
            threats.removeIf(h -> !h.method_5805() || h.method_31481());
            return threats;
        }
        threatsTick = now;
        threats.clear();
        class_238 box = new class_238(center).method_1009(radius, height, radius);
        threats.addAll(world.method_8390(class_1588.class, box,
                h -> h.method_5805() && !h.method_31481()));
        if (!threats.isEmpty()) lastThreatTick = now; // any sighting counts as a threat
        return threats;
    }

    public boolean contains(class_2338 pos, double radius) {
        // Compares squared distances, so radius 32 accepts a squared distance up to 1024.
        return center.method_10262(pos) <= radius * radius;
    }

    // ---- stockpile ---------------------------------------------------------

    public int stock() {
        return stock;
    }

    public void addStock(int amount) {
        // Capped at a fixed 512, independent of the cap passed to produce.
        stock = Math.min(stock + amount, 512);
    }

    public boolean takeStock(int amount) {
        // All or nothing: a short stock is left untouched and the call returns false.
        if (stock < amount) return false;
        stock -= amount;
        return true;
    }

    /** Slow automatic restock, at most once per {@code interval}, up to {@code cap}. */
    public void produce(long now, int interval, int amount, int cap) {
        // The tick advances whenever an interval has passed, even when stock is already at cap.
        if (now - stockTick < interval) return;
        stockTick = now;
        // E.g. stock 95, amount 10 and cap 100 give 100. Stock already above cap from addStock is
        // left as is.
        if (stock < cap) stock = Math.min(cap, stock + amount);
    }

    // ---- pen memory ----------------------------------------------------------

    public List<class_3341> pens() {
        return pens;
    }

    public void setPens(List<class_3341> found, long now) {
        pens.clear();
        pens.addAll(found);
        pensTick = now;
    }

    public boolean pensStale(long now, int interval) {
        // pensTick starts at NEVER, so pens are stale on the first check.
        return now - pensTick > interval;
    }

    public class_3341 penContaining(class_2338 pos) {
        for (class_3341 box : pens) {
            if (box.method_14662(pos)) return box;
        }
        return null;
    }

    public class_3341 nearestPen(class_2338 pos) {
        // Returns null when no pens are known. Ties keep the earlier pen.
        class_3341 best = null;
        double bestDist = Double.MAX_VALUE;
        for (class_3341 box : pens) {
            double d = box.method_22874().method_10262(pos);
            if (d < bestDist) {
                bestDist = d;
                best = box;
            }
        }
        return best;
    }

    // ---- death memory: the Doctor's raw material ----------------------------

    /** File a death, oldest evicted beyond {@code max}. */
    public void setMemory(Grave grave, int max) {
        // Duplicates are kept. A max of 0 keeps nothing.
        graves.add(grave);
        while (graves.size() > max) graves.remove(0);
    }

    public Grave oldestGrave() {
        return graves.isEmpty() ? null : graves.get(0);
    }

    /** Forget a death that is no longer needed. */
    public void eraseMemory(Grave grave) {
        // Removes the first equal record. Records compare by all fields, so an equal copy removes
        // it too.
        graves.remove(grave);
    }

    public List<Grave> graves() {
        return graves;
    }

    // ---- scout intel ---------------------------------------------------------

    /** Record a find once per place and kind; the oldest finds are evicted beyond the cap. */
    public void addDiscovery(class_2338 pos, String what, long now) {
        for (Discovery d : discoveries) {
            // A squared distance under 256 means within 16 blocks. A find of the same kind 15
            // blocks away is a duplicate, one 16 blocks away is not.
            if (d.pos().method_10262(pos) < 256 && d.what().equals(what)) return;
        }
        discoveries.add(new Discovery(pos.method_10062(), what, now));
        while (discoveries.size() > MAX_DISCOVERIES) discoveries.remove(0);
    }

    public List<Discovery> discoveries() {
        return discoveries;
    }
}
