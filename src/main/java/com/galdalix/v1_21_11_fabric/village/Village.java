/*
 * Holds the mutable state of one village, which VillageRegistry creates and other code reads and
 * updates as ticks pass: a fixed key and movable centre, the current Priority, a mayor seat, role
 * counts, a cached hostile scan, capped stock, cached pen boxes, a queue of graves, commissioned
 * blueprints and a list of discoveries. Several caches compare a caller-supplied now against their
 * last tick, so callers pass the current tick. The collection getters return the internal lists
 * and map themselves, so changes made through them show up here.
 */
package com.galdalix.v1_21_11_fabric.village;

import com.galdalix.v1_21_11_fabric.role.VillageRole;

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
 * Everything one village knows, shared by all of its roles.
 */
public final class Village {
    /**
     * Cap on stored discoveries; addDiscovery drops the oldest beyond it.
     */
    private static final int MAX_DISCOVERIES = 12;

    // ---- identity ------------------------------------------------------

    private final long key;
    private class_2338 center;

    public Village(class_2338 center, int startingStock) {
        this.center = center.method_10062();
        // The key comes from the centre given here, and updateCenter does not change it, so it
        // keeps identifying the village after its centre moves.
        this.key = this.center.method_10063();
        this.stock = startingStock;
    }

    public long key() { return key; }
    public class_2338 center() { return center; }
    public void updateCenter(class_2338 pos) { this.center = pos.method_10062(); }

    // ---- the goal ------------------------------------------------------

    private Priority priority = Priority.DEVELOP;

    public Priority priority() { return priority; }
    public void setPriority(Priority priority) { this.priority = priority; }

    // ---- census --------------------------------------------------------

    /** The current mayor and the tick it last claimed the seat. */
    private UUID mayor;
    private long mayorSeenTick;
    /**
     * Sentinel for a tick that never happened; a quarter of Long.MIN_VALUE keeps now - NEVER from
     * overflowing for ordinary tick values, so every interval check reads it as long ago.
     */
    public static final long NEVER = Long.MIN_VALUE / 4;

    public UUID mayor() { return mayor; }

    /** Claim or renew the seat. False when another mayor held it recently. */
    public boolean claimMayor(UUID who, long now) {
        // Another UUID is refused while the holder renewed within 600 ticks: a mayor seen at 1000
        // blocks a rival at 1600, and the rival takes the seat at 1601. The same UUID always
        // renews.
        if (mayor != null && !mayor.equals(who) && now - mayorSeenTick <= 600L) return false;
        mayor = who;
        mayorSeenTick = now;
        return true;
    }

    private final Map<VillageRole, Integer> census = new EnumMap<>(VillageRole.class);

    public void setCensus(Map<VillageRole, Integer> counts) {
        // Replaces all counts; roles missing from the new map read as 0 through count.
        census.clear();
        census.putAll(counts);
    }

