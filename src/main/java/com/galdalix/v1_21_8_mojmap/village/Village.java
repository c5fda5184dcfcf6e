package com.galdalix.v1_21_8_mojmap.village;

import com.galdalix.v1_21_8_mojmap.role.VillageRole;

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
 * Zustand eines Dorfes: Zentrum, Priorität, Bürgermeister, Zählung der Rollen,
 * Bedrohungen, Vorräte, Pferche, Entdeckungen und Gräber.
 */
public final class Village {

    public record Discovery(BlockPos pos, String what, long foundTick) {}

    /** Ein gefallener Bewohner, plus das, was der Doktor über ihn nachschlägt. */
    public record Grave(BlockPos pos, Grave.Kind kind,
                        String professionId, String typeId, long diedTick) {
        public enum Kind { VILLAGER, GOLEM }
    }

    /**
     * The key is fixed from the starting center. updateCenter moves the center but never the key.
     */
    private final long key;
    private BlockPos center;
    private Priority priority = Priority.DEVELOP;

    public long key() { return key; }
    public BlockPos center() { return center; }
    public void updateCenter(BlockPos c) { center = c.immutable(); }

    public Priority priority() { return priority; }
    public void setPriority(Priority priority) { this.priority = priority; }

    private final Map<VillageRole, Integer> census = new EnumMap<>(VillageRole.class);
    private UUID mayor;
    private long mayorSeenTick;
    /** Wird der Mayor länger als so viele Ticks nicht gesehen, darf ein anderer übernehmen. */
    private static final long MAYOR_LOST_TICKS = 600;

    public UUID mayor() { return mayor; }

    /** Bürgermeister wird, wer sich zuerst meldet; er bleibt, solange er sich
     *  regelmäßig wieder meldet. */
    public boolean claimMayor(UUID uuid, long now) {
        // Only a successful claim refreshes mayorSeenTick. If last seen at 1000, a rival wins at
        // 1601 (601 > 600) but not at 1600.
        if (mayor == null || mayor.equals(uuid) || now - mayorSeenTick > MAYOR_LOST_TICKS) {
            mayor = uuid;
            mayorSeenTick = now;
            return true;
        }
        return false;
    }

    public void setCensus(Map<VillageRole, Integer> fresh) {
        census.clear();
        census.putAll(fresh);
    }

    public int count(VillageRole role) { return census.getOrDefault(role, 0); }
    public Map<VillageRole, Integer> census() { return census; }

    // --- Bedrohungen ---

    /** Startwert für Zeitpunkte, die noch nie eingetreten sind. */
    public static final long NEVER = -(1L << 61);
    private long lastThreatTick = NEVER;

    public void reportThreat(long now) { lastThreatTick = now; }

    /** Gilt als bedroht, solange die letzte Meldung weniger als 200 Ticks zurückliegt. */
    public boolean underThreat(long now) {
        // With lastThreatTick at NEVER the difference is about 2^61 for any non-negative now. It
        // cannot overflow and is never below 200.
        return now - lastThreatTick < 200;
    }

    /** Zwischengespeicherte Feinde im Dorf; neu gesucht wird erst nach {@code intervalTicks}. */
    private final List<Monster> threats = new ArrayList<>();
    private long threatsTick = NEVER;
    private int stock;
    /**
     * Starts at 0, so the first refill waits until now reaches intervalTicks.
     */
    private long stockTick;

    public Village(BlockPos center, int startingStock) {
        this.key = center.asLong();
        this.center = center.immutable();
        this.stock = startingStock;
    }

    /** Füllt die Vorräte alle {@code intervalTicks} um {@code amount} auf, höchstens bis {@code cap}. */
    public void produce(long now, int intervalTicks, int amount, int cap) {
        if (now - stockTick < intervalTicks) return;
        stockTick = now;
        // Stock already above cap is left as is, never cut down. addStock uses its own fixed limit
        // of 512.
        if (stock < cap) stock = Math.min(cap, stock + amount);
    }

    public boolean contains(BlockPos pos, double radius) {
        // Compares squared distances, boundary included.
        return center.distSqr(pos) <= radius * radius;
    }

    // --- Vorräte des Dorfes ---

    public int stock() { return stock; }
    public void addStock(int amount) { stock = Math.min(stock + amount, 512); }
    public boolean takeStock(int amount) {
        // All or nothing: with too little stock nothing is taken.
        if (stock < amount) return false;
        stock -= amount;
        return true;
    }

