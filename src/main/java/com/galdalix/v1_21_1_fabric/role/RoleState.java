/*
 * Holds the in-memory working state of one villager for every role, in public fields that the role
 * controllers and the status text read and write directly. Most `next*Tick` fields are deadlines
 * compared against the current game time, so that work is throttled rather than done every tick.
 * `writeNbt` and `readNbt` persist only a few fields: home centre, carried count, torches, feed,
 * rations, gear flag, explorer phase and finds. Every other field is left untouched by `readNbt`.
 */
package com.galdalix.v1_21_1_fabric.role;

import com.galdalix.v1_21_1_fabric.build.BuildSite;
import com.galdalix.v1_21_1_fabric.village.Village;

import net.minecraft.class_1309;
import net.minecraft.class_1439;
import net.minecraft.class_2338;
import net.minecraft.class_2487;

/**
 * Per-villager brain state. Lives in memory; a few fields are saved to NBT
 * under the "GaldaLix" tag.
 */
public final class RoleState {

    /* ---- shared throttling ---- */
    public boolean initialised;
    /** Next game tick this villager may run its role logic. */
    public long nextThinkTick;
    /** Cached, periodically revalidated owning village (null = none/unknown). */
    public Village village;
    /**
     * Has two uses in `RoleUtil.village`. When `village` is set, it is the time to revalidate.
     * When `village` is null, it is the earliest time to retry a failed lookup.
     */
    public long nextVillageTick;

    /* ---- police ---- */
    public class_1309 target;
    public long targetSeenTick;
    public long nextScanTick;
    public long nextAttackTick;
    public long nextShotTick;
    public long nextPatrolTick;
    public class_1439 golem;
    public long nextGolemTick;
    public class_2338 rallyPoint;

    /* ---- builder ---- */
    public BuildSite site;
    public long nextPlaceTick;
    public long nextSiteSearchTick;
    /**
     * Saved as "carry" and shown in the builder status line.
     */
    public int carrying;
    public boolean restocking;
    /** Position this villager is currently working towards. */
    public class_2338 currentTaskPos;
    public long taskStartedTick;

    /* ---- night scout ---- */
    public int torches;
    public long nextTorchTick;
    public long nextDarkScanTick;
    public class_2338 darkSpot;
    /** Torches placed tonight. */
    public int torchesPlaced;

    /* ---- breeder ---- */
    public int feed;
    public long nextHerdTick;
    public long nextBreedTick;
    public long nextPenScanTick;
    public int penScanSlice;

    /* ---- explorer ---- */
    public enum ExplorerPhase { PREPARING, TRAVELLING, RETURNING, RESTING }
    /**
     * Starts as PREPARING, which is also what `readNbt` falls back to for a missing or
     * out-of-range saved ordinal.
     */
    public ExplorerPhase phase = ExplorerPhase.PREPARING;
    public int rations;
    public boolean geared;
    public class_2338 exploreTarget;
    /**
     * Refreshed from each successful village lookup. When no village is cached, `RoleUtil.anchor`
     * falls back to it, and it survives reloads as a packed long.
     */
    public class_2338 homeCenter;   // village centre to walk back to
    public long nextExploreTick;
    public int finds;

    /* ---- doctor ---- */
    public long nextReviveTick;
    public int revivalsThisMorning;
    public long nextHealTick;
    public Village.Grave targetGrave;

    /* ---- shopkeeper ---- */
    public long nextTradeTick;

    /* ---- census ---- */
    public long nextCensusTick;

    /* ---- mayor ---- */
    public boolean isMayor;

    /* ---- persistence ---- */
    public void writeNbt(class_2487 nbt) {
        class_2487 t = new class_2487();
        // Written only when set, so an unset home reads back as null because the key is absent.
        if (homeCenter != null) t.method_10544("home", homeCenter.method_10063());
        t.method_10569("carry", carrying);
        t.method_10569("torch", torches);
        t.method_10569("feed", feed);
        t.method_10569("rations", rations);
        t.method_10556("geared", geared);
        // Stored by ordinal, so RETURNING is saved as 2, and reordering the enum constants would
        // change what saved values mean.
        t.method_10569("phase", phase.ordinal());
        t.method_10569("finds", finds);
        // Keeps these short keys inside one sub-compound of the given NBT.
        nbt.method_10566("GaldaLix", t);
    }

    public void readNbt(class_2487 nbt) {
        // Without the sub-compound, nothing is overwritten and the current field values stay.
        if (!nbt.method_10545("GaldaLix")) return;
        class_2487 t = nbt.method_10562("GaldaLix");
        this.homeCenter = t.method_10545("home") ? class_2338.method_10092(t.method_10537("home")) : null;
        this.carrying = t.method_10550("carry");
        this.torches = t.method_10550("torch");
        this.feed = t.method_10550("feed");
        this.rations = t.method_10550("rations");
        this.geared = t.method_10577("geared");
        // A missing key reads as 0, which is PREPARING. A value such as 7 is outside the four
        // phases and also becomes PREPARING.
        int ph = t.method_10550("phase");
        ExplorerPhase[] phases = ExplorerPhase.values();
        this.phase = ph >= 0 && ph < phases.length ? phases[ph] : ExplorerPhase.PREPARING;
        this.finds = t.method_10550("finds");
    }
}
