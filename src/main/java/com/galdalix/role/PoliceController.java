package com.galdalix.role;

import com.galdalix.Config;
import com.galdalix.combat.Pistol;
import com.galdalix.village.DayPhase;
import com.galdalix.village.Village;

import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_1439;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_4095;
import net.minecraft.class_4102;
import net.minecraft.class_4140;
import net.minecraft.class_4142;

/**
 * The law: each tick either engages the best hostile within range of the
 * rally point (a nearby iron golem, else the village center) with the pistol
 * or in melee, or walks a patrol around the rally point at night or while the
 * village is under threat.
 */
public final class PoliceController {
    /**
     * This is a squared distance, so the reach is 2 blocks. At or inside it the constable fights
     * in melee; beyond it the constable shoots.
     */
    private static final double REACH_SQ = 4.0; // 2 blocks
    /** Ticks a target is kept after it was last seen by a scan. */
    private static final int TARGET_MEMORY = 100;
    /** Squared distance to the golem under which the next patrol leg starts at once. */
    private static final double GOLEM_PERSONAL_SPACE_SQ = 9.0;

    private PoliceController() {}

    /**
     * Gear, rally point, scan and engagement all come before the method_6113 check. That check
     * only stops patrolling.
     */
    public static void tick(class_1646 villager, class_3218 world, RoleState state, long now) {
        Config cfg = Config.get();
        Village village = RoleUtil.village(villager, world, state, now);
        DayPhase phase = DayPhase.of(world);

        // Hand out gear to an unequipped constable.
        if (!RoleEquipment.isEquipped(villager)) RoleEquipment.equip(villager, VillageRole.POLICE);

        class_2338 rally = rallyPoint(villager, world, state, village, now, cfg);

        // Scan: at night constables look twice as often.
        int scanInterval = phase.isNightShift() ? Math.max(10, cfg.policeScanInterval / 2)
                : cfg.policeScanInterval;
        // For example, an interval of 30 becomes 15 at night. Any interval of 20 or less becomes
        // 10, which is longer than a day value below 10.
        if (now >= state.nextScanTick) {
            state.nextScanTick = now + scanInterval;
            // Every scan replaces the target, possibly with null. TARGET_MEMORY therefore only
            // drops a target when scans are more than 100 ticks apart.
            state.target = findTarget(villager, world, village, rally, cfg, now);
            if (state.target != null) {
                state.targetSeenTick = now;
                // A threat is reported on every scan that finds a target.
                if (village != null) village.reportThreat(now);
            }
        }

        // Forget targets that died, went unseen too long, or left the law's range.
        class_1309 target = state.target;
        if (target != null && (!target.method_5805()
                || now - state.targetSeenTick > TARGET_MEMORY)) {
            target = null;
            state.target = null;
        }
        // The range is checked on every run, so a target that moves out of range is dropped before
        // the next scan.
        if (target != null && !inRange(target.method_24515(), village, rally, cfg)) {
            target = null;
            state.target = null;
        }

        if (target != null) {
            if (villager.method_6113()) villager.method_18400();
            // This overrides the interval the dispatcher set just before the call, so a fighting
            // constable thinks every 4 ticks.
            state.nextThinkTick = now + 4; // engage at combat pace
            engage(villager, world, state, target, cfg, now);
            return;
        }
        if (villager.method_6113()) return;
        // By day, constables only patrol while the village reports a threat. Without a village
        // they never patrol by day.
        if (phase.isDaylight() && (village == null || !village.underThreat(now))) return;
        patrol(villager, state, rally, now, cfg);
    }

    /** Walk to a random point on a ring around the rally point. */
    private static void patrol(class_1646 villager, RoleState state, class_2338 rally,
                               long now, Config cfg) {
        // Never stray far beyond the area being guarded.
        double distSq = villager.method_24515().method_10262(rally);
        // 2.25 is 1.5 squared, so the constable is recalled when more than 1.5 ring radii away.
        // For example, a ring of 16 recalls it beyond 24 blocks.
        double ring = cfg.policeGuardRadius;
        if (distSq > ring * ring * 2.25) {
            RoleUtil.walkTo(villager, rally, 0.6f, 3);
            return;
        }
        // Close to the golem: start the next patrol leg right away.
        if (state.golem != null
                && villager.method_5858(state.golem) < GOLEM_PERSONAL_SPACE_SQ) {
            // min keeps any earlier deadline; either way, the leg starts on this run.
            state.nextPatrolTick = Math.min(state.nextPatrolTick, now);
        }
        if (now < state.nextPatrolTick) return;
        state.nextPatrolTick = now + cfg.policePatrolInterval;
        double angle = villager.method_59922().method_43058() * Math.PI * 2;
        // Patrol targets lie 60 to 100 percent of the ring radius out, at the rally point's
        // height.
        double radius = ring * (0.6 + villager.method_59922().method_43058() * 0.4);
        class_2338 spot = rally.method_10069((int) Math.round(Math.cos(angle) * radius), 0,
                (int) Math.round(Math.sin(angle) * radius));
        RoleUtil.walkTo(villager, spot, 0.5f, 2);
        RoleUtil.lookAt(villager, spot);
    }

