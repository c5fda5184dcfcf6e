package com.galdalix.v1_21_1_mojmap.role;

import com.galdalix.v1_21_1_mojmap.build.BuildSite;
import com.galdalix.v1_21_1_mojmap.village.Village;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.IronGolem;

/**
 * Per-villager controller state: timers, targets, carried resources and the
 * village cache. The role itself is not stored here; it is the villager's
 * profession.
 */
public final class RoleState {
    public boolean initialised;

    public long nextThinkTick;

    // --- village knowledge ---
    public Village village;
    public long nextVillageTick;

    // --- police ---
    public LivingEntity target;
    public long targetSeenTick;
    public long nextScanTick;
    public long nextAttackTick;
    public long nextShotTick;
    public long nextPatrolTick;
    public IronGolem golem;
    public long nextGolemTick;
    public BlockPos rallyPoint;

    // --- builder / repairer ---
    public BuildSite site;
    public long nextPlaceTick;
    /** Next time this builder searches for a repair/build site. */
    public long nextSiteSearchTick;
    public int carrying;       // materials on hand
    public boolean restocking;
    public BlockPos currentTaskPos;
    public long taskStartedTick;

    // --- night scout (the Lamplighter) ---
    public int torches;
    public long nextTorchTick;
    /** Next time the scout scans for a dark spot to light. */
    public long nextDarkScanTick;
    public BlockPos darkSpot;
    public int torchesPlaced;

    // --- breeder ---
    public int feed;
    public long nextHerdTick;
    public long nextBreedTick;
    public long nextPenScanTick;
    public int penScanSlice;

    // --- explorer ---
    public static enum ExplorerPhase { PREPARING, TRAVELLING, RETURNING, RESTING }

    public ExplorerPhase phase = ExplorerPhase.PREPARING;
    public int rations;
    public boolean geared;
    public BlockPos exploreTarget;
    public BlockPos homeCenter;
    public long nextExploreTick;
    /** How many discoveries this expedition has made. */
    public int finds;

    // --- doctor ---
    public long nextReviveTick;
    public int revivalsThisMorning;
    public long nextHealTick;
    public Village.Grave targetGrave;

    // --- shopkeeper ---
    public long nextTradeTick;

    // --- mayor ---
    public long nextCensusTick;
    public boolean isMayor;

    /**
     * Only homeCenter, the carried counts, the explorer phase and finds are saved. Timers,
     * targets, the golem, the site and the village cache start fresh after a load and are rebuilt
     * by the controllers.
     */
    public void writeNbt(CompoundTag nbt) {
        CompoundTag t = new CompoundTag();
        if (homeCenter != null) t.putLong("home", homeCenter.asLong());
        t.putInt("carry", carrying);
        t.putInt("torch", torches);
        t.putInt("feed", feed);
        t.putInt("rations", rations);
        t.putBoolean("geared", geared);
        // The phase is stored by its ordinal, so reordering ExplorerPhase changes what saved
        // phases read back as. Add new phases at the end.
        t.putInt("phase", phase.ordinal());
        t.putInt("finds", finds);
        nbt.put("GaldaLix", t);
    }

    public void readNbt(CompoundTag nbt) {
        // With no saved tag, every field keeps its current value rather than being reset.
        if (!nbt.contains("GaldaLix")) return;
        CompoundTag t = nbt.getCompound("GaldaLix");
        // A missing "home" clears homeCenter to null instead of keeping the old one.
        homeCenter = t.contains("home") ? BlockPos.of(t.getLong("home")) : null;
        carrying = t.getInt("carry");
        torches = t.getInt("torch");
        feed = t.getInt("feed");
        rations = t.getInt("rations");
        geared = t.getBoolean("geared");
        int p = t.getInt("phase");
        ExplorerPhase[] ph = ExplorerPhase.values();
        // An out-of-range ordinal, such as one saved before a phase was removed, falls back to
        // PREPARING instead of throwing.
        phase = (p >= 0 && p < ph.length) ? ph[p] : ExplorerPhase.PREPARING;
        finds = t.getInt("finds");
    }
}
