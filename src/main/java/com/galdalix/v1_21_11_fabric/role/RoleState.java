/*
 * Holds the mutable per-villager fields that the role controllers read and update, grouped by
 * role, with most `long` fields used as game-tick deadlines that a controller compares against the
 * current time. `RoleUtil.village` fills `village`, `nextVillageTick` and `homeCenter`, and
 * `RoleStatus.describe` reads the rest to build its status line. `writeNbt` and `readNbt`
 * round-trip only the home centre, carried blocks, torches, feed, rations, gear flag, explorer
 * phase and finds under a `GaldaLix` child tag. Every other field, such as targets, the village
 * and all deadlines, is not saved and starts from its default after a load.
 */
package com.galdalix.v1_21_11_fabric.role;

import com.galdalix.v1_21_11_fabric.build.BuildSite;
import com.galdalix.v1_21_11_fabric.village.Village;

import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1309;
import net.minecraft.class_1439;
import net.minecraft.class_2338;

/** The small bag of per-villager fields a role controller carries. */
public final class RoleState {
    public boolean initialised;
    public long nextThinkTick;

    // Village resolution — refreshed on a schedule, not every tick.
    public Village village;
    /**
     * Set by `RoleUtil.village` to the resolve interval after a successful lookup, or to the retry
     * interval after a miss, so lookups are throttled whether or not a village was found.
     */
    public long nextVillageTick;

    // Police
    public class_1309 target;
    public long targetSeenTick;
    public long nextScanTick;
    public long nextAttackTick;
    public long nextShotTick;
    public long nextPatrolTick;
    public class_1439 golem;
    public long nextGolemTick;
    public class_2338 rallyPoint;

    // Builder
    public BuildSite site;
    public long nextPlaceTick;
    public long nextSiteSearchTick;
    /** Blocks in hand for the site currently being built. */
    public int carrying;
    public boolean restocking;

    // Shared navigation watchdog
    public class_2338 currentTaskPos;
    public long taskStartedTick;

    // Night scout
    public int torches;
    public long nextTorchTick;
    public long nextDarkScanTick;
    public class_2338 darkSpot;
    public int torchesPlaced;

    // Breeder
    public int feed;
    public long nextHerdTick;
    public long nextBreedTick;
    public long nextPenScanTick;
    public int penScanSlice;

    // Explorer
    public ExplorerPhase phase = ExplorerPhase.PREPARING;
    public int rations;
    public boolean geared;
    public class_2338 exploreTarget;
    /**
     * Copied from the resolved village's centre and persisted, so `RoleUtil.anchor` still has a
     * centre to fall back on when `village` is null.
     */
    public class_2338 homeCenter;
    public long nextExploreTick;
    public int finds;

    // Doctor
    public long nextReviveTick;
    public int revivalsThisMorning;
    public long nextHealTick;
    public Village.Grave targetGrave;

    // Shopkeeper
    public long nextTradeTick;

    // Mayor
    public long nextCensusTick;
    public boolean isMayor;

    public enum ExplorerPhase { PREPARING, TRAVELLING, RETURNING, RESTING }

    public void writeNbt(class_11372 nbt) {
        class_11372 tag = nbt.method_71461("GaldaLix");
        // Written as a packed long only when set; if the key is absent, `readNbt` maps it back to
        // null.
        if (homeCenter != null) tag.method_71466("home", homeCenter.method_10063());
        tag.method_71465("carry", carrying);
        tag.method_71465("torch", torches);
        tag.method_71465("feed", feed);
        tag.method_71465("rations", rations);
        tag.method_71472("geared", geared);
        // Stored as an ordinal, so reordering or inserting `ExplorerPhase` constants changes what
        // existing saves decode to.
        tag.method_71465("phase", phase.ordinal());
        tag.method_71465("finds", finds);
    }

    public void readNbt(class_11368 nbt) {
        // A missing `GaldaLix` tag returns early and leaves every field at its current value
        // instead of zeroing it.
        class_11368 tag = nbt.method_71420("GaldaLix").orElse(null);
        if (tag == null) return;
        homeCenter = tag.method_71440("home").map(class_2338::method_10092).orElse(null);
        carrying = tag.method_71424("carry", 0);
        torches = tag.method_71424("torch", 0);
        feed = tag.method_71424("feed", 0);
        rations = tag.method_71424("rations", 0);
        geared = tag.method_71433("geared", false);
        int p = tag.method_71424("phase", 0);
        ExplorerPhase[] phases = ExplorerPhase.values();
        // With four phases, a saved 2 gives RETURNING, while a saved 7 or -1 falls back to
        // PREPARING.
        phase = (p >= 0 && p < phases.length) ? phases[p] : ExplorerPhase.PREPARING;
        finds = tag.method_71424("finds", 0);
    }
}
