package com.galdalix.role;

import com.galdalix.build.BuildSite;
import com.galdalix.village.Village;

import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1309;
import net.minecraft.class_1439;
import net.minecraft.class_2338;

/** Per-villager role decision state; part of it is saved on the villager's NBT. */
public final class RoleState {

    public boolean initialised;
    public long nextThinkTick;
    public Village village;
    public long nextVillageTick;
    public class_1309 target;

    /** Tick the current target was last seen. */
    public long targetSeenTick;
    public long nextScanTick;
    public long nextAttackTick;
    public long nextShotTick;
    public long nextPatrolTick;

    public class_1439 golem;
    public long nextGolemTick;

    public class_2338 rallyPoint;
    public BuildSite site;
    public long nextPlaceTick;
    public long nextSiteSearchTick;

    /** Blocks carried but not yet placed. */
    public int carrying;
    /** Whether the builder is on its way to restock. */
    public boolean restocking;
    /** The task position being worked on and the tick work on it started. */
    public class_2338 currentTaskPos;
    public long taskStartedTick;

    public int torches;
    public long nextTorchTick;
    /** Next scan for dark spots. */
    public long nextDarkScanTick;
    public class_2338 darkSpot;
    public int torchesPlaced;

    /** Feed held for the livestock. */
    public int feed;
    public long nextHerdTick;
    public long nextBreedTick;
    public long nextPenScanTick;
    public int penScanSlice;

    /** Explorer phase machine; saved so the expedition survives reloads. */
    public enum ExplorerPhase { PREPARING, TRAVELLING, RETURNING, RESTING }
    public ExplorerPhase phase = ExplorerPhase.PREPARING;
    public int rations;
    public boolean geared;
    /** The spot the current expedition is heading for. */
    public class_2338 exploreTarget;
    /** Last known centre of the home village. */
    public class_2338 homeCenter;
    /** Next scan for an expedition target. */
    public long nextExploreTick;
    /** Finds made this expedition. */
    public int finds;

    /** Doctor: next graveyard scan. */
    public long nextReviveTick;
    /** Doctor: revivals performed this morning. */
    public int revivalsThisMorning;
    /** Doctor: next heal scan. */
    public long nextHealTick;
    /** Doctor: the grave the current revival job is travelling to. */
    public Village.Grave targetGrave;

    /** Shopkeeper: next daily stock trickle. */
    public long nextTradeTick;

    /** Mayor: next census pass. */
    public long nextCensusTick;
    /** Mayor: whether this one holds the office. */
    public boolean isMayor;

    /* =========================================================================
     * State persistence
     * ========================================================================= */

    public void writeNbt(final class_11372 nbt) {
        // Only homeCenter, carried stock and the explorer expedition fields are saved. Timers,
        // targets, village, site and mayor status start fresh after a reload.
        final class_11372 tag = nbt.method_71461("GaldaLix");
        if (homeCenter != null) tag.method_71466("home", homeCenter.method_10063());
        tag.method_71465("carry", carrying);
        tag.method_71465("torch", torches);
        tag.method_71465("feed", feed);
        tag.method_71465("rations", rations);
        tag.method_71472("geared", geared);
        // The phase is stored by ordinal, so reordering or inserting ExplorerPhase constants
        // changes what existing saved data means.
        tag.method_71465("phase", phase.ordinal());
        tag.method_71465("finds", finds);
    }

    public void readNbt(final class_11368 nbt) {
        final class_11368 tag =
                nbt.method_71420("GaldaLix").orElse(null);
        // Without a GaldaLix tag, every field keeps its current value.
        if (tag == null) return;
        // A missing home entry sets homeCenter to null rather than keeping the previous value.
        homeCenter = tag.method_71440("home").map(class_2338::method_10092).orElse(null);
        // Missing keys read as zero or false, the same as a fresh state.
        carrying = tag.method_71424("carry", 0);
        torches = tag.method_71424("torch", 0);
        feed = tag.method_71424("feed", 0);
        rations = tag.method_71424("rations", 0);
        geared = tag.method_71433("geared", false);
        final int ordinal = tag.method_71424("phase", 0);
        final ExplorerPhase[] phases = ExplorerPhase.values();
        // An out-of-range ordinal falls back to PREPARING instead of throwing.
        phase = ordinal >= 0 && ordinal < phases.length ? phases[ordinal] : ExplorerPhase.PREPARING;
        finds = tag.method_71424("finds", 0);
    }
}
