package com.galdalix.v1_21_8_fabric.role;

import com.galdalix.v1_21_8_fabric.Config;
import com.galdalix.v1_21_8_fabric.combat.Pistol;
import com.galdalix.v1_21_8_fabric.compat.Compat;
import com.galdalix.v1_21_8_fabric.village.DayPhase;
import com.galdalix.v1_21_8_fabric.village.Village;

import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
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
import net.minecraft.class_4102;
import net.minecraft.class_4140;
import net.minecraft.class_4142;

/**
 * Police: armed village defence.
 *
 * A police officer arms itself and guards a rally point: the nearest iron golem, else the
 * village centre, else its job site or home. It patrols that point at night, or all day
 * while the village is under threat, and engages hostiles within guard range: with the
 * pistol at a distance and in melee up close. Sighted threats are reported to the village.
 */
public final class PoliceController {
    private PoliceController() {}

    /**
     * Squared distance: 4.0 means melee only within 2 blocks.
     */
    private static final double REACH_SQ = 4.0; // melee within ~2 blocks
    /**
     * At 20 ticks a second this is 5 seconds without a fresh sighting.
     */
    private static final int TARGET_MEMORY = 100; // ticks an unseen foe stays "the" foe

    public static void tick(class_1646 villager, class_3218 world, RoleState state, long time) {
        Config cfg = Config.get();
        Village village = RoleUtil.village(villager, world, state, time);
        DayPhase phase = DayPhase.of(world);

        // Arm up whenever the kit is missing.
        if (!RoleEquipment.isEquipped(villager)) {
            RoleEquipment.equip(villager, VillageRole.POLICE);
        }

        // Computed every tick, before targeting, so the range checks below use the current golem
        // position.
        class_2338 rally = rallyPoint(villager, world, state, village, time, cfg);

        // ---- threat acquisition --------------------------------------------------------
        int scanInterval = phase.isNightShift() ? Math.max(10, cfg.policeScanInterval / 2) : cfg.policeScanInterval;
        if (time >= state.nextScanTick) {
            state.nextScanTick = time + scanInterval;
            // One scan serves two jobs: decide who to target now, and report the threat to the village.
            state.target = findTarget(villager, world, village, rally, cfg, time);
            if (state.target != null) {
                state.targetSeenTick = time;
                if (village != null) village.reportThreat(time);
            }
        }

        // Drop the target once it is dead, stale or out of bounds.
        class_1309 target = state.target;
        if (target != null && (!target.method_5805() || time - state.targetSeenTick > TARGET_MEMORY)) target = null;
        // Same bounds rule that findTarget applies, so a foe that leaves the area is dropped
        // between scans.
        if (target != null && !inRange(target.method_24515(), village, rally, cfg)) target = null;
        state.target = target;

        if (target != null) {
            // A threat wakes a sleeping officer.
            if (villager.method_6113()) villager.method_18400();
            // While fighting, the officer thinks again 4 ticks later, overriding the dispatcher's
            // think interval.
            state.nextThinkTick = time + 4L;
            engage(villager, world, state, target, cfg, time);
            return;
        }

        // ---- no threat in range: back to the beat --------------------------------------
        if (villager.method_6113()) return;
        // Off duty in daylight, unless the village is under threat.
        boolean onDuty = !phase.isDaylight() || (village != null && village.underThreat(time));
        if (!onDuty) return;
        patrol(villager, state, rally, time, cfg);
    }

    // ------------------------------------------------------------------ movement

    /** Wander the ring round the rally point, re-rolling a waypoint every patrol interval. */
    private static void patrol(class_1646 villager, RoleState state, class_2338 rally,
                               long time, Config cfg) {
        double distSq = villager.method_24515().method_10262(rally);
        double ring = cfg.policeGuardRadius;
        // Wandered off the beat: walk back to the rally point.
        if (distSq > ring * ring * 2.25) {
            RoleUtil.walkTo(villager, rally, 0.6f, 3);
            return;
        }
        // Close to our golem: pick a new waypoint right away.
        if (state.golem != null && villager.method_5858(state.golem) < GOLEM_PERSONAL_SPACE_SQ) {
            // min keeps an earlier due time and forces a new waypoint on this tick.
            state.nextPatrolTick = Math.min(state.nextPatrolTick, time);
        }
        if (time < state.nextPatrolTick) return;
        state.nextPatrolTick = time + cfg.policePatrolInterval;
        double angle = villager.method_59922().method_43058() * Math.PI * 2;
        // Waypoints fall between 0.6 and 1.0 of the guard radius from the rally point, at the
        // rally point's height.
        double radius = ring * (0.6 + villager.method_59922().method_43058() * 0.4);
        class_2338 spot = rally.method_10069((int) Math.round(Math.cos(angle) * radius), 0,
                (int) Math.round(Math.sin(angle) * radius));
        RoleUtil.walkTo(villager, spot, 0.5f, 2);
        RoleUtil.lookAt(villager, spot);
    }

    // ------------------------------------------------------------------ bodyguard duty

    private static final double GOLEM_PERSONAL_SPACE_SQ = 9.0;

