package com.galdalix.v1_21_8_mojmap.build;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One construction project: a list of block tasks anchored at a position,
 * plus scaffold positions that still need clearing, and a timed claim by a
 * single builder.
 */
public final class BuildSite {
	/**
	 * Records compare by position and state, so complete and discard remove the first task equal
	 * in both.
	 */
	public record Task(BlockPos pos, BlockState state) {
	}

	private final BlockPos anchor;
	private final List<Task> remaining;
	private final boolean repair;
	/** Scaffold positions, in the order they were added. */
	private final List<BlockPos> scaffold = new ArrayList<>();
	private UUID claimedBy;
	private long claimExpiresTick;
	/** Builders back off this site until this tick. */
	private long blockedUntilTick;

	public BuildSite(final BlockPos anchor, final List<Task> tasks) {
		this(anchor, tasks, false);
	}

	public BuildSite(final BlockPos anchor, final List<Task> tasks, final boolean repair) {
		this.anchor = anchor;
		// Copied, so completing tasks never changes the caller's list.
		this.remaining = new ArrayList<>(tasks);
		this.repair = repair;
	}

	public BlockPos anchor() {
		return this.anchor;
	}

	public boolean isRepair() {
		return this.repair;
	}

	/** Append a single block task; duplicates at one position are ignored. */
	public boolean addTask(final BlockPos pos, final BlockState state) {
		// A linear scan over every remaining task on each call.
		for (final Task t : this.remaining) {
			if (t.pos().equals(pos)) {
				return false;
			}
		}
		this.remaining.add(new Task(pos.immutable(), state));
		return true;
	}

	public boolean isBlocked(final long now) {
		return now < this.blockedUntilTick;
	}

	public void blockFor(final long now, final int ticks) {
		this.blockedUntilTick = now + ticks;
	}

	/**
	 * This is the live list, not a copy, so changes made through it change the site.
	 */
	public List<Task> remaining() {
		return this.remaining;
	}

	public int remainingCount() {
		return this.remaining.size();
	}

	public boolean hasTasks() {
		return !this.remaining.isEmpty();
	}

	/**
	 * A site with no block tasks left is still not done while scaffolding remains.
	 */
	public boolean isDone() {
		return this.remaining.isEmpty() && this.scaffold.isEmpty();
	}

	/** Scaffold positions still to break down. */
	public List<BlockPos> scaffold() {
		return this.scaffold;
	}

	/** True while scaffolding still needs breaking down. */
	public boolean hasScaffold() {
		return !this.scaffold.isEmpty();
	}

	public void addScaffold(final BlockPos pos) {
		this.scaffold.add(pos.immutable());
	}

	/** Most recently added scaffold position, or null. */
	public BlockPos topScaffold() {
		// The last added comes first, so scaffolding is taken down in reverse order of placement.
		return this.scaffold.isEmpty() ? null : this.scaffold.get(this.scaffold.size() - 1);
	}

	public void removeScaffold(final BlockPos pos) {
		this.scaffold.remove(pos);
	}

	/** Last task in the list, or null. */
	public Task peek() {
		return this.remaining.isEmpty() ? null : this.remaining.get(this.remaining.size() - 1);
	}

	/** Remaining task closest to {@code from}, or null. */
	public Task nearestTo(final BlockPos from) {
		Task best = null;
		double bestDist = Double.MAX_VALUE;
		for (final Task t : this.remaining) {
			final double d = t.pos().distSqr(from);
			// Strict less-than keeps the earlier task when distances are equal.
			if (d < bestDist) {
				bestDist = d;
				best = t;
			}
		}
		return best;
	}

	public void complete(final Task task) {
		this.remaining.remove(task);
	}

	/** Drop a task without it being completed (the builder cannot place there). */
	public void discard(final Task task) {
		this.remaining.remove(task);
	}

	/** True if unclaimed, already claimed by {@code who}, or the claim has expired. */
	public boolean isClaimable(final UUID who, final long now) {
		// Uses strictly after the expiry tick, so the claim still holds on the tick it expires.
		return this.claimedBy == null || this.claimedBy.equals(who) || now > this.claimExpiresTick;
	}

	/**
	 * Overwrites any holder without checking, so isClaimable is the gate. A repeat claim by the
	 * same builder extends its lease.
	 */
	public void claim(final UUID who, final long now, final int leaseTicks) {
		this.claimedBy = who;
		this.claimExpiresTick = now + leaseTicks;
	}

	public void release(final UUID who) {
		// Only the holder can release, and who must not be null.
		if (who.equals(this.claimedBy)) {
			this.claimedBy = null;
			this.claimExpiresTick = 0;
		}
	}

	public UUID claimedBy() {
		return this.claimedBy;
	}
}
