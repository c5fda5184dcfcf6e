package com.galdalix.village;

import com.galdalix.role.VillageRole;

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
 * One settlement keyed to its centre position, shared by the villagers in its reach.
 *
 * <p>Everything time-gated takes the game tick as a plain {@code long}.
 */
public final class Village {

    // ======================== identity ========================

    private final long key;
    private class_2338 center;

    public Village(class_2338 center, int startingStock) {
        this.center = center.method_10062();
        // The key is fixed from the first centre; updateCenter moves the centre but never the key.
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

    // ======================== mayor & priority ========================

    private Priority priority = Priority.DEVELOP;

    public Priority priority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    private final Map<VillageRole, Integer> census = new EnumMap<>(VillageRole.class);
    private UUID mayor;
    private long mayorSeenTick;

    public UUID mayor() {
        return mayor;
    }

    /**
     * Takes the mayoralty if the seat is vacant or its holder has not claimed it
     * for more than 600 ticks. Returns whether {@code who} now holds it.
     */
    public boolean claimMayor(UUID who, long now) {
        // Only a different holder seen within 600 ticks blocks the claim; e.g. seen at 1000, a
        // rival fails at 1600 and wins at 1601. The holder re-claiming refreshes the timer.
        if (mayor != null && !mayor.equals(who) && now - mayorSeenTick <= 600L) {
            return false;
        }
        this.mayor = who;
        this.mayorSeenTick = now;
        return true;
    }

    public void setCensus(Map<VillageRole, Integer> counts) {
        census.clear();
        census.putAll(counts);
    }

    public int count(VillageRole role) {
        return census.getOrDefault(role, 0);
    }

    /**
     * Returns the live map; setCensus replaces its contents in place.
     */
    public Map<VillageRole, Integer> census() {
        return census;
    }

    // ======================== threat ========================

    public static final long NEVER = Long.MIN_VALUE / 4;

    /**
     * NEVER is a quarter of Long.MIN_VALUE so that now minus NEVER cannot overflow for ordinary
     * ticks, and underThreat stays false until the first report.
     */
    private long lastThreatTick = NEVER;

    /** Marks the village as threatened at {@code now}. */
    public void reportThreat(long now) {
        this.lastThreatTick = now;
    }

    public boolean underThreat(long now) {
        // A threat lasts 200 ticks: reported at 500, the village is still threatened at 699 but
        // not at 700.
        return now - lastThreatTick < 200L;
    }

    private final List<class_1588> threats = new ArrayList<>();
    private long threatsTick = NEVER;

    /**
     * Hostiles in a box around the centre, rescanned at most once per
     * {@code interval} ticks. Between scans the list is pruned to entities that
     * are still alive and loaded.
     */
    public List<class_1588> hostiles(class_3218 level, long now, double radius, double vHeight, int interval) {
        // The same list object is returned every time and is refilled by the next scan, so callers
        // must not keep it across scans.
        if (now - threatsTick < interval) {
            threats.removeIf(h -> !h.method_5805() || h.method_31481());
            return threats;
        }
        this.threatsTick = now;
        threats.clear();
        class_238 box = new class_238(center).method_1009(radius, vHeight, radius);
        threats.addAll(level.method_8390(class_1588.class, box, h -> h.method_5805() && !h.method_31481()));
        // Any hostile found by a scan counts as a threat report.
        if (!threats.isEmpty()) this.lastThreatTick = now;
        return threats;
    }

    // ======================== bounds ========================

    /** Whether {@code pos} lies within {@code radius} of the centre. */
    public boolean contains(class_2338 pos, double radius) {
        return center.method_10262(pos) <= radius * radius;
    }

    // ======================== stock ========================

    private int stock;
    /**
     * stockTick starts at 0, so the first production waits until now reaches interval.
     */
    private long stockTick;

    public int stock() {
        return stock;
    }

    public void addStock(int amount) {
        // 512 is a hard ceiling, independent of the cap passed to produce.
        this.stock = Math.min(this.stock + amount, 512);
    }

    public boolean takeStock(int amount) {
        // All or nothing: with too little stock, none is taken.
        if (this.stock < amount) return false;
        this.stock -= amount;
        return true;
    }

    /**
     * Produces {@code amount} stock, up to {@code cap}, at most once per
     * {@code interval} ticks.
     */
    public void produce(long now, int interval, int amount, int cap) {
        if (now - stockTick < interval) return;
        this.stockTick = now;
        // Stock already above cap is left as it is, not reduced.
        if (stock < cap) stock = Math.min(cap, stock + amount);
    }

    // ======================== pens ========================

    private final List<class_3341> pens = new ArrayList<>();
    /**
     * Starting at NEVER keeps the pens stale until they are first set.
     */
    private long pensTick = NEVER;

    public List<class_3341> pens() {
        return pens;
    }

    public void setPens(List<class_3341> found, long now) {
        pens.clear();
        pens.addAll(found);
        this.pensTick = now;
    }

    public boolean pensStale(long now, int interval) {
        return now - pensTick > interval;
    }

    public class_3341 penContaining(class_2338 pos) {
        for (class_3341 b : pens) {
            if (b.method_14662(pos)) return b;
        }
        return null;
    }

    public class_3341 nearestPen(class_2338 pos) {
        class_3341 best = null;
        double bestD = Double.MAX_VALUE;
        for (class_3341 b : pens) {
            double d = b.method_22874().method_10262(pos);
            if (d < bestD) {
                bestD = d;
                best = b;
            }
        }
        // Null when there are no pens; on a tie the earlier pen is kept.
        return best;
    }

    // ======================== memory (graves) ========================

    /** What a death left behind, enough for the Doctor to call one worker back. */
    public record Grave(class_2338 pos, Kind kind, String professionId, String typeId, long diedTick) {
        public enum Kind { VILLAGER, GOLEM }
    }

    private final List<Grave> graves = new ArrayList<>();

    public void setMemory(Grave grave, int max) {
        graves.add(grave);
        // The oldest graves sit at the front and are dropped first; a max of zero or less keeps
        // none.
        while (graves.size() > max) {
            graves.remove(0);
        }
    }

    public Grave oldestGrave() {
        return graves.isEmpty() ? null : graves.get(0);
    }

    /** Forgets a grave. */
    public void eraseMemory(Grave grave) {
        // Removes the first equal record, so graves with identical fields cannot be told apart.
        graves.remove(grave);
    }

    public List<Grave> graves() {
        return graves;
    }

    // ======================== discoveries ========================

    /** Something found and reported to the village. */
    public record Discovery(class_2338 pos, String what, long foundTick) {}

    private static final int MAX_DISCOVERIES = 12;
    private final List<Discovery> discoveries = new ArrayList<>();

    /** Shares a discovery. One of the same kind within 16 blocks of a known one is ignored. */
    public void addDiscovery(class_2338 pos, String what, long now) {
        for (Discovery d : discoveries) {
            // 256 is 16 squared, so a match strictly closer than 16 blocks counts as a duplicate.
            if (d.pos().method_10262(pos) < 256.0D && d.what().equals(what)) return;
        }
        discoveries.add(new Discovery(pos.method_10062(), what, now));
        while (discoveries.size() > MAX_DISCOVERIES) discoveries.remove(0);
    }

    public List<Discovery> discoveries() {
        return discoveries;
    }

    private int bunkhouses;

    public int bunkhouses() {
        return bunkhouses;
    }

    public void addBunkhouse() {
        this.bunkhouses++;
    }

    // ====================== the plan ======================

    private final Set<String> commissioned = new HashSet<>();

    public boolean commission(String blueprint) {
        // False when the blueprint is already commissioned.
        return commissioned.add(blueprint);
    }

    public void cancelCommission(String blueprint) {
        commissioned.remove(blueprint);
    }
}
