package com.galdalix.v1_21_8_fabric.role;

import com.galdalix.v1_21_8_fabric.build.BuildSite;
import com.galdalix.v1_21_8_fabric.village.Village;

import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1309;
import net.minecraft.class_1439;
import net.minecraft.class_2338;

/** Mutable per-villager brain state for this mod's roles. Not every field is
 *  used by every role; they are pooled here so all controllers share one object
 *  and one NBT schema. Only a subset of the fields is saved. */
public final class RoleState {

    /* --- housekeeping shared by every role --- */
    public boolean initialised;
    /**
     * The next*Tick fields hold absolute world ticks. At their default of 0 the first check always
     * passes, so a fresh or reloaded villager acts at once.
     */
    public long nextThinkTick;

    /* --- village awareness --- */
    public Village village;
    public long nextVillageTick;

    /* --- police --- */
    public class_1309 target;
    public long targetSeenTick;
    public long nextScanTick;
    public long nextAttackTick;
    public long nextShotTick;
    public long nextPatrolTick;
    public class_1439 golem;
    public long nextGolemTick;
    public class_2338 rallyPoint;

    /* --- builder --- */
    public BuildSite site;
    public long nextPlaceTick;
    public long nextSiteSearchTick;
    public int carrying;            // blocks currently carried
    public boolean restocking;
    public class_2338 currentTaskPos;
    public long taskStartedTick;

    /* --- night scout --- */
    public int torches;             // torches currently carried
    public long nextTorchTick;
    public long nextDarkScanTick;
    public class_2338 darkSpot;
    public int torchesPlaced;       // placed tonight (shown in status)

    /* --- breeder --- */
    public int feed;                // units of feed held
    public long nextHerdTick;
    public long nextBreedTick;
    public long nextPenScanTick;
    public int penScanSlice;

    /* --- explorer --- */
    public enum ExplorerPhase { PREPARING, TRAVELLING, RETURNING, RESTING }
    /**
     * Saved by ordinal, so reordering these constants changes the meaning of existing saves.
     */
    public ExplorerPhase phase = ExplorerPhase.PREPARING;
    public int rations;             // food units still carried
    public boolean geared;
    public class_2338 exploreTarget;  // where the expedition is heading
    public class_2338 homeCenter;     // last known village centre
    public long nextExploreTick;
    public int finds;

    /* --- doctor --- */
    public long nextReviveTick;
    public int revivalsThisMorning;

    /* --- heal --- */
    public long nextHealTick;

    /* --- doctor assignment --- */
    public Village.Grave targetGrave;  // the grave this doctor is working on

    /* --- shopkeeper --- */
    public long nextTradeTick;  // next tick the morning restock may fire

    /* --- mayor --- */
    public long nextCensusTick;
    public boolean isMayor;     // this villager currently holds the post in its village

    /* ------------------------------------------------------------- persistence */

    public void writeNbt(class_11372 view) {
        class_11372 s = view.method_71461("GaldaLix");
        // Omitted when null. readNbt turns the missing key back into null.
        if (homeCenter != null) s.method_71466("home", homeCenter.method_10063());
        s.method_71465("carry", carrying);
        s.method_71465("torch", torches);
        s.method_71465("feed", feed);
        s.method_71465("rations", rations);
        s.method_71472("geared", geared);
        s.method_71465("phase", phase.ordinal());
        s.method_71465("finds", finds);
    }

    public void readNbt(class_11368 view) {
        // With no GaldaLix child, every field keeps its default.
        class_11368 s = (class_11368) view.method_71420("GaldaLix").orElse(null);
        if (s == null) return;
        // Overwrites any earlier value, including with null when the key is absent.
        homeCenter = (class_2338) s.method_71440("home").map(class_2338::method_10092).orElse(null);
        carrying = s.method_71424("carry", 0);
        torches = s.method_71424("torch", 0);
        feed = s.method_71424("feed", 0);
        rations = s.method_71424("rations", 0);
        geared = s.method_71433("geared", false);
        int p = s.method_71424("phase", 0);
        // An ordinal outside the enum, say 7 with four phases, falls back to PREPARING instead of
        // throwing.
        phase = p >= 0 && p < ExplorerPhase.values().length ? ExplorerPhase.values()[p] : ExplorerPhase.PREPARING;
        finds = s.method_71424("finds", 0);
    }
}
