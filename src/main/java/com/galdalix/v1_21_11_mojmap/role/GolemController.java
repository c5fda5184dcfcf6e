/*
 * Gives iron golems village defence, run from tick for each golem on the server. Each golem's
 * schedule, cached village and variant live in a GolemState taken from the entity through
 * GolemHolder. Thinking is throttled by nextThinkTick. A think first resolves the village, then
 * keeps a live target inside the village, or else picks the best threat. Failing that, a guardian
 * may escort a villager, and otherwise the golem walks back if it is outside the leash. Threats
 * found here are reported to the village, where MayorController's priority check reads them.
 */
package com.galdalix.v1_21_11_mojmap.role;

import com.galdalix.v1_21_11_mojmap.Config;
import com.galdalix.v1_21_11_mojmap.village.Village;
import com.galdalix.v1_21_11_mojmap.village.VillageRegistry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.phys.AABB;

/**
 * Server-side iron-golem brain. Golems target hostiles in their village, guardian golems escort
 * nearby villagers, and golems that stray past the leash walk back to the village centre. Each
 * golem is given a weighted random variant the first time it is ticked.
 */
public final class GolemController {
    private GolemController() {
    }

    public static void tick(final IronGolem golem) {
        final Config cfg = Config.get();
        if (!cfg.golemVillageDefence) return;
        if (!(golem.level() instanceof final ServerLevel world) || !golem.isAlive()) return;
        if (!(golem instanceof final GolemHolder holder)) return;

        final GolemState state = holder.galdalix$golemState();
        final long time = world.getGameTime();

        if (!state.initialised) {
            state.initialised = true;
            // A random offset of 0–39 ticks staggers the first think, so golems created on the
            // same tick do not all think together.
            state.nextThinkTick = time + golem.getRandom().nextInt(40);
        }
        // A variant is rolled only when none is set yet, so a variant already held in the state is
        // kept.
        if (state.variant == null) {
            state.variant = GolemVariant.random(golem.getRandom());
            state.variant.apply(golem);
        }
        if (time < state.nextThinkTick) return;
        state.nextThinkTick = time + cfg.golemThinkInterval;

        final Village village = village(golem, world, state, time, cfg);
        if (village == null) return;

        final LivingEntity current = golem.getTarget();
        // A live target inside the village radius is kept, and the rest of the think is skipped.
        if (current != null && current.isAlive() && village.contains(current.blockPosition(), cfg.villageRadius)) {
            return;
        }
        // A dead target is cleared. A live target outside the village stays set unless a nearer
        // threat replaces it below.
        if (current != null && !current.isAlive()) {
            golem.setTarget(null);
        }

        final Monster threat = nearestThreat(golem, world, village, cfg, time);
        if (threat != null) {
            golem.setTarget(threat);
            village.reportThreat(time);
            return;
        }
        if (state.variant == GolemVariant.GUARDIAN && escort(golem, world, state, time)) {
            return;
        }
        returnHome(golem, village, state, time, cfg);
    }

    private static Monster nearestThreat(final IronGolem golem, final ServerLevel world, final Village village,
                                         final Config cfg, final long now) {
        final List<Monster> hostiles = village.hostiles(world, now, cfg.villageRadius,
                cfg.villageThreatScanHeight, cfg.villageThreatScanInterval);
        Monster best = null;
        double bestScore = Double.MAX_VALUE;
        for (final Monster hostile : hostiles) {
            if (!hostile.canBeSeenAsEnemy()) continue;
            double score = hostile.distanceToSqr(golem);
            // Hostiles that are targeting a villager count as 4× closer. One 16 blocks away (256
            // squared, scored 64) is chosen over an idle one 10 blocks away (100).
            if (hostile.getTarget() instanceof Villager) score *= 0.25;
            if (score < bestScore) {
                bestScore = score;
                best = hostile;
            }
        }
        return best;
    }

    /** Trails within a few blocks of the nearest villager; returns false when no villager is nearby. */
    private static boolean escort(final IronGolem golem, final ServerLevel world, final GolemState state, final long now) {
        // Returning true between guard checks keeps the golem from walking home. The check repeats
        // every 60 ticks while a villager is found, and on every think otherwise.
        if (now < state.nextGuardTick) return true;
        state.nextGuardTick = now + 60L;
        // Villagers are searched 24 blocks to each side horizontally and 8 vertically.
        final AABB box = golem.getBoundingBox().inflate(24, 8, 24);
        Villager closest = null;
        double best = Double.MAX_VALUE;
        for (final Villager villager : world.getEntitiesOfClass(Villager.class, box, v -> v.isAlive() && !v.isSleeping())) {
            final double d = villager.distanceToSqr(golem);
            if (d < best) {
                best = d;
                closest = villager;
            }
        }
        if (closest == null) {
            // Resetting the guard tick to now makes the next think scan again at once, instead of
            // waiting out the 60 ticks.
            state.nextGuardTick = now;
            return false;
        }
        // The golem follows only when the villager is more than 6 blocks away.
        if (best > 36) golem.getNavigation().moveTo(closest, 0.9);
        return true;
    }

    private static void returnHome(final IronGolem golem, final Village village, final GolemState state, final long now, final Config cfg) {
        final BlockPos center = village.center();
        // With a leash of 32, any golem within distSqr 1024 of the centre is left alone.
        if (golem.blockPosition().distSqr(center) <= cfg.golemLeash * cfg.golemLeash) return;
        if (now < state.nextReturnTick) return;
        // The move order is reissued at most once per 100 ticks, so navigation is not restarted
        // every think.
        state.nextReturnTick = now + 100L;
        golem.getNavigation().moveTo(center.getX() + 0.5, center.getY(), center.getZ() + 0.5, 1.0);
    }

    /**
     * A found village is cached for villageResolveInterval, and a miss is cached as null for
     * villageResolveRetryInterval. Until the relevant tick passes, the cached value is returned
     * without a registry lookup.
     */
    private static Village village(final IronGolem golem, final ServerLevel world, final GolemState state, final long now, final Config cfg) {
        if (state.village != null && now < state.nextVillageTick) return state.village;
        if (state.village == null && now < state.nextVillageTick) return null;
        final Village found = VillageRegistry.resolve(world, golem.blockPosition());
        if (found != null) {
            state.village = found;
            state.nextVillageTick = now + cfg.villageResolveInterval;
        } else {
            state.village = null;
            state.nextVillageTick = now + cfg.villageResolveRetryInterval;
        }
        return state.village;
    }
}