    public int count(VillageRole role) {
        return census.getOrDefault(role, 0);
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<VillageRole, Integer> census() {
        return census;
    }

    // ---- danger --------------------------------------------------------

    private long lastThreatTick = NEVER;
    private final List<class_1588> threats = new ArrayList<>();
    private long threatsTick = NEVER;

    /** The village counts as under threat for 10 seconds after this. */
    public void reportThreat(long now) {
        lastThreatTick = now;
    }

    public boolean underThreat(long now) {
        // 200 ticks: a threat reported at tick 100 keeps this true through tick 299 and false from
        // 300.
        return now - lastThreatTick < 10 * 20L;
    }

    /**
     * Hostiles near the centre, re-scanned at most every {@code interval} ticks.
     * Finding any reports a threat to the village as a side effect.
     */
    public List<class_1588> hostiles(class_3218 world, long now, double radius, double height, int interval) {
        // Between scans the cached list is only pruned of entities failing the liveness checks,
        // never extended, so newcomers appear at the next scan; threatsTick starts at NEVER, so
        // the first call scans.
        if (now - threatsTick < interval) {
            threats.removeIf(h -> !h.method_5805() || h.method_31481());
            return threats;
        }
        threatsTick = now;
        threats.clear();
        class_238 box = new class_238(center).method_1009(radius, height, radius);
        threats.addAll(world.method_8390(class_1588.class, box, h -> h.method_5805() && !h.method_31481()));
        // Only a non-empty scan refreshes lastThreatTick; an empty scan leaves an earlier report
        // in force.
        if (!threats.isEmpty()) lastThreatTick = now;
        return threats;
    }

    public boolean contains(class_2338 pos, double radius) {
        // Compares squared distances, so a position exactly at radius counts as inside.
        return center.method_10262(pos) <= radius * radius;
    }

    // ---- stock ---------------------------------------------------------

    private int stock;
    private long stockTick;

    public int stock() {
        return stock;
    }

    public void addStock(int amount) {
        // Clamps at 512 whatever cap produce uses.
        stock = Math.min(stock + amount, 512);
    }

    public boolean takeStock(int amount) {
        // All or nothing: a shortfall leaves stock unchanged and returns false.
        if (stock < amount) return false;
        stock -= amount;
        return true;
    }

    /** Periodic production, up to {@code cap}. */
    public void produce(long now, int interval, int amount, int cap) {
        // stockTick starts at 0, so the first production waits until now reaches interval.
        if (now - stockTick < interval) return;
        stockTick = now;
        // Tops up without passing cap and never lowers stock already above it: cap 64, stock 60,
        // amount 10 gives 64, while stock 70 stays 70.
        if (stock < cap) stock = Math.min(cap, stock + amount);
    }

    // ---- pens ----------------------------------------------------------

    private final List<class_3341> pens = new ArrayList<>();
    private long pensTick = NEVER;

    public List<class_3341> pens() {
        return pens;
    }

    public void setPens(List<class_3341> found, long now) {
        pens.clear();
        pens.addAll(found);
        pensTick = now;
    }

    public boolean pensStale(long now, int interval) {
        // pensTick starts at NEVER, so pens count as stale until setPens is first called.
        return now - pensTick > interval;
    }

    public class_3341 penContaining(class_2338 pos) {
        for (class_3341 box : pens) {
            // When boxes overlap, the first pen in list order wins.
            if (box.method_14662(pos)) return box;
        }
        return null;
    }

    public class_3341 nearestPen(class_2338 pos) {
        class_3341 best = null;
        double bestDist = Double.MAX_VALUE;
        for (class_3341 box : pens) {
            // Squared distance to the point method_22874 returns; ties keep the earlier pen, and
            // an empty list gives null.
            double d = box.method_22874().method_10262(pos);
            if (d < bestDist) {
                bestDist = d;
                best = box;
            }
        }
        return best;
    }

    // ---- memory --------------------------------------------------------

    /** A death the village remembers. */
    public record Grave(class_2338 pos, Kind kind, String professionId, String typeId, long diedTick) {
        public enum Kind { VILLAGER, GOLEM }
    }

    private final List<Grave> graves = new ArrayList<>();

    public void setMemory(Grave grave, int max) {
        // Graves are appended, so index 0 is always the oldest and eviction trims from the front;
        // with max 0 the new grave is removed at once.
        graves.add(grave);
        while (graves.size() > max) graves.remove(0);
    }

    public Grave oldestGrave() {
        return graves.isEmpty() ? null : graves.get(0);
    }

    public void eraseMemory(Grave grave) {
        // Record equality compares every component, so only a grave equal in all fields is
        // removed.
        graves.remove(grave);
    }

    public List<Grave> graves() {
        return graves;
    }

    // ---- discoveries ---------------------------------------------------

    /** Blueprints already commissioned for the village. */
    private final Set<String> commissioned = new HashSet<>();

    /** Bunkhouses ordered or built. */
    private int bunkhouses;

    public int bunkhouses() { return bunkhouses; }
    public void addBunkhouse() { bunkhouses++; }

    /** True for the first commission of this blueprint. */
    public boolean commission(String blueprint) {
        // Set.add is false on a repeat; cancelCommission lets the blueprint be commissioned again.
        return commissioned.add(blueprint);
    }

    public void cancelCommission(String blueprint) {
        commissioned.remove(blueprint);
    }

    /** A spot worth a village's time: where, what, and when it was found. */
    public record Discovery(class_2338 pos, String what, long foundTick) {}

    private final List<Discovery> discoveries = new ArrayList<>();

    public void addDiscovery(class_2338 pos, String what, long now) {
        for (Discovery d : discoveries) {
            // The same label at a squared distance under 256, that is closer than 16 blocks,
            // counts as a duplicate and is ignored.
            if (d.pos.method_10262(pos) < 256 && d.what.equals(what)) return;
        }
        // Appends, then trims from the front so the oldest go once MAX_DISCOVERIES is passed.
        discoveries.add(new Discovery(pos.method_10062(), what, now));
        while (discoveries.size() > MAX_DISCOVERIES) discoveries.remove(0);
    }

    public List<Discovery> discoveries() {
        return discoveries;
    }
}
