package com.galdalix.v26_2.role;

import com.galdalix.v26_2.build.BuildSite;
import com.galdalix.v26_2.village.Village;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Everything one role villager needs to remember between ticks.
 *
 * <p>Only a few fields are saved with the villager (see {@link #writeNbt});
 * the rest is rebuilt at runtime.
 */
public final class RoleState {

    // ---- brain -----------------------------------------------------------
    public boolean initialised;
    /** Game time before which this villager's brain is left alone. */
    public long nextThinkTick;

    // ---- the village this villager serves --------------------------------
    /** Never saved; resolved from the world. */
    public Village village;
    public long nextVillageTick;

    // ---- combat (police) ---------------------------------------------------
    public LivingEntity target;
    public long targetSeenTick;
    public long nextScanTick;
    public long nextAttackTick;
    public long nextShotTick;
    public long nextPatrolTick;
    public IronGolem golem;
    public long nextGolemTick;
    public BlockPos rallyPoint;

    // ---- construction (builder) --------------------------------------------
    public BuildSite site;
    public long nextPlaceTick;
    public long nextSiteSearchTick;
    /** Blocks carried, not yet placed. */
    public int carrying;
    public boolean restocking;
    public BlockPos currentTaskPos;
    public long taskStartedTick;

    // ---- lighting (night scout) ---------------------------------------------
    public int torches;
    public long nextTorchTick;
    public long nextDarkScanTick;
    public BlockPos darkSpot;
    /** Torches placed tonight, for the status report. */
    public int torchesPlaced;

    // ---- husbandry (breeder) -----------------------------------------------
    public int feed;
    public long nextHerdTick;
    public long nextBreedTick;
    public long nextPenScanTick;
    public int penScanSlice;

    // ---- expeditions (explorer) ----------------------------------------------
    public enum ExplorerPhase { PREPARING, TRAVELLING, RETURNING, RESTING }
    public ExplorerPhase phase = ExplorerPhase.PREPARING;
    public int rations;
    public boolean geared;
    public BlockPos exploreTarget;
    public BlockPos homeCenter;
    public long nextExploreTick;
    public int finds;

    // ---- doctor -------------------------------------------------------------
    public long nextReviveTick;
    public int revivalsThisMorning;
    public long nextHealTick;
    /** The grave being worked on, if any. */
    public Village.Grave targetGrave;

    // ---- shopkeeper -----------------------------------------------------------
    public long nextTradeTick;

    // ---- mayor -------------------------------------------------------------------
    public long nextCensusTick;
    /** False when this village already has another mayor. */
    public boolean isMayor;

    /**
     * Only these fields are saved. Timers, targets, the village and torchesPlaced start from their
     * defaults after a reload.
     */
    public void writeNbt(ValueOutput nbt) {
        ValueOutput tag = nbt.child("GaldaLix");
        // A null homeCenter writes no key, and readNbt then reads it back as null.
        if (homeCenter != null) tag.putLong("home", homeCenter.asLong());
        tag.putInt("carry", carrying);
        tag.putInt("torch", torches);
        tag.putInt("feed", feed);
        tag.putInt("rations", rations);
        tag.putBoolean("geared", geared);
        // The phase is saved by ordinal, so reordering or inserting ExplorerPhase constants
        // changes what existing saves load as.
        tag.putInt("phase", phase.ordinal());
        tag.putInt("finds", finds);
    }

    public void readNbt(ValueInput nbt) {
        // With no GaldaLix child, every field keeps its current value instead of being reset.
        ValueInput tag = nbt.child("GaldaLix").orElse(null);
        if (tag == null) return;
        homeCenter = tag.getLong("home").map(BlockPos::of).orElse(null);
        carrying = tag.getIntOr("carry", 0);
        torches = tag.getIntOr("torch", 0);
        feed = tag.getIntOr("feed", 0);
        rations = tag.getIntOr("rations", 0);
        geared = tag.getBooleanOr("geared", false);
        // An ordinal outside the enum range, such as a negative value or one saved with more
        // phases, falls back to PREPARING rather than throwing.
        int ordinal = tag.getIntOr("phase", 0);
        ExplorerPhase[] phases = ExplorerPhase.values();
        phase = ordinal >= 0 && ordinal < phases.length ? phases[ordinal] : ExplorerPhase.PREPARING;
        finds = tag.getIntOr("finds", 0);
    }
}
