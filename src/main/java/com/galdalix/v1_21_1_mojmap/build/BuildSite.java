package com.galdalix.v1_21_1_mojmap.build;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One construction site: the blocks left to place and the scaffold blocks placed while building.
 */
public final class BuildSite {

    private final BlockPos anchor;
    private final List<Task> remaining;
    /** True for a repair site, whose tasks restore damaged blocks. */
    private final boolean repair;
    private final List<BlockPos> scaffold = new ArrayList<>();

    private UUID claimedBy;
    private long claimExpiresTick;
    /** Tick until which the site is skipped. */
    private long blockedUntilTick;

    public record Task(BlockPos pos, BlockState state) {
    }

    public BuildSite(BlockPos anchor, List<Task> tasks) {
        this(anchor, tasks, false);
    }

    public BuildSite(BlockPos anchor, List<Task> tasks, boolean repair) {
        this.anchor = anchor;
        // The list is copied, so complete and discard never change the caller's list.
        this.remaining = new ArrayList<>(tasks);
        this.repair = repair;
    }

    public BlockPos anchor() {
        return anchor;
    }

    public boolean isRepair() {
        return repair;
    }

    /** Adds one block to the queue unless that cell is already on it; true when it was added. */
    public boolean addTask(BlockPos pos, BlockState state) {
        // Duplicates are judged by position only. The queued state wins and the new one is
        // dropped.
        for (Task existing : remaining) {
            if (existing.pos().equals(pos)) {
                return false;
            }
        }
        remaining.add(new Task(pos.immutable(), state));
        return true;
    }

    public boolean isBlocked(long now) {
        return now < blockedUntilTick;
    }

    public void blockFor(long now, int ticks) {
        // This overwrites any earlier block, even a longer one. With now 100 and ticks 40, the
        // site is skipped until tick 140.
        blockedUntilTick = now + ticks;
    }

    /** Cells still to place. */
    public List<Task> remaining() {
        // This is the live list, so changes made through it change the site.
        return remaining;
    }

    public int remainingCount() {
        return remaining.size();
    }

    public boolean hasTasks() {
        return !remaining.isEmpty();
    }

    public boolean isDone() {
        // A site with no tasks is not done until its scaffold is also gone.
        return remaining.isEmpty() && scaffold.isEmpty();
    }

    public List<BlockPos> scaffold() {
        return scaffold;
    }

    public boolean hasScaffold() {
        return !scaffold.isEmpty();
    }

    public void addScaffold(BlockPos pos) {
        scaffold.add(pos.immutable());
    }

    /**
     * The scaffold works as a stack: the block added last is the top.
     */
    public BlockPos topScaffold() {
        return scaffold.isEmpty() ? null : scaffold.get(scaffold.size() - 1);
    }

    public void removeScaffold(BlockPos pos) {
        scaffold.remove(pos);
    }

    /** The last remaining task, or {@code null} when none are left. */
    public Task peek() {
        // Returns the last task, so repeated peek and complete work back from the end of the list.
        return remaining.isEmpty() ? null : remaining.get(remaining.size() - 1);
    }

    /** The remaining task nearest {@code from}. */
    public Task nearestTo(BlockPos from) {
        Task best = null;
        double bestDist = Double.MAX_VALUE;
        for (Task task : remaining) {
            // On a tie the earlier task is kept. Returns null when the queue is empty.
            double d = task.pos().distSqr(from);
            if (d < bestDist) {
                bestDist = d;
                best = task;
            }
        }
        return best;
    }

    public void complete(Task task) {
        // Record equality applies: this removes the first task with the same position and state.
        remaining.remove(task);
    }

    /** Drops a task without placing it. */
    public void discard(Task task) {
        remaining.remove(task);
    }

    public boolean isClaimable(UUID who, long now) {
        // A site is claimable when free, already held by who, or past its lease. At now equal to
        // the expiry tick it is still held.
        return claimedBy == null || claimedBy.equals(who) || now > claimExpiresTick;
    }

    public void claim(UUID who, long now, int leaseTicks) {
        // Replaces any holder without checking, so call isClaimable first.
        claimedBy = who;
        claimExpiresTick = now + leaseTicks;
    }

    public void release(UUID who) {
        // Only the holder can release the site. who must not be null.
        if (who.equals(claimedBy)) {
            claimedBy = null;
            claimExpiresTick = 0;
        }
    }

    public UUID claimedBy() {
        return claimedBy;
    }
}
