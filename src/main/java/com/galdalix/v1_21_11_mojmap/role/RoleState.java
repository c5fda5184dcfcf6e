package com.galdalix.v1_21_11_mojmap.role;

import com.galdalix.v1_21_11_mojmap.build.BuildSite;
import com.galdalix.v1_21_11_mojmap.village.Village;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Per-villager role state. Targets and timers live only in memory; a few counters and the home
 * centre are written to NBT.
 */
public final class RoleState {

    public boolean initialised;

    /** The village this worker belongs to; resolved on a timer rather than every tick. */
    public Village village;
    public long nextVillageTick;

    // ---- police ----
    public LivingEntity target;
    public long targetSeenTick;
    public long nextScanTick;
    public long nextAttackTick;

    /** Earliest tick for the next shot. */
    public long nextShotTick;
    public long nextPatrolTick;
    public long nextThinkTick;

    /** The iron golem this officer guards. Not persisted. */
    public IronGolem golem;
    public long nextGolemTick;

    /** Where the officer gathers. */
    public BlockPos rallyPoint;

    // ---- builder ----
    public BuildSite site;
    public long nextPlaceTick;
    public long nextSiteSearchTick;
    public int carrying;
    public boolean restocking;

    /** Where this builder is heading and since when. */
    public BlockPos currentTaskPos;

    public long taskStartedTick;

    // ---- scout ----
    public int torches;
    public long nextTorchTick;
    public long nextDarkScanTick;
    public BlockPos darkSpot;
    public int torchesPlaced;

    // ---- breeder ----
    public int feed;
    public long nextHerdTick;
    /** Earliest tick for the next breeding pass. */
    public long nextBreedTick;

    public long nextPenScanTick;
    /** Cursor into a pen's animal list, so each pass handles a slice of it. */
    public int penScanSlice;

    // ---- explorer ----
    /** Stage of the explorer's trip cycle. */
    public enum ExplorerPhase { PREPARING, TRAVELLING, RETURNING, RESTING }

    public ExplorerPhase phase = ExplorerPhase.PREPARING;
    /** Rations the explorer has. */
    public int rations;

    /** Whether the explorer has been equipped. */
    public boolean geared;

    /** Destination of the current expedition. */
    public BlockPos exploreTarget;

    public BlockPos homeCenter;

    public long nextExploreTick;
    public int finds;

    // ---- doctor ----
    public long nextReviveTick;
    public int revivalsThisMorning;
    public long nextHealTick;

    /** The grave this doctor is working on; not persisted. */
    public Village.Grave targetGrave;

    // ---- shopkeeper ----
    public long nextTradeTick;
    public long nextCensusTick;

    // ---- mayor ----
    public boolean isMayor;

    /**
     * Only the home centre and the counters are saved. Targets, timers, the site and the cached
     * village start empty again after a reload.
     */
    public void writeNbt(ValueOutput nbt) {
        ValueOutput tag = nbt.child("GaldaLix");
        if (homeCenter != null) tag.putLong("home", homeCenter.asLong());
        tag.putInt("carry", carrying);
        tag.putInt("torch", torches);
        tag.putInt("feed", feed);
        tag.putInt("rations", rations);
        tag.putBoolean("geared", geared);
        // Stored as an ordinal, so reordering or inserting ExplorerPhase constants changes what
        // saved values mean.
        tag.putInt("phase", phase.ordinal());
        tag.putInt("finds", finds);
    }

    /**
     * With no GaldaLix child, every field keeps its current value rather than being reset.
     */
    public void readNbt(ValueInput nbt) {
        ValueInput tag = nbt.child("GaldaLix").orElse(null);
        if (tag == null) return;
        // A missing "home" key gives null, matching writeNbt, which skips a null centre.
        homeCenter = tag.getLong("home").map(BlockPos::of).orElse(null);
        carrying = tag.getIntOr("carry", 0);
        torches = tag.getIntOr("torch", 0);
        feed = tag.getIntOr("feed", 0);
        rations = tag.getIntOr("rations", 0);
        geared = tag.getBooleanOr("geared", false);
        int ordinal = tag.getIntOr("phase", 0);
        ExplorerPhase[] phases = ExplorerPhase.values();
        // An out-of-range ordinal, such as one from a removed constant, falls back to PREPARING
        // instead of throwing.
        phase = (ordinal >= 0 && ordinal < phases.length) ? phases[ordinal] : ExplorerPhase.PREPARING;
        finds = tag.getIntOr("finds", 0);
    }
}
