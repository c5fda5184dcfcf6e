package com.galdalix.v26_2.role;

import com.galdalix.v26_2.Config;
import com.galdalix.v26_2.village.Village;
import com.galdalix.v26_2.village.VillageRegistry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.phys.AABB;

/**
 * Upgraded iron golem.
 *
 * <p>The behaviour does not replace the vanilla golem's attack; it only picks targets. When a hostile
 * is inside the golem's village, the golem takes the most pressing one as its target. Without a
 * threat, guardians escort a nearby villager and other golems walk back when they stray beyond the
 * leash.
 */
public final class GolemController {

    private GolemController() {}

    /**
     * Think for one golem.
     */
    public static void tick(IronGolem golem) {
        Config cfg = Config.get();
        if (!cfg.golemVillageDefence) {
            return;
        }
        if (!(golem.level() instanceof ServerLevel world) || !golem.isAlive()) {
            return;
        }
        // Golems without attached state are left entirely to vanilla behaviour.
        if (!(golem instanceof GolemHolder holder)) {
            return;
        }
        GolemState state = holder.galdalix$golemState();
        long time = world.getGameTime();
        if (!state.initialised) {
            state.initialised = true;
            // A random 0–39 tick offset keeps golems that load together from thinking on the same
            // tick.
            state.nextThinkTick = time + golem.getRandom().nextInt(40);
        }
        // Roll a variant the first time this golem is ticked without one.
        if (state.variant == null) {
            // Rolled before the think gate, so the variant's attributes apply from the very first
            // tick.
            state.variant = GolemVariant.random(golem.getRandom());
            state.variant.apply(golem);
        }
        if (time < state.nextThinkTick) {
            return;
        }
        state.nextThinkTick = time + cfg.golemThinkInterval;

        Village village = village(golem, world, state, time, cfg);
        if (village == null) {
            return;
        }

        // Already fighting something inside the village — keep that target.
        LivingEntity current = golem.getTarget();
        // A live target outside the village is kept unless a threat inside it is found below. A
        // dead target is cleared.
        if (current != null && current.isAlive()
                && village.contains(current.blockPosition(), cfg.villageRadius)) {
            return;
        }
        if (current != null && !current.isAlive()) {
            golem.setTarget(null);
        }

        // A threat inside the village radius becomes the target.
        Monster threat = nearestThreat(golem, world, village, cfg, time);
        if (threat != null) {
            golem.setTarget(threat);
            village.reportThreat(time);
            return;
        }

        // When escort returns true, the home leash is skipped for this tick.
        if (state.variant == GolemVariant.GUARDIAN && escort(golem, world, state, time)) {
            return;
        }
        returnHome(golem, village, state, time, cfg);
    }

    /**
     * The nearest hostile inside this golem's village that can be targeted as an enemy.
     */
    private static Monster nearestThreat(IronGolem golem, ServerLevel world, Village village, Config cfg, long now) {
        List<Monster> hostiles = village.hostiles(world, now, cfg.villageRadius, cfg.villageThreatScanHeight,
                cfg.villageThreatScanInterval);
        Monster best = null;
        double bestScore = Double.MAX_VALUE;
        for (Monster hostile : hostiles) {
            if (!hostile.canBeSeenAsEnemy()) {
                continue;
            }
            // The score is a squared distance, so the 0.25 factor halves the effective distance.
            // Example: a hostile 10 blocks away chasing a villager scores 25, the same as an idle
            // one 5 blocks away.
            double score = hostile.distanceToSqr(golem);
            // Something already targeting a villager is weighted ahead of whatever merely walked in.
            if (hostile.getTarget() instanceof Villager) {
                score *= 0.25;
            }
            if (score < bestScore) {
                bestScore = score;
                best = hostile;
            }
        }
        return best;
    }

    /**
     * The guardian variant follows the nearest awake villager around it rather than returning home.
     *
     * @return {@code true} to suppress the home-leash this tick
     */
    private static boolean escort(IronGolem golem, ServerLevel world, GolemState state, long now) {
        // Returning true between re-routes keeps the leash suppressed while the 60-tick wait runs.
        if (now < state.nextGuardTick) {
            return true;
        }
        state.nextGuardTick = now + 60L;
        // Searches 24 blocks horizontally and 8 vertically beyond the golem's own box.
        AABB box = golem.getBoundingBox().inflate(24.0, 8.0, 24.0);
        Villager closest = null;
        double best = Double.MAX_VALUE;
        for (Villager villager : world.getEntitiesOfClass(Villager.class, box,
                v -> v.isAlive() && !v.isSleeping())) {
            double d = villager.distanceToSqr(golem);
            if (d < best) {
                best = d;
                closest = villager;
            }
        }
        // With no awake villager nearby, the guardian falls back to the ordinary leash.
        if (closest == null) {
            state.nextGuardTick = now;
            return false;
        }
        // 36 is 6 blocks squared; a closer villager is not chased.
        if (best > 36.0) {
            golem.getNavigation().moveTo(closest, 0.9);
        }
        return true;
    }

    /**
     * No threat and the golem has strayed beyond its village's leash: walk it back to the center.
     */
    private static void returnHome(IronGolem golem, Village village, GolemState state, long now, Config cfg) {
        BlockPos center = village.center();
        if (golem.blockPosition().distSqr(center) <= cfg.golemLeash * cfg.golemLeash) {
            return;
        }
        if (now < state.nextReturnTick) {
            return;
        }
        // The walk home is reissued at most every 100 ticks while the golem stays outside the
        // leash.
        state.nextReturnTick = now + 100L;
        golem.getNavigation().moveTo(center.getX() + 0.5, center.getY(), center.getZ() + 0.5, 1.0);
    }

    private static Village village(IronGolem golem, ServerLevel world, GolemState state, long now, Config cfg) {
        // A miss is cached too: a null village stays null until the retry interval passes.
        if (state.village != null && now < state.nextVillageTick) {
            return state.village;
        }
        if (state.village == null && now < state.nextVillageTick) {
            return null;
        }
        Village found = VillageRegistry.resolve(world, golem.blockPosition());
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
