package com.galdalix.v1_21_8_fabric.village;

import com.galdalix.v1_21_8_fabric.role.VillageRole;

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
 * A village: anchor, condition and the few live facts the plan runs on.
 * All state here is kept in memory only.
 */
public final class Village {

    public record Discovery(class_2338 pos, String what, long foundTick) {
    }

    public record Grave(class_2338 pos, Grave.Kind kind, String professionId, String typeId,
                        long diedTick) {
        public enum Kind { VILLAGER, GOLEM }
    }

    private static final int MAX_DISCOVERIES = 12;

    private final long key;
    private class_2338 center;
    private Priority priority = Priority.DEVELOP;

    private final Map<VillageRole, Integer> census = new EnumMap<>(VillageRole.class);
    private UUID mayor;
    private long mayorSeenTick;
    /**
     * A quarter of Long.MIN_VALUE keeps now - NEVER from overflowing, so a stale tick always reads
     * as long ago and never wraps to look fresh.
     */
    public static final long NEVER = Long.MIN_VALUE / 4;
    private long lastThreatTick = NEVER;

    private final List<class_1588> threats = new ArrayList<>();
    private long threatsTick = NEVER;

    private int stock;
    /**
     * Starts at 0, not NEVER, so the first production waits until now reaches the interval.
     */
    private long stockTick;

    private final List<class_3341> pens = new ArrayList<>();
    private long pensTick = NEVER;
    private final List<Discovery> discoveries = new ArrayList<>();
    private final List<Grave> graves = new ArrayList<>();
    private final Set<String> commissioned = new HashSet<>();
    private int bunkhouses;

    public int bunkhouses() {
        return bunkhouses;
    }

    public void addBunkhouse() {
        bunkhouses++;
    }

    /** One blueprint has one commission in flight; {@code true} when granted. */
    public boolean commission(String blueprint) {
        // Returns false while the blueprint is already in flight; only cancelCommission frees it
        // again.
        return commissioned.add(blueprint);
    }

    public void cancelCommission(String blueprint) {
        commissioned.remove(blueprint);
    }

    public Village(class_2338 center, int startingStock) {
        this.center = center.method_10062();
        // The key is fixed from the founding center; updateCenter later moves the center but never
        // the key.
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

    public UUID mayor() {
        return mayor;
    }

    /** Granted when there is no mayor, it is the same one, or the old one has not been seen for 600 ticks. */
    public boolean claimMayor(UUID who, long now) {
        // Strictly more than 600 ticks: at exactly 600 the old mayor still holds. A claim by the
        // current mayor refreshes its seen tick.
        if (mayor == null || mayor.equals(who) || now - mayorSeenTick > 600) {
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
        // With lastThreatTick at NEVER this is false until a threat is reported.
        return now - lastThreatTick < 200;
    }

    /**
     * Living hostiles within {@code radius} of the center, refreshed at most
     * every {@code interval} ticks; between refreshes the cached list is only
     * pruned of dead or removed entries. A non-empty refresh counts as a threat.
     */
    public List<class_1588> hostiles(class_3218 world, long now, double radius, double height,
                                     int interval) {
        // Between refreshes no new hostiles are found. The returned list is the internal one, so
        // callers see later pruning and refills.
        if (now - threatsTick < interval) {
            threats.removeIf(h -> !h.method_5805() || h.method_31481());
            return threats;
        }
        threatsTick = now;
        threats.clear();
        class_238 box = new class_238(center).method_1009(radius, height, radius);
        threats.addAll(world.method_8390(class_1588.class, box, h -> h.method_5805() && !h.method_31481()));
        // An empty refresh leaves lastThreatTick as it was; the threat only expires through the
        // 200-tick window.
        if (!threats.isEmpty()) lastThreatTick = now;
        return threats;
    }

    public boolean contains(class_2338 pos, double radius) {
        // Compared against radius squared; a position exactly on the boundary counts as inside.
        return center.method_10262(pos) <= radius * radius;
    }

    public int stock() {
        return stock;
    }

    public void addStock(int amount) {
        // Hard ceiling of 512 regardless of the produce cap; e.g. 500 + 20 gives 512. A stock
        // already above 512 is pulled down to it.
        stock = Math.min(stock + amount, 512);
    }

    public boolean takeStock(int amount) {
        if (stock < amount) return false;
        stock -= amount;
        return true;
    }

    /**
     * Adds {@code amount} to the stock once every {@code interval} ticks,
     * never raising it above {@code cap}.
     */
    public void produce(long now, int interval, int amount, int cap) {
        if (now - stockTick < interval) return;
        stockTick = now;
        // A stock above the cap is left as is, never lowered; cap 100, stock 95, amount 10 gives
        // 100. The tick advances even at the cap, so the interval restarts.
        if (stock < cap) stock = Math.min(cap, stock + amount);
    }

    public List<class_3341> pens() {
        return pens;
    }

    public void setPens(List<class_3341> found, long now) {
        pens.clear();
        pens.addAll(found);
        pensTick = now;
    }

    public boolean pensStale(long now, int interval) {
        // pensTick starts at NEVER, so pens read as stale until setPens runs.
        return now - pensTick > interval;
    }

    public class_3341 penContaining(class_2338 pos) {
        for (class_3341 box : pens) {
            // Overlapping pens resolve to the first one in list order.
            if (box.method_14662(pos)) return box;
        }
        return null;
    }

    public class_3341 nearestPen(class_2338 pos) {
        class_3341 best = null;
        double bestDist = Double.MAX_VALUE;
        for (class_3341 box : pens) {
            double d = box.method_22874().method_10262(pos);
            // Strict comparison keeps the earlier pen on a tie; null when there are no pens.
            if (d < bestDist) { bestDist = d; best = box; }
        }
        return best;
    }

    /** Remember a death; the oldest graves are dropped beyond {@code max}. */
    public void setMemory(Grave grave, int max) {
        // Index 0 is the oldest grave. A max of zero or less leaves the list empty.
        graves.add(grave);
        while (graves.size() > max) graves.remove(0);
    }

    public Grave oldestGrave() {
        return graves.isEmpty() ? null : graves.get(0);
    }

    /** Forget a grave. */
    public void eraseMemory(Grave grave) {
        // Record equality compares every field, so only the first fully equal grave is removed.
        graves.remove(grave);
    }

    public List<Grave> graves() {
        return graves;
    }

    /** Skips a find of the same kind within 16 blocks of a known one. */
    public void addDiscovery(class_2338 pos, String what, long now) {
        for (Discovery d : discoveries) {
            // The distance must be under 256, which is 16 squared; a different kind at the same
            // spot is still added. Past 12, the oldest entry is dropped.
            if (d.pos().method_10262(pos) < 16 * 16 && d.what().equals(what)) return;
        }
        discoveries.add(new Discovery(pos.method_10062(), what, now));
        while (discoveries.size() > MAX_DISCOVERIES) discoveries.remove(0);
    }

    public List<Discovery> discoveries() {
        return discoveries;
    }
}
