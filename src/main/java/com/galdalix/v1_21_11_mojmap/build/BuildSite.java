package com.galdalix.v1_21_11_mojmap.build;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One planned building: the blocks that still need placing, plus the scaffolding
 * placed while building it.
 *
 * <p>Plain data with no entity references, so it can be saved and loaded; a builder's
 * claim on it expires after a lease.
 */
public final class BuildSite {
    /**
     * Record equality compares position and state, and complete and discard rely on it.
     */
    public record Task(BlockPos pos, BlockState state) {}

    private final BlockPos anchor;
    private final List<Task> remaining;
    private final boolean repair;

    private final List<BlockPos> scaffold = new ArrayList<>();

    private UUID claimedBy;
    private long claimExpiresTick;
    private long blockedUntilTick;

    public BuildSite(BlockPos anchor, List<Task> remaining) {
        this(anchor, remaining, false);
    }

    public BuildSite(BlockPos anchor, List<Task> remaining, boolean repair) {
        this.anchor = anchor;
        // Copied, so the caller's list is never modified here; remaining() returns this live copy.
        this.remaining = new ArrayList<>(remaining);
        this.repair = repair;
    }

    public BlockPos anchor() { return anchor; }

    /** Repair sites are preferred over new construction when builders pick work. */
    public boolean isRepair() { return repair; }

    /** Adds a task unless one already exists at that position; returns whether it was added. */
    public boolean addTask(BlockPos pos, BlockState state) {
        // The duplicate check is by position only and is linear in the task count.
        for (Task task : remaining)
            if (task.pos().equals(pos)) return false;
        remaining.add(new Task(pos.immutable(), state));
        return true;
    }

    /** Pauses this site only, until the given tick. */
    public boolean isBlocked(long gameTime) { return gameTime < blockedUntilTick; }
    /**
     * Overwrites any earlier block, so a shorter call can end a pause early.
     */
    public void blockFor(long gameTime, int ticks) { blockedUntilTick = gameTime + ticks; }

    public List<Task> remaining() { return remaining; }

    public int remainingCount() { return remaining.size(); }

    public boolean hasTasks() { return !remaining.isEmpty(); }

    /**
     * A site with no tasks stays open while scaffolding is still left to remove.
     */
    public boolean isDone() { return remaining.isEmpty() && scaffold.isEmpty(); }

    // --- scaffolding column ---
    public List<BlockPos> scaffold() { return scaffold; }
    public boolean hasScaffold() { return !scaffold.isEmpty(); }
    public void addScaffold(BlockPos pos) { scaffold.add(pos.immutable()); }
    /**
     * The last scaffold added is the top of the column.
     */
    public BlockPos topScaffold() { return scaffold.isEmpty() ? null : scaffold.get(scaffold.size() - 1); }
    public void removeScaffold(BlockPos pos) { scaffold.remove(pos); }

    /**
     * Returns the last task in the list without removing it, or null when none remain.
     */
    public Task peek() { return remaining.isEmpty() ? null : remaining.get(remaining.size() - 1); }

    public Task nearestTo(BlockPos pos) {
        Task best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Task task : remaining) {
            double distance = task.pos().distSqr(pos);
            // The strict comparison keeps the first of equally near tasks; the result is null when
            // the list is empty.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = task;
            }
        }
        return best;
    }

    /** O(n) in the number of remaining tasks. */
    public void complete(Task task) {
        remaining.remove(task);
    }

    /** Drops a task without it being placed. */
    public void discard(Task task) {
        remaining.remove(task);
    }

    public boolean isClaimable(UUID builder, long gameTime) {
        // The holder may renew its own claim. Others must wait until the tick after
        // claimExpiresTick.
        return claimedBy == null || claimedBy.equals(builder) || gameTime > claimExpiresTick;
    }

    /**
     * Replaces any previous holder without checking it.
     */
    public void claim(UUID builder, long gameTime, int leaseTicks) {
        claimedBy = builder;
        claimExpiresTick = gameTime + leaseTicks;
    }

    public void release(UUID builder) {
        // Only the current holder can release. A builder whose lapsed lease was taken over changes
        // nothing.
        if (builder.equals(claimedBy)) {
            claimedBy = null;
            claimExpiresTick = 0;
        }
    }

    public UUID claimedBy() { return claimedBy; }
}
