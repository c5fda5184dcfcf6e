package com.galdalix.v1_21_8_mojmap.role;

import com.galdalix.v1_21_8_mojmap.build.BuildSite;
import com.galdalix.v1_21_8_mojmap.village.Village;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * All live per-villager bookkeeping for the roles. Most of it is not persisted:
 * after a restart every villager re-resolves its village and re-discovers its
 * targets. Only the few small values written in {@link #writeNbt} survive a restart.
 *
 * <p>One instance per villager. Fields are grouped: the shared "village awareness",
 * then one group per role. Cross-role facts (the village, its priority) live on
 * {@link Village}.
 */
public final class RoleState {

    /** Explorer phase, persisted across a restart via {@link #writeNbt}. */
    public enum ExplorerPhase { PREPARING, TRAVELLING, RETURNING, RESTING }

    // ===================== Shared village awareness =====================

    public boolean initialised;
    /**
     * Tick fields are not persisted and start at 0, so after a restart every check of the form
     * "now >= next…Tick" passes on the first tick.
     */
    public long nextThinkTick;
    /** Cached resolved village and when to re-resolve. */
    public Village village;
    public long nextVillageTick;

    // ============================ Police ============================

    public LivingEntity target;
    public long targetSeenTick;
    public long nextScanTick;
    /** Next tick a melee swing from this guard is allowed. */
    public long nextAttackTick;
    /** Next tick a crossbow shot from this guard is allowed. */
    public long nextShotTick;
    /** Next tick this guard may pick a fresh random patrol wander target. */
    public long nextPatrolTick;
    public IronGolem golem;
    public long nextGolemTick;
    public BlockPos rallyPoint;

    // ============================ Builder ============================

    public BuildSite site;
    public long nextPlaceTick;
    /** Next tick this builder may run a bounded idle scan for claimed build/repair sites. */
    public long nextSiteSearchTick;
    /** Build materials currently carried. */
    public int carrying;
    /** True while restocking. */
    public boolean restocking;
    /** The block this villager is currently walking toward for its current task. */
    public BlockPos currentTaskPos;
    /** game time at which currentTaskPos was set. */
    public long taskStartedTick;

    // =============================== Night Scout ===============================

    public int torches;
    public long nextTorchTick;
    public long nextDarkScanTick;
    public BlockPos darkSpot;
    public int torchesPlaced;

    // ============================= Breeder =============================
    public int feed;
    /** Next tick the breeder may herd. */
    public long nextHerdTick;
    /** Next tick the breeder may attempt a breeding pair. */
    public long nextBreedTick;
    /** Next tick this breeder may re-run the pen scan. */
    public long nextPenScanTick;
    /** Slice of the pen scan this breeder is on. */
    public int penScanSlice;

    // ============================= Explorer =============================
    public ExplorerPhase phase = ExplorerPhase.PREPARING;
    public int rations;
    public boolean geared;
    /** Current outward target. */
    public BlockPos exploreTarget;
    /** The home-leg destination; persisted across a restart. */
    public BlockPos homeCenter;
    public long nextExploreTick;
    public int finds;

    // ============================= Doctor =============================

    /** Next tick this doctor will attempt a revival check. */
    public long nextReviveTick;
    /** Number of revivals this doctor has performed since the last morning. */
    public int revivalsThisMorning;
    /** Next tick this doctor may heal. */
    public long nextHealTick;
    /** The grave this doctor is working on, or null. */
    public Village.Grave targetGrave;

    // ============================= Shopkeeper =============================

    /** Next tick this shopkeeper may restock. */
    public long nextTradeTick;

    // ============================= Mayor =============================

    /** Next tick the mayor will run a census. */
    public long nextCensusTick;
    /** True while this villager holds the mayor's office. */
    public boolean isMayor;

    // ============================= Persistence =============================
    // Only the state that meaningfully survives a restart. Everything else re-derives.

    public void writeNbt(ValueOutput nbt) {
        // All role data sits under one child tag, so readNbt can tell a villager with nothing
        // saved (child missing) from one whose counts are all zero.
        ValueOutput tag = nbt.child("GaldaLix");
        // Written only when set; readNbt turns a missing "home" back into null.
        if (homeCenter != null) tag.putLong("home", homeCenter.asLong());
        tag.putInt("carry", carrying);
        tag.putInt("torch", torches);
        tag.putInt("feed", feed);
        tag.putInt("rations", rations);
        tag.putBoolean("geared", geared);
        // Stored by ordinal, so reordering or inserting ExplorerPhase constants changes what old
        // saves load as; only appending keeps existing values meaning the same phase.
        tag.putInt("phase", phase.ordinal());
        tag.putInt("finds", finds);
    }

    public void readNbt(ValueInput nbt) {
        ValueInput tag = nbt.child("GaldaLix").orElse(null);
        // With no saved child every field keeps its current value instead of being reset to
        // defaults.
        if (tag == null) return;
        homeCenter = tag.getLong("home").map(BlockPos::of).orElse(null);
        carrying = tag.getIntOr("carry", 0);
        torches = tag.getIntOr("torch", 0);
        feed = tag.getIntOr("feed", 0);
        rations = tag.getIntOr("rations", 0);
        geared = tag.getBooleanOr("geared", false);
        int ord = tag.getIntOr("phase", 0);
        ExplorerPhase[] phases = ExplorerPhase.values();
        // An out-of-range ordinal, such as 7 with four phases or a negative one, falls back to
        // PREPARING instead of throwing.
        phase = ord >= 0 && ord < phases.length ? phases[ord] : ExplorerPhase.PREPARING;
        finds = tag.getIntOr("finds", 0);
    }
}