    /** The patrol's center: the nearest iron golem (refreshed on a cadence),
     *  else the village center; without a village, the job site, the home or
     *  the villager's own position. */
    private static class_2338 rallyPoint(class_1646 villager, class_3218 world, RoleState state,
                                         Village village, long now, Config cfg) {
        // Drop a dead or removed golem immediately.
        if (state.golem != null && (!state.golem.method_5805()
                || state.golem.method_31481())) {
            // This check runs on every call, not only on the golem rescan, so the rally point
            // never follows a dead golem.
            state.golem = null;
        }
        if (now >= state.nextGolemTick) {
            state.nextGolemTick = now + cfg.policeGolemScanInterval;
            state.golem = findGolem(world, village, villager, cfg);
        }
        if (state.golem != null) {
            // The rally point follows the golem's current position on every run.
            state.rallyPoint = state.golem.method_24515();
            return state.rallyPoint;
        }
        if (village != null) {
            state.rallyPoint = village.center();
            return state.rallyPoint;
        }
        class_2338 post = RoleUtil.jobSite(villager, null);
        if (post == null) post = RoleUtil.home(villager);
        state.rallyPoint = post != null ? post : villager.method_24515();
        return state.rallyPoint;
    }

    /** The nearest living, non-removed iron golem around the village center
     *  (or the villager, without a village). */
    private static class_1439 findGolem(class_3218 world, Village village,
                                        class_1646 villager, Config cfg) {
        class_2338 focus = village != null ? village.center() : villager.method_24515();
        double r = cfg.policeGolemSearchRadius;
        // The vertical reach is capped at 16.
        class_238 box = new class_238(focus).method_1009(r, Math.min(r, 16), r);
        List<class_1439> golems = world.method_8390(class_1439.class, box,
                g -> g.method_5805() && !g.method_31481());
        class_1439 best = null;
        double bestDist = Double.MAX_VALUE;
        for (class_1439 golem : golems) {
            // The distance is measured from the focus, not from the constable.
            double d = golem.method_24515().method_10262(focus);
            if (d < bestDist) {
                bestDist = d;
                best = golem;
            }
        }
        return best;
    }

    private static void engage(class_1646 villager, class_3218 world, RoleState state,
                               class_1309 target, Config cfg, long now) {
        // Clear two brain memories, then point the look and walk targets at the target.
        class_4095<class_1646> brain = villager.method_18868();
        brain.method_18875(class_4140.field_18451);
        brain.method_18875(class_4140.field_18452);
        brain.method_18878(class_4140.field_18446, new class_4102(target, true));
        brain.method_18878(class_4140.field_18445, new class_4142(target, 0.75f, 1));

        double distance = villager.method_5858(target);
        // Shots are only fired beyond melee reach and within pistolRange. When both cooldowns are
        // running, the run does nothing.
        if (distance > REACH_SQ && distance <= cfg.pistolRange * cfg.pistolRange
                && now >= state.nextShotTick) {
            state.nextShotTick = now + cfg.pistolCooldown;
            villager.method_6104(class_1268.field_5808);
            Pistol.fire(world, villager, target, cfg.pistolDamage);
            // A shot ends the run, so one run never both shoots and strikes.
            return;
        }
        if (distance <= REACH_SQ && now >= state.nextAttackTick) {
            state.nextAttackTick = now + cfg.policeAttackCooldown;
            villager.method_6104(class_1268.field_5808);
            // Knock the target back when the hit lands.
            if (target.method_64397(world,
                    world.method_48963().method_48812(villager), cfg.policeDamage)) {
                class_243 push = target.method_73189().method_1020(villager.method_73189());
                target.method_6005(0.35, -push.field_1352, -push.field_1350);
                world.method_8396(null, villager.method_24515(), class_3417.field_14840,
                        class_3419.field_15254, 0.8f, 1.0f);
            }
        }
    }

    /** The law's range: the whole village when configured and there is one,
     *  otherwise the chase radius around the rally point. */
    private static boolean inRange(class_2338 pos, Village village, class_2338 rally, Config cfg) {
        // With policeDefendWholeVillage set and a village present, the rally point plays no part.
        if (cfg.policeDefendWholeVillage && village != null) {
            return village.contains(pos, cfg.villageRadius);
        }
        return pos.method_10262(rally) <= cfg.policeMaxChase * cfg.policeMaxChase;
    }

    /** Nearest hostile within the law's range; hostiles targeting a villager
     *  count as closer than they are. */
    private static class_1309 findTarget(class_1646 villager, class_3218 world, Village village,
                                         class_2338 rally, Config cfg, long now) {
        List<class_1588> hostiles;
        // With a village, the village's hostile list is used and the policeSight settings are
        // unused.
        if (village != null) {
            hostiles = village.hostiles(world, now, cfg.villageRadius,
                    cfg.villageThreatScanHeight, cfg.villageThreatScanInterval);
        } else {
            double r = cfg.policeSightRadius;
            class_238 box = new class_238(rally).method_1009(r, cfg.policeSightHeight, r);
            hostiles = world.method_8390(class_1588.class, box,
                    h -> h.method_5805() && !h.method_31481());
        }
        class_1588 best = null;
        double bestScore = Double.MAX_VALUE;
        for (class_1588 hostile : hostiles) {
            if (!inRange(hostile.method_24515(), village, rally, cfg)) continue;
            double score = hostile.method_5858(villager);
            // Scaling a squared distance by 0.25 halves the effective distance. A hostile 10
            // blocks away that targets a villager scores 25, which beats one 5.1 blocks away at
            // 26.01.
            if (hostile.method_5968() instanceof class_1646) score *= 0.25; // villager defense first
            if (score < bestScore) {
                bestScore = score;
                best = hostile;
            }
        }
        return best;
    }
}