    /**
     * The point the police orbit and defend: the nearest live iron golem if there is one,
     * otherwise the village centre, falling back to the job site, the home or the
     * officer's own position.
     */
    private static class_2338 rallyPoint(class_1646 villager, class_3218 world, RoleState state,
                                         Village village, long time, Config cfg) {
        // Keep / refresh / discover our golem
        if (state.golem != null && (!state.golem.method_5805() || state.golem.method_31481())) state.golem = null;
        if (time >= state.nextGolemTick) {
            state.nextGolemTick = time + cfg.policeGolemScanInterval;
            state.golem = findGolem(world, village, villager, cfg);
        }

        if (state.golem != null) {
            // Form up on the golem, not the empty square.
            state.rallyPoint = state.golem.method_24515();
            return state.rallyPoint;
        }
        // No golem to guard: the beat centres on the village, else the job site or the home.
        if (village != null) {
            state.rallyPoint = village.center();
            return state.rallyPoint;
        }
        class_2338 post = RoleUtil.jobSite(villager, null);
        if (post == null) post = RoleUtil.home(villager);
        state.rallyPoint = post != null ? post : villager.method_24515();
        return state.rallyPoint;
    }

    /** The nearest live iron golem within a bounded box around the village centre. */
    private static class_1439 findGolem(class_3218 world, Village village,
                                        class_1646 villager, Config cfg) {
        class_2338 focus = village != null ? village.center() : villager.method_24515();
        double r = cfg.policeGolemSearchRadius;
        // The vertical extent is capped at 16 blocks while the horizontal one uses the full
        // radius.
        class_238 box = new class_238(focus).method_1009(r, Math.min(r, 16), r);
        List<class_1439> golems = world.method_8390(class_1439.class, box,
                g -> g.method_5805() && !g.method_31481());
        class_1439 best = null;
        double bestDist = Double.MAX_VALUE;
        for (class_1439 golem : golems) {
            // Squared distances are enough to rank golems.
            double d = golem.method_24515().method_10262(focus);
            if (d < bestDist) { bestDist = d; best = golem; }
        }
        return best;
    }

    // ------------------------------------------------------------------ engagement

    private static void engage(class_1646 villager, class_3218 world, RoleState state,
                               class_1309 target, Config cfg, long time) {
        // Clear the brain's current targets and point it at the foe.
        villager.method_18868().method_18875(class_4140.field_18451);
        villager.method_18868().method_18875(class_4140.field_18452);
        // Close the distance with a steady walk; the pistol covers the gap beyond melee range.
        villager.method_18868().method_18878(class_4140.field_18446, new class_4102(target, true));
        villager.method_18868().method_18878(class_4140.field_18445, new class_4142(target, 0.75f, 1));

        // Squared distance, compared against squared ranges.
        double distance = villager.method_5858(target);
        // The pistol covers only the band beyond 2 blocks up to pistolRange; if pistolRange is 2
        // or less, the officer never fires.
        if (distance > REACH_SQ && distance <= cfg.pistolRange * cfg.pistolRange
                && time >= state.nextShotTick) {
            state.nextShotTick = time + cfg.pistolCooldown;
            villager.method_6104(class_1268.field_5808);
            Pistol.fire(world, villager, target, cfg.pistolDamage);
        } else if (distance <= REACH_SQ && time >= state.nextAttackTick) {
            state.nextAttackTick = time + cfg.policeAttackCooldown;
            villager.method_6104(class_1268.field_5808);
            // Knockback and sound only follow when the hit registers.
            if (Compat.hurt(target, world, world.method_48963().method_48812(villager), cfg.policeDamage)) {
                // push runs from the officer to the target; its x and z are passed negated.
                class_243 push = target.method_19538().method_1020(villager.method_19538());
                Compat.knockback(target, 0.35, -push.field_1352, -push.field_1350,
                        world.method_48963().method_48812(villager));
                world.method_8396((class_1297) null, villager.method_24515(), class_3417.field_14840, class_3419.field_15254, 0.8f, 1.0f);
            }
        }
    }

    private static boolean inRange(class_2338 pos, Village village, class_2338 rally, Config cfg) {
        // With whole-village defence the bounds are the village area, and policeMaxChase is
        // ignored.
        if (cfg.policeDefendWholeVillage && village != null) {
            return village.contains(pos, cfg.villageRadius);
        }
        return pos.method_10262(rally) <= cfg.policeMaxChase * cfg.policeMaxChase;
    }

    /**
     * Nearest living hostile the officer should answer. Inside a known village this is the
     * {@link Village#hostiles} list; out in the wild it falls back to a bounded entity scan
     * around the beat.
     */
    private static class_1309 findTarget(class_1646 villager, class_3218 world, Village village,
                                         class_2338 rally, Config cfg, long now) {
        List<class_1588> hostiles;
        if (village != null) {
            hostiles = village.hostiles(world, now, cfg.villageRadius,
                    cfg.villageThreatScanHeight, cfg.villageThreatScanInterval);
        } else {
            double r = cfg.policeSightRadius;
            // Outside a village the scan box is policeSightHeight tall around the rally point.
            class_238 box = new class_238(rally).method_1009(r, cfg.policeSightHeight, r);
            hostiles = world.method_8390(class_1588.class, box,
                    h -> h.method_5805() && !h.method_31481());
        }

        class_1588 best = null;
        double bestScore = Double.MAX_VALUE;
        for (class_1588 hostile : hostiles) {
            if (!inRange(hostile.method_24515(), village, rally, cfg)) continue;
            // Prefer hostiles targeting a villager, then nearest.
            double score = hostile.method_5858(villager);
            // Quartering the squared distance halves the effective range: a foe 10 blocks away
            // that targets a villager (25) beats an idle one at 6 blocks (36).
            if (hostile.method_5968() instanceof class_1646) score *= 0.25;
            if (score < bestScore) {
                bestScore = score;
                best = hostile;
            }
        }
        return best;
    }
}
