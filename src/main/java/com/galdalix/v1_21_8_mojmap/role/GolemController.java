package com.galdalix.v1_21_8_mojmap.role;

import com.galdalix.v1_21_8_mojmap.Config;
import com.galdalix.v1_21_8_mojmap.village.Village;
import com.galdalix.v1_21_8_mojmap.village.VillageRegistry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;

/**
 * The Iron Golem as a working village defender.
 *
 * <p>A golem stays with its village and targets the most pressing hostile inside it, preferring
 * monsters that are after a villager. Guardians additionally stay near the closest villager.
 * Variants adjust the golem's attributes; the vanilla golem fight itself is unchanged.
 */
public final class GolemController {

    private GolemController() {
    }

    /**
     * Does nothing when defence is disabled, on the client, for a dead golem, or for a golem that
     * does not implement GolemHolder.
     */
    public static void tick(IronGolem golem) {
        Config cfg = Config.get();
        if (!cfg.golemVillageDefence) {
            return;
        }
        if (!(golem.level() instanceof ServerLevel world) || !golem.isAlive()) {
            return;
        }
        if (!(golem instanceof GolemHolder holder)) {
            return;
        }
        GolemState s = holder.galdalix$golemState();
        long now = world.getGameTime();
        if (!s.initialised) {
            s.initialised = true;
            // A random 0–39 tick offset spreads golems out so they do not all think on the same
            // tick.
            s.nextThinkTick = now + golem.getRandom().nextInt(40);
        }
        // Variant is assigned and applied on the first controller tick.
        if (s.variant == null) {
            // The variant is assigned before the think gate, so it is applied on the very first
            // tick.
            s.variant = GolemVariant.random(golem.getRandom());
            s.variant.apply(golem);
        }
        if (now < s.nextThinkTick) {
            return;
        }
        s.nextThinkTick = now + cfg.golemThinkInterval;

        Village village = village(golem, world, s, now, cfg);
        if (village == null) {
            return; // wilderness golems are not ours to command
        }
        // Keep a live target that is inside the village.
        LivingEntity current = golem.getTarget();
        // A living target outside the village is not cleared here. It stays unless a village
        // threat replaces it below.
        if (current != null && current.isAlive()
                && village.contains(current.blockPosition(), cfg.villageRadius)) {
            return;
        }
        if (current != null && !current.isAlive()) {
            golem.setTarget(null);
        }
        Monster threat = nearestThreat(golem, world, village, cfg, now);
        if (threat != null) {
            golem.setTarget(threat);
            village.reportThreat(now);
            return;
        }
        // Guardians shadow a villager: defence by presence, not only by reflex.
        if (s.variant == GolemVariant.GUARDIAN && escort(golem, world, s, now)) {
            return;
        }
        returnHome(golem, village, s, now, cfg);
    }

    private static Monster nearestThreat(IronGolem golem, ServerLevel world,
                                         Village village, Config cfg, long now) {
        List<Monster> hostiles = village.hostiles(world, now, cfg.villageRadius,
                cfg.villageThreatScanHeight, cfg.villageThreatScanInterval);
        Monster best = null;
        double bestScore = Double.MAX_VALUE;
        for (Monster m : hostiles) {
            if (!m.canBeSeenAsEnemy()) {
                continue;
            }
            // Monsters already targeting a villager count as much closer.
            double score = m.distanceToSqr(golem);
            if (m.getTarget() instanceof Villager) {
                // A quarter of the squared distance equals half the distance. A monster 10 blocks
                // away chasing a villager scores 25 and beats an idle one 6 blocks away, which
                // scores 36.
                score *= 0.25D;
            }
            if (score < bestScore) {
                bestScore = score;
                best = m;
            }
        }
        return best;
    }

    /** Stay near the closest awake villager. True if a guardian handled this pulse. */
    private static boolean escort(IronGolem golem, ServerLevel world, GolemState s, long now) {
        if (now < s.nextGuardTick) {
            return true; // mid-escort: do nothing but not chase elsewhere
        }
        // The next escort time is set before the search, and reset when the search finds nobody,
        // so only a found villager suppresses returnHome for the next 60 ticks.
        s.nextGuardTick = now + 60L;
        AABB box = golem.getBoundingBox().inflate(24.0D, 8.0D, 24.0D);
        Villager closest = null;
        double best = Double.MAX_VALUE;
        for (Villager v : world.getEntitiesOfClass(Villager.class, box,
                x -> x.isAlive() && !x.isSleeping())) {
            double d = v.distanceToSqr(golem);
            if (d < best) {
                best = d;
                closest = v;
            }
        }
        if (closest == null) {
            s.nextGuardTick = now;
            return false;
        }
        // Pathing starts only beyond six blocks (36 squared), so a guardian already close stays
        // put.
        if (best > 36.0D) {
            golem.getNavigation().moveTo(closest, 0.9D);
        }
        return true;
    }

    private static void returnHome(IronGolem golem, Village village, GolemState s, long now,
                                   Config cfg) {
        BlockPos center = village.center();
        if (golem.blockPosition().distSqr(center) <= cfg.golemLeash * cfg.golemLeash) {
            return;
        }
        if (now < s.nextReturnTick) {
            return;
        }
        // Re-issues the walk home at most every 100 ticks.
        s.nextReturnTick = now + 100L;
        golem.getNavigation().moveTo(center.getX() + 0.5D, center.getY(), center.getZ() + 0.5D, 1.0D);
    }

    private static Village village(IronGolem golem, ServerLevel world, GolemState s,
                                   long now, Config cfg) {
        // A found village is reused until nextVillageTick.
        if (s.village != null && now < s.nextVillageTick) {
            return s.village;
        }
        if (s.village == null && now < s.nextVillageTick) {
            return null; // a miss is also cached, but on the retry interval
        }
        // The village is resolved from the golem's current position, so a golem that wanders into
        // another village is re-homed at the next resolve.
        Village found = VillageRegistry.resolve(world, golem.blockPosition());
        if (found != null) {
            s.village = found;
            s.nextVillageTick = now + cfg.villageResolveInterval;
        } else {
            s.village = null;
            s.nextVillageTick = now + cfg.villageResolveRetryInterval;
        }
        return s.village;
    }
}
