/*
 * Runs the village-defence behaviour of iron golems on a thinking interval rather than every tick.
 * It uses a GolemState that each golem carries through GolemHolder. The first call rolls a random
 * variant and applies its stat changes. After that, each think resolves the golem's village and
 * keeps an existing living target that is inside the village. Otherwise it attacks the nearest
 * hostile, and failing that it lets guardians follow villagers or sends the golem back toward the
 * village centre.
 */
package com.galdalix.role;

import com.galdalix.Config;
import com.galdalix.village.Village;
import com.galdalix.village.VillageRegistry;

import java.util.List;

import net.minecraft.class_1309;
import net.minecraft.class_1439;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_3218;

public final class GolemController {
    private GolemController() {}

    public static void tick(class_1439 golem) {
        Config config = Config.get();
        if (!config.golemVillageDefence) {
            return;
        }
        if (!(golem.method_73183() instanceof class_3218 world) || !golem.method_5805()) {
            return;
        }
        if (!(golem instanceof GolemHolder holder)) {
            return;
        }
        GolemState state = holder.galdalix$golemState();
        long now = world.method_75260();

        if (!state.initialised) {
            state.initialised = true;
            // The first think is delayed by a random 0 to 39 ticks, spreading golems that load
            // together across different ticks.
            state.nextThinkTick = now + golem.method_59922().method_43048(40);
        }
        // A null variant means none has been chosen yet; choosing and applying happen once, before
        // and regardless of the think interval.
        if (state.variant == null) {
            state.variant = GolemVariant.random(golem.method_59922());
            state.variant.apply(golem);
        }
        if (now < state.nextThinkTick) {
            return;
        }
        state.nextThinkTick = now + config.golemThinkInterval;

        Village village = village(golem, world, state, now, config);
        if (village == null) {
            return;
        }

        class_1309 current = golem.method_5968();
        // A living target inside the village is kept. One that has left the village is replaced
        // only if another threat is found, and a dead target is cleared.
        if (current != null && current.method_5805() && village.contains(current.method_24515(), config.villageRadius)) {
            return;
        }
        if (current != null && !current.method_5805()) {
            golem.method_5980(null);
        }

        class_1588 threat = nearestThreat(golem, world, village, config, now);
        if (threat != null) {
            golem.method_5980(threat);
            village.reportThreat(now);
            return;
        }

        // Only guardians escort, and a true result ends this think even while the escort cooldown
        // runs.
        if (state.variant == GolemVariant.GUARDIAN && escort(golem, world, state, now)) {
            return;
        }
        returnHome(golem, village, state, now, config);
    }

    /**
     * Scores each hostile the village reports by squared distance to the golem and returns the
     * lowest. A hostile targeting a villager has its score quartered, so it wins over one up to
     * twice as close: at 8 blocks (64, quartered to 16) it beats one at 5 blocks (25).
     */
    private static class_1588 nearestThreat(class_1439 golem, class_3218 world, Village village,
                                            Config config, long now) {
        List<class_1588> hostiles = village.hostiles(
                world, now, config.villageRadius, config.villageThreatScanHeight, config.villageThreatScanInterval);
        class_1588 best = null;
        double bestScore = Double.MAX_VALUE;
        for (class_1588 hostile : hostiles) {
            if (!hostile.method_33190()) {
                continue;
            }
            double score = hostile.method_5858(golem);
            // Hostiles already attacking a villager count as much closer
            if (hostile.method_5968() instanceof class_1646) {
                score *= 0.25;
            }
            if (score < bestScore) {
                bestScore = score;
                best = hostile;
            }
        }
        return best;
    }

    private static boolean escort(class_1439 golem, class_3218 world, GolemState state, long now) {
        // While the cooldown runs the golem counts as busy escorting, so it does not also head
        // home.
        if (now < state.nextGuardTick) {
            return true;
        }
        state.nextGuardTick = now + 60;
        // Looks for awake, living villagers within 24 blocks sideways and 8 up or down, rechecking
        // every 60 ticks.
        class_238 box = golem.method_5829().method_1009(24.0, 8.0, 24.0);
        class_1646 closest = null;
        double best = Double.MAX_VALUE;
        for (class_1646 villager : world.method_8390(class_1646.class, box,
                v -> v.method_5805() && !v.method_6113())) {
            double d = villager.method_5858(golem);
            if (d < best) {
                best = d;
                closest = villager;
            }
        }
        if (closest == null) {
            state.nextGuardTick = now; // nobody to escort: no cooldown, so the golem can head home
            return false;
        }
        // The golem moves only when the closest villager is more than 6 blocks away, so it does
        // not crowd one already near.
        if (best > 6.0 * 6.0) {
            golem.method_5942().method_6335(closest, 0.9);
        }
        return true;
    }

    /**
     * Does nothing while within the leash distance of the village centre; beyond it, a path to the
     * centre is reissued at most every 100 ticks.
     */
    private static void returnHome(class_1439 golem, Village village, GolemState state, long now, Config config) {
        class_2338 center = village.center();
        if (golem.method_24515().method_10262(center) <= config.golemLeash * config.golemLeash) {
            return;
        }
        if (now < state.nextReturnTick) {
            return;
        }
        state.nextReturnTick = now + 100;
        golem.method_5942().method_6337(center.method_10263() + 0.5, center.method_10264(), center.method_10260() + 0.5, 1.0);
    }

    /**
     * Caches the resolved village: a hit is reused for the resolve interval and a miss is
     * remembered as null for the retry interval. Only after that tick passes is the registry asked
     * again.
     */
    private static Village village(class_1439 golem, class_3218 world, GolemState state, long now, Config config) {
        if (state.village != null && now < state.nextVillageTick) {
            return state.village;
        }
        if (state.village == null && now < state.nextVillageTick) {
            return null;
        }
        Village found = VillageRegistry.resolve(world, golem.method_24515());
        if (found != null) {
            state.village = found;
            state.nextVillageTick = now + config.villageResolveInterval;
        } else {
            state.village = null;
            state.nextVillageTick = now + config.villageResolveRetryInterval;
        }
        return state.village;
    }
}