    // --- Tierzucht: die Pferche ---

    private final List<BoundingBox> pens = new ArrayList<>();
    private long pensTick = NEVER;

    public List<BoundingBox> pens() { return pens; }

    public void setPens(List<BoundingBox> found, long now) {
        pens.clear();
        pens.addAll(found);
        pensTick = now;
    }

    public boolean pensStale(long now, int intervalTicks) {
        // pensTick starts at NEVER, so pens count as stale on the first check.
        return now - pensTick > intervalTicks;
    }

    /** Die Bucht, in deren Innerem {@code pos} liegt. **/
    public BoundingBox penContaining(BlockPos pos) {
        // If pens overlap, the first one in list order wins.
        for (var box : pens) if (box.isInside(pos)) return box;
        return null;
    }

    /** Die Bucht, deren Mitte {@code pos} am nächsten ist. **/
    public BoundingBox nearestPen(BlockPos pos) {
        BoundingBox best = null;
        double bestDist = Double.MAX_VALUE;
        for (var box : pens) {
            // Ties keep the earlier box. An empty list gives null.
            double dist = box.getCenter().distSqr(pos);
            if (dist < bestDist) { bestDist = dist; best = box; }
        }
        return best;
    }

    public List<Monster> hostiles(ServerLevel world, long now, double radius, double height, int intervalTicks) {
        // Within the interval only dead or removed entries are pruned. Newly arrived monsters show
        // up at the next full scan. The internal list itself is returned.
        if (now - threatsTick < intervalTicks) {
            threats.removeIf(h -> !h.isAlive() || h.isRemoved());
            return threats;
        }
        threatsTick = now;
        threats.clear();
        // Searches radius blocks horizontally and height blocks vertically around the center
        // block.
        AABB box = new AABB(center).inflate(radius, height, radius);
        threats.addAll(world.getEntitiesOfClass(Monster.class, box, h -> h.isAlive() && !h.isRemoved()));
        // A scan that finds monsters also counts as a threat report, so underThreat holds for the
        // next 200 ticks.
        if (!threats.isEmpty()) lastThreatTick = now;
        return threats;
    }

    // --- Entdeckungen ---
    private static final int MAX_DISCOVERIES = 12;

    private final List<Discovery> discoveries = new ArrayList<>();

    /** Gleiche Funde im Abstand unter 16 Blöcken werden nur einmal vermerkt; die ältesten fallen heraus. */
    public void addDiscovery(BlockPos pos, String what, long now) {
        for (var existing : discoveries) {
            // 256 is 16 squared. Only an entry with the same what blocks the new one.
            if (existing.pos().distSqr(pos) < 256.0 && existing.what().equals(what)) return;
        }
        // New entries go to the end, so the front holds the oldest and is removed past 12 entries.
        discoveries.add(new Discovery(pos.immutable(), what, now));
        while (discoveries.size() > MAX_DISCOVERIES) discoveries.remove(0);
    }

    public List<Discovery> discoveries() { return discoveries; }

    private final List<Grave> graves = new ArrayList<>();

    /** Merkt sich ein Grab; über {@code cap} hinaus werden die ältesten vergessen. */
    public void setMemory(Grave grave, int cap) {
        // Appended at the end, so index 0 is the oldest. With a cap of 0 or less, nothing is kept.
        graves.add(grave);
        while (graves.size() > cap) graves.remove(0);
    }

    /** Das älteste gemerkte Grab, oder null. */
    public Grave oldestGrave() {
        return graves.isEmpty() ? null : graves.get(0);
    }

    public void eraseMemory(Grave grave) {
        // Removes the first grave equal in all record components.
        graves.remove(grave);
    }

    public List<Grave> graves() { return graves; }

    /** Bereits in Auftrag gegebene Baupläne. */
    private final Set<String> commissioned = new HashSet<>();

    private int bunkhouses;
    public int bunkhouses() { return bunkhouses; }
    public void addBunkhouse() { bunkhouses++; }

    /** Vergibt den Auftrag; false, wenn er schon vergeben ist. */
    public boolean commission(String blueprint) {
        // Set.add returns false for a duplicate. cancelCommission makes the blueprint available
        // again.
        return commissioned.add(blueprint);
    }

    public void cancelCommission(String blueprint) {
        commissioned.remove(blueprint);
    }
}
