package com.galdalix.build;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_2680;

/**
 * The pending block placements of one structure.
 * Workers claim the site and place {@code remaining} blocks until it is done.
 */
public final class BuildSite {
    /**
     * A position plus the block state to place there.
     */
    public record Task(class_2338 pos, class_2680 state) {}

    private final class_2338 anchor;
    private final List<Task> remaining;
    private final List<class_2338> scaffold = new ArrayList<>();
    private final boolean repair;

    private UUID claimedBy;
    private long claimExpiresTick;
    private long blockedUntilTick;

    public BuildSite(class_2338 anchor, List<Task> remaining) {
        this(anchor, remaining, false);
    }

    public BuildSite(class_2338 anchor, List<Task> remaining, boolean repair) {
        this.anchor = anchor;
        // The caller's list is copied into a new ArrayList, so later changes to that list don't
        // reach the site.
        this.remaining = new ArrayList<>(remaining);
        this.repair = repair;
    }

    public class_2338 anchor() { return anchor; }

    /** True for a repair job, false for a construction site. */
    public boolean isRepair() { return repair; }

    /** Queue one block; false when its position is already queued. */
    public boolean addTask(class_2338 pos, class_2680 state) {
        // This is a linear scan by position only. A second state for an already queued position is
        // rejected, not swapped in.
        for (Task task : remaining) {
            if (task.pos().equals(pos)) {
                return false;
            }
        }
        remaining.add(new Task(pos.method_10062(), state));
        return true;
    }

    /** True while the site is held back from being picked up. */
    public boolean isBlocked(long now) {
        // blockedUntilTick starts at 0, so a new site is never blocked at a non-negative tick.
        return now < blockedUntilTick;
    }

    public void blockFor(long now, int ticks) {
        // For example, blockFor(1000, 200) keeps the site blocked through tick 1199, and it is
        // free at 1200.
        blockedUntilTick = now + ticks;
    }

    public List<Task> remaining() { return remaining; }

    public int remainingCount() { return remaining.size(); }

    public boolean hasTasks() { return !remaining.isEmpty(); }

    /** Done when both the block queue and the scaffold column are gone. */
    public boolean isDone() { return remaining.isEmpty() && scaffold.isEmpty(); }

    public List<class_2338> scaffold() { return scaffold; }
    public boolean hasScaffold() { return !scaffold.isEmpty(); }
    public void addScaffold(class_2338 pos) { scaffold.add(pos.method_10062()); }
    /**
     * Scaffold works as a stack: the most recently added position is the top.
     */
    public class_2338 topScaffold() {
        return scaffold.isEmpty() ? null : scaffold.get(scaffold.size() - 1);
    }
    public void removeScaffold(class_2338 pos) { scaffold.remove(pos); }

    /** The last queued task, or null when none is left. */
    public Task peek() {
        // This takes from the end of the list. For a Blueprint list that is the last bed part
        // queued, not the first wall block.
        return remaining.isEmpty() ? null : remaining.get(remaining.size() - 1);
    }

    /** The pending task closest to {@code from}, or null when none is left. */
    public Task nearestTo(class_2338 from) {
        Task best = null;
        double bestDist = Double.MAX_VALUE;
        for (Task task : remaining) {
            // Squared distance is enough to compare. On ties the earlier task wins.
            double d = task.pos().method_10262(from);
            if (d < bestDist) {
                bestDist = d;
                best = task;
            }
        }
        return best;
    }

    public void complete(Task task) {
        // Removes the first equal task. Record equality compares both position and state.
        remaining.remove(task);
    }

    /** Drop a task without placing it. */
    public void discard(Task task) {
        remaining.remove(task);
    }

    public boolean isClaimable(UUID who, long now) {
        // A site is free when unclaimed, held by the same caller, or its lease has strictly
        // lapsed. A claim at tick 100 with 40 lease ticks expires at 140, and others may take it
        // from tick 141.
        return claimedBy == null || claimedBy.equals(who) || now > claimExpiresTick;
    }

    public void claim(UUID who, long now, int leaseTicks) {
        claimedBy = who;
        claimExpiresTick = now + leaseTicks;
    }

    public void release(UUID who) {
        // Only the holder can release. A release by anyone else leaves the claim in place.
        if (who.equals(claimedBy)) {
            claimedBy = null;
            claimExpiresTick = 0;
        }
    }

    public UUID claimedBy() { return claimedBy; }
}
