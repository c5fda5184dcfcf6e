// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/** One point of interest: position, type and free tickets. */
public class PoiRecord {
    private final BlockPos pos;
    private final Holder<PoiType> poiType;
    private int freeTickets;

    /**
     * This stub's record takes no dirty callback, unlike vanilla, so taking or giving back a
     * ticket marks nothing in the POI storage for saving.
     */
    public PoiRecord(BlockPos pos, Holder<PoiType> poiType) {
        this.pos = pos.immutable();
        this.poiType = poiType;
        this.freeTickets = poiType.value().maxTickets();
    }

    public BlockPos getPos() {
        return pos;
    }

    public Holder<PoiType> getPoiType() {
        return poiType;
    }

    public boolean hasSpace() {
        return freeTickets > 0;
    }

    public boolean isOccupied() {
        return freeTickets != poiType.value().maxTickets();
    }

    boolean acquireTicket() {
        if (freeTickets <= 0) {
            return false;
        }
        freeTickets--;
        return true;
    }

    boolean releaseTicket() {
        if (freeTickets >= poiType.value().maxTickets()) {
            return false;
        }
        freeTickets++;
        return true;
    }

    @Override
    public String toString() {
        return "PoiRecord{" + poiType.unwrapKey().map(Object::toString).orElse("?") + " at " + pos.toShortString()
                + ", free " + freeTickets + "}";
    }
}
