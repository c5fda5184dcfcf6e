// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.entity.ai.village.poi;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.block.state.BlockState;

/** The POI index of a level: one record per position, kept up to date by the level's setBlock. */
public class PoiManager {
    private final Map<BlockPos, PoiRecord> records = new LinkedHashMap<>();

    /** Which records a query accepts. */
    public enum Occupancy {
        HAS_SPACE(PoiRecord::hasSpace),
        IS_OCCUPIED(PoiRecord::isOccupied),
        ANY(record -> true);

        private final Predicate<PoiRecord> test;

        Occupancy(Predicate<PoiRecord> test) {
            this.test = test;
        }

        public Predicate<PoiRecord> getTest() {
            return test;
        }
    }

    /** Stand-in: called by the level after a block changed at pos. */
    public void onBlockChanged(BlockPos pos, BlockState oldState, BlockState newState) {
        Optional<Holder<PoiType>> oldType = PoiTypes.forState(oldState);
        Optional<Holder<PoiType>> newType = PoiTypes.forState(newState);
        BlockPos key = pos.immutable();
        PoiRecord existing = records.get(key);
        if (existing != null && newType.isPresent() && sameType(existing.getPoiType(), newType.get())) {
            return; // same kind of POI stays, with its tickets
        }
        if (existing != null || oldType.isPresent()) {
            remove(key);
        }
        newType.ifPresent(type -> add(key, type));
    }

    private static boolean sameType(Holder<PoiType> a, Holder<PoiType> b) {
        return a.value() == b.value();
    }

    public void add(BlockPos pos, Holder<PoiType> type) {
        records.put(pos.immutable(), new PoiRecord(pos, type));
    }

    public void remove(BlockPos pos) {
        records.remove(pos.immutable());
    }

    public Optional<Holder<PoiType>> getType(BlockPos pos) {
        PoiRecord record = records.get(pos.immutable());
        return record == null ? Optional.empty() : Optional.of(record.getPoiType());
    }

    /** Records within distance (distSqr <= radius^2) matching the type and occupancy. */
    public Stream<PoiRecord> getInRange(Predicate<Holder<PoiType>> type, BlockPos center, int radius, Occupancy occupancy) {
        double max = (double) radius * radius;
        List<PoiRecord> found = new ArrayList<>();
        for (PoiRecord record : records.values()) {
            if (record.getPos().distSqr(center) <= max && type.test(record.getPoiType()) && occupancy.getTest().test(record)) {
                found.add(record);
            }
        }
        return found.stream();
    }

    public Optional<BlockPos> findClosest(Predicate<Holder<PoiType>> type, BlockPos center, int radius, Occupancy occupancy) {
        return getInRange(type, center, radius, occupancy)
                .min(Comparator.comparingDouble(record -> record.getPos().distSqr(center)))
                .map(PoiRecord::getPos);
    }

    public long getCountInRange(Predicate<Holder<PoiType>> type, BlockPos center, int radius, Occupancy occupancy) {
        return getInRange(type, center, radius, occupancy).count();
    }

    /** Stand-in: takes one ticket of the POI at pos (a villager claiming it); false when none is free. */
    public boolean take(BlockPos pos) {
        PoiRecord record = records.get(pos.immutable());
        return record != null && record.acquireTicket();
    }

    /** Gives a ticket back; false when there is no POI or no ticket was taken. */
    public boolean release(BlockPos pos) {
        PoiRecord record = records.get(pos.immutable());
        return record != null && record.releaseTicket();
    }
}
