package com.galdalix.v1_21_1_mojmap.role;

import com.galdalix.v1_21_1_mojmap.Config;
import com.galdalix.v1_21_1_mojmap.village.Village;
import com.galdalix.v1_21_1_mojmap.village.VillageRegistry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;

/**
 * Per-tick controller for {@link IronGolem}s — the village's passive defence.
 * Village membership is cached in {@link GolemState}, and the think interval keeps
 * golems from resolving villages and scanning every single tick.
 */
public final class GolemController {
    private GolemController() {}

    public static void tick(IronGolem golem) {
        Config cfg = Config.get();
        // When disabled, nothing runs, including the variant roll below.
        if (!cfg.golemVillageDefence) return;
        if (!(golem.level() instanceof ServerLevel level) || !golem.isAlive()) return;
        // Golems without attached state are skipped.
        if (!(golem instanceof GolemHolder holder)) return;
        GolemState st = holder.galdalix$golemState();
        long now = level.getGameTime();

        if (!st.initialised) {
            st.initialised = true;
            // A random 0–39 tick offset spreads first thinks, so golems loaded together don't all
            // scan on one tick.
            st.nextThinkTick = now + golem.getRandom().nextInt(40);
        }

        // Rolled once and before the think gate, so the variant applies on the golem's first tick.
        if (st.variant == null) {
            st.variant = GolemVariant.random(golem.getRandom());
            st.variant.apply(golem);
        }

        if (now < st.nextThinkTick) return;
        st.nextThinkTick = now + cfg.golemThinkInterval;

        Village v = village(golem, level, st, now, cfg);
        if (v == null) return;

        // If the existing target is still valid and in range, leave it alone — don't
        // thrash the AI by re-resolving the same threat every think cycle.
        LivingEntity current = golem.getTarget();
        // A live target inside the village radius is kept. One outside it stays set unless a
        // threat is found below to replace it.
        if (current != null && current.isAlive()
                && v.contains(current.blockPosition(), cfg.villageRadius)) return;
        // Dead targets are cleared, so a stale one isn't kept when no threat is found.
        if (current != null && !current.isAlive()) golem.setTarget(null);

        Monster threat = nearestThreat(golem, level, v, cfg, now);
        if (threat != null) {
            golem.setTarget(threat);
            v.reportThreat(now);
            return;
        }

        if (st.variant == GolemVariant.GUARDIAN) {
            // Escort returning true skips the return home.
            if (escort(golem, level, st, now)) return;
        }

        // No threat: drift back toward the heart of the village.
        returnHome(golem, v, st, now, cfg);
    }

    /**
     * Closest hostile that can be targeted, scored by distance, with monsters already
     * targeting a villager weighted to draw the golem first.
     */
    private static Monster nearestThreat(IronGolem golem, ServerLevel level, Village v,
                                         Config cfg, long now) {
        List<Monster> hostiles = v.hostiles(level, now,
            cfg.villageRadius, cfg.villageThreatScanHeight, cfg.villageThreatScanInterval);
        Monster best = null;
        double bestScore = Double.MAX_VALUE;
        for (Monster m : hostiles) {
            if (!m.canBeSeenAsEnemy()) continue;
            double score = m.distanceToSqr(golem);
            // Scores are squared distances, so a quarter weight equals half the distance. A
            // villager hunter 10 blocks off ties with a monster 5 blocks off.
            if (m.getTarget() instanceof Villager) score *= 0.25; // closing on a villager: top priority
            if (score < bestScore) { bestScore = score; best = m; }
        }
        return best;
    }

    /**
     * Guardian behaviour: stay near the closest awake villager rather than wandering
     * off alone. Re-scans at most every 60 ticks.
     *
     * @return true if escort duty is handling this golem, so the caller skips return-home
     */
    private static boolean escort(IronGolem golem, ServerLevel level, GolemState st, long now) {
        // Between scans this returns true, since the last scan found a villager to escort; a scan
        // that finds nobody does not start the wait, so return home is not held off.
        if (now < st.nextGuardTick) return true;
        st.nextGuardTick = now + 60L;

        AABB box = golem.getBoundingBox().inflate(24.0, 8.0, 24.0);
        Villager target = null;
        double best = Double.MAX_VALUE;
        for (Villager candidate : level.getEntitiesOfClass(Villager.class, box,
                Villager::isAlive)) {
            if (candidate.isSleeping()) continue;
            double d2 = candidate.distanceToSqr(golem);
            if (d2 < best) { best = d2; target = candidate; }
        }
        if (target == null) { st.nextGuardTick = now; return false; }

        // Walk toward the villager only while more than 6 blocks away.
        if (best > 6.0 * 6.0) {
            // Inside 6 blocks, no new move order is given.
            golem.getNavigation().moveTo(target, 0.9);
        }
        return true;
    }

    private static void returnHome(IronGolem golem, Village v, GolemState st, long now, Config cfg) {
        BlockPos center = v.center();
        // Inside the leash radius nothing happens. Outside it, a move order is reissued at most
        // every 100 ticks.
        if (golem.blockPosition().distSqr(center) <= cfg.golemLeash * cfg.golemLeash) return;
        if (now < st.nextReturnTick) return;
        st.nextReturnTick = now + 100L;
        // Adding 0.5 aims at the block's centre.
        golem.getNavigation().moveTo(center.getX() + 0.5, center.getY(), center.getZ() + 0.5, 1.0);
    }

    private static Village village(IronGolem golem, ServerLevel level, GolemState st, long now, Config cfg) {
        if (st.village != null && now < st.nextVillageTick) return st.village;
        // A failed resolve is cached as null until the retry interval passes.
        if (st.village == null && now < st.nextVillageTick) return null; // recent resolve failure — back off
        Village v = VillageRegistry.resolve(level, golem.blockPosition());
        if (v != null) {
            st.village = v;
            st.nextVillageTick = now + cfg.villageResolveInterval;
        } else {
            st.village = null;
            st.nextVillageTick = now + cfg.villageResolveRetryInterval;
        }
        return st.village;
    }
}
