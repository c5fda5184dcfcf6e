package com.galdalix.v26_2.build;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A planned structure: the blocks still to place, the scaffold placed for it, and a timed claim
 * so only one builder works it at a time.
 */
public final class BuildSite {

	/**
	 * Record equality compares position and state, so complete and discard remove the first task
	 * equal in both.
	 */
	public record Task(BlockPos pos, BlockState state) {
	}

	private final BlockPos anchor;
	private final List<Task> remaining;
	/** Repair job rather than new construction. */
	private final boolean repair;
	/** Scaffold blocks placed for this site; the site is only done once they are gone. */
	private final List<BlockPos> scaffold = new ArrayList<>();

	/**
	 * Claim and block timers live only in memory; SiteStore does not save them, so a loaded site
	 * starts unclaimed and unblocked.
	 */
	private UUID claimedBy;
	private long claimExpiresTick;
	private long blockedUntilTick;

	public BuildSite(BlockPos anchor, List<Task> remaining) {
		this(anchor, remaining, false);
	}

	public BuildSite(BlockPos anchor, List<Task> remaining, boolean repair) {
		this.anchor = anchor;
		// Copied, so later changes to the caller's list do not reach the site.
		this.remaining = new ArrayList<>(remaining);
		this.repair = repair;
	}

	public BlockPos anchor() {
		return anchor;
	}

	public boolean isRepair() {
		return repair;
	}

	/** Adds an extra block to place here. Returns false if a task for that position exists. */
	public boolean addTask(BlockPos pos, BlockState state) {
		// Linear scan; a position already queued is refused even with a different state.
		for (Task task : remaining) {
			if (task.pos().equals(pos)) {
				return false;
			}
		}
		remaining.add(new Task(pos.immutable(), state));
		return true;
	}

	public boolean isBlocked(long now) {
		// Strict <: at tick now + ticks the site is usable again.
		return now < blockedUntilTick;
	}

	public void blockFor(long now, int ticks) {
		this.blockedUntilTick = now + ticks;
	}

	/**
	 * The live list, not a copy.
	 */
	public List<Task> remaining() {
		return remaining;
	}

	public int remainingCount() {
		return remaining.size();
	}

	public boolean hasTasks() {
		return !remaining.isEmpty();
	}

	/** Site work and scaffolding both finished: nothing for a builder to do. */
	public boolean isDone() {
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

	/** The most recently added scaffold block, or null when there is none. */
	public BlockPos topScaffold() {
		return scaffold.isEmpty() ? null : scaffold.get(scaffold.size() - 1);
	}

	public void removeScaffold(BlockPos pos) {
		scaffold.remove(pos);
	}

	/**
	 * The last task in the list, not the first added.
	 */
	public Task peek() {
		return remaining.isEmpty() ? null : remaining.get(remaining.size() - 1);
	}

	/** The remaining task closest to the given position, or null. */
	public Task nearestTo(BlockPos from) {
		Task best = null;
		double bestDist = Double.MAX_VALUE;
		for (Task task : remaining) {
			double d = task.pos().distSqr(from);
			// Strict < keeps the earlier task when distances tie.
			if (d < bestDist) {
				bestDist = d;
				best = task;
			}
		}
		return best;
	}

	public void complete(Task task) {
		remaining.remove(task);
	}

	public void discard(Task task) {
		remaining.remove(task);
	}

	public boolean isClaimable(UUID who, long now) {
		// Free, held by the same builder, or past the lease; at exactly claimExpiresTick the claim
		// still holds.
		return claimedBy == null || claimedBy.equals(who) || now > claimExpiresTick;
	}

	public void claim(UUID who, long now, int leaseTicks) {
		// Overwrites any existing claim; the same builder claiming again extends its lease.
		this.claimedBy = who;
		this.claimExpiresTick = now + leaseTicks;
	}

	public void release(UUID who) {
		// Only the holder can release; who must not be null.
		if (who.equals(claimedBy)) {
			claimedBy = null;
			claimExpiresTick = 0;
		}
	}

	public UUID claimedBy() {
		return claimedBy;
	}
}
