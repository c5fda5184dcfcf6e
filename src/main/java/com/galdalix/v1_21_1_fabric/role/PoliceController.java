package com.galdalix.v1_21_1_fabric.role;

import com.galdalix.v1_21_1_fabric.Config;
import com.galdalix.v1_21_1_fabric.combat.Pistol;
import com.galdalix.v1_21_1_fabric.compat.Compat;
import com.galdalix.v1_21_1_fabric.village.DayPhase;
import com.galdalix.v1_21_1_fabric.village.Village;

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
 * Guard behaviour. Bases on a nearby iron golem, else the village centre,
 * else the job site or home. Scans for hostile mobs inside its authority
 * and engages them: pistol at range, melee up close. Forgets a target not
 * re-seen within {@link #TARGET_MEMORY} ticks and patrols around the rally
 * point at night or while the village is under threat.
 */
public final class PoliceController {

    private PoliceController() {}

    /** Melee reach²; the pistol takes over above this. */
    private static final double REACH_SQ = 4.0;

    /** Ticks before losing interest in an unseen target. */
    private static final int TARGET_MEMORY = 100;

    /** Distance² to the golem within which a new patrol spot is picked at once. */
    private static final double GOLEM_PERSONAL_SPACE_SQ = 9.0;

    public static void tick(class_1646 villager, class_3218 world,
                            RoleState state, long time) {
        Config cfg = Config.get();
        Village village = RoleUtil.village(villager, world, state, time);
        DayPhase phase = DayPhase.of(world);

        // Re-equip a villager that lost its uniform, before any early return.
        if (!RoleEquipment.isEquipped(villager)) {
            // isEquipped looks at one slot only. When it is empty, every slot, the main hand
            // included, is given a fresh item.
            RoleEquipment.equip(villager, VillageRole.POLICE);
        }

        // Computed before the scan because findTarget and inRange both measure from it.
        class_2338 rallyPoint = rallyPoint(villager, world, state, village, time, cfg);

        // Faster scan during the night shift.
        int scanInterval = phase.isNightShift()
                ? Math.max(10, cfg.policeScanInterval / 2)
                : cfg.policeScanInterval;

        // The night interval halves with a floor of 10: 30 gives 15, and 16 gives 10 rather than
        // 8.
        if (time >= state.nextScanTick) {
            state.nextScanTick = time + scanInterval;
            // Each scan replaces the target, null included. The TARGET_MEMORY check below
            // therefore only drops a target when the scan interval exceeds 100 ticks.
            state.target = findTarget(villager, world, village, rallyPoint, cfg, time);
            if (state.target != null) {
                state.targetSeenTick = time;
                // A threat is reported on every scan that finds a target.
                if (village != null) village.reportThreat(time);
            }
        }

        // Drop dead or stale targets and ones outside the guarded area.
        class_1309 target = state.target;
        if (target != null
                && (!target.method_5805()
                || time - state.targetSeenTick > TARGET_MEMORY)) {
            target = null;
            state.target = null;
        }
        // Rechecked every tick because the target moves between scans.
        if (target != null && !inRange(target.method_24515(), village, rallyPoint, cfg)) {
            target = null;
            state.target = null;
        }

        if (target != null) {
            // Pulling nextThinkTick to 4 ticks overrides the dispatcher's interval, so combat runs
            // about every 4 ticks.
            if (villager.method_6113()) villager.method_18400();
            state.nextThinkTick = time + 4L;
            engage(villager, world, state, target, cfg, time);
            return;
        }

        // With no target, a sleeper stays asleep.
        if (villager.method_6113()) return;
        // By day the guard patrols only while the village is under threat.
        if (phase.isDaylight() && (village == null || !village.underThreat(time))) return;
        patrol(villager, state, rallyPoint, time, cfg);
    }

    /**
     * Walk back when too far from the rally point; otherwise periodically
     * pick a new watch spot inside the guard circle.
     */
    private static void patrol(class_1646 villager, RoleState state,
                               class_2338 rallyPoint, long time, Config cfg) {
        // 2.25 = 1.5², so the guard walks back beyond 1.5 × the guard radius: radius 10 gives 15
        // blocks, or 225 squared.
        if (villager.method_24515().method_10262(rallyPoint)
                > cfg.policeGuardRadius * cfg.policeGuardRadius * 2.25D) {
            RoleUtil.walkTo(villager, rallyPoint, 0.60F, 3);
            return;
        }

        // Too close to the golem: move on right away.
        if (state.golem != null
                && villager.method_5858(state.golem) < GOLEM_PERSONAL_SPACE_SQ) {
            // min keeps an earlier due time rather than pushing it back.
            state.nextPatrolTick = Math.min(state.nextPatrolTick, time);
        }
        if (time < state.nextPatrolTick) return;
        state.nextPatrolTick = time + cfg.policePatrolInterval;

        double angle = villager.method_59922().method_43058() * Math.PI * 2.0D;
        // Radius in [0.6, 1.0) × policeGuardRadius: 10 gives 6 to 10 blocks. The y offset is 0, so
        // the watch point sits at rally height.
        double radius = cfg.policeGuardRadius
                * (0.60D + villager.method_59922().method_43058() * 0.40D);
        class_2338 watchPoint = rallyPoint.method_10069(
                (int) Math.round(Math.cos(angle) * radius),
                0,
                (int) Math.round(Math.sin(angle) * radius));
        RoleUtil.walkTo(villager, watchPoint, 0.50F, 2);
        RoleUtil.lookAt(villager, watchPoint);
    }

    /**
     * Where the guard bases: the nearest living iron golem if one is found,
     * else the village centre, else the job site, the home, or its own
     * position.
     */
    private static class_2338 rallyPoint(class_1646 villager, class_3218 world,
                                         RoleState state, Village village, long time,
                                         Config cfg) {
        // Drop a stale handle (golem died or was removed).
        if (state.golem != null
                && (!state.golem.method_5805()
                || state.golem.method_31481())) {
            state.golem = null;
        }
        // Between searches a living golem is kept and its current position is used, so the patrol
        // circle moves with it.
        if (time >= state.nextGolemTick) {
            state.nextGolemTick = time + cfg.policeGolemScanInterval;
            state.golem = findGolem(world, village, villager, cfg);
        }

        if (state.golem != null) {
            state.rallyPoint = state.golem.method_24515();
            return state.rallyPoint;
        }
        if (village != null) {
            state.rallyPoint = village.center();
            return state.rallyPoint;
        }
        // Off any village — base on the post.
        class_2338 post = RoleUtil.jobSite(villager, null);
        if (post == null) post = RoleUtil.home(villager);
        state.rallyPoint = post != null ? post : villager.method_24515();
        return state.rallyPoint;
    }

    /** Nearest living golem to the village centre (or the villager). */
    private static class_1439 findGolem(class_3218 world, Village village,
                                     class_1646 villager, Config cfg) {
        class_2338 focus = village != null ? village.center() : villager.method_24515();
        double r = cfg.policeGolemSearchRadius;
        // The vertical half-height is capped at 16 whatever the search radius is.
        class_238 box = new class_238(focus)
                .method_1009(r, Math.min(r, 16.0D), r);
        List<class_1439> golems = world.method_8390(
                class_1439.class, box,
                g -> g.method_5805() && !g.method_31481());
        class_1439 best = null;
        double bestDist = Double.MAX_VALUE;
        for (class_1439 g : golems) {
            // Nearest to the focus, not to the guard.
            double d = g.method_24515().method_10262(focus);
            if (d < bestDist) { bestDist = d; best = g; }
        }
        return best;
    }

    private static void engage(class_1646 villager, class_3218 world,
                               RoleState state, class_1309 target,
                               Config cfg, long time) {
        class_4095<class_1646> brain = villager.method_18868();
        brain.method_18875(class_4140.field_18451);
        brain.method_18875(class_4140.field_18452);
        brain.method_18878(class_4140.field_18446, new class_4102(target, true));
        brain.method_18878(class_4140.field_18445, new class_4142(target, 0.75F, 1));

        double distSq = villager.method_5858(target);
        // Above melee reach but within pistol range → fire.
        if (distSq > REACH_SQ
                && distSq <= cfg.pistolRange * cfg.pistolRange
                && time >= state.nextShotTick) {
            // Cooldowns are set before acting, so a shot or blow that does nothing still uses the
            // cooldown.
            state.nextShotTick = time + cfg.pistolCooldown;
            villager.method_6104(class_1268.field_5808);
            Pistol.fire(world, villager, target, cfg.pistolDamage);
            return;
        }
        // Inside melee → strike on cooldown.
        if (distSq <= REACH_SQ && time >= state.nextAttackTick) {
            state.nextAttackTick = time + cfg.policeAttackCooldown;
            villager.method_6104(class_1268.field_5808);
            // Knockback and sound follow only when the hurt call returns true.
            if (Compat.hurt(target, world,
                    world.method_48963().method_48812(villager),
                    cfg.policeDamage)) {
                class_243 push = target.method_19538().method_1020(villager.method_19538());
                Compat.knockback(target, 0.35D, -push.field_1352,
                        -push.field_1350,
                        world.method_48963().method_48812(villager));
                world.method_8396(null, villager.method_24515(),
                        class_3417.field_14840, class_3419.field_15254, 0.8F, 1.0F);
            }
        }
    }

    /**
     * Whether a target at {@code pos} is inside the police's authority.
     *
     * <p>With {@code policeDefendWholeVillage} on and a village known, that
     * is the village's own {@code villageRadius}; otherwise it is
     * {@code policeMaxChase} around the rally point.</p>
     */
    private static boolean inRange(class_2338 pos, Village village,
                                   class_2338 rallyPoint, Config cfg) {
        // With the flag on but no village known, this falls back to the chase radius.
        if (cfg.policeDefendWholeVillage && village != null) {
            return village.contains(pos, cfg.villageRadius);
        }
        return pos.method_10262(rallyPoint)
                <= cfg.policeMaxChase * cfg.policeMaxChase;
    }

    private static class_1309 findTarget(class_1646 villager, class_3218 world,
                                         Village village,
                                         class_2338 rallyPoint, Config cfg,
                                         long now) {
        List<class_1588> found;
        if (village != null) {
            // Near a village the candidates come from the village's threat scan, sized by
            // villageRadius rather than the sight radius.
            found = village.hostiles(world, now,
                    cfg.villageRadius, cfg.villageThreatScanHeight,
                    cfg.villageThreatScanInterval);
        } else {
            double r = cfg.policeSightRadius;
            class_238 box = new class_238(rallyPoint)
                    .method_1009(r, cfg.policeSightHeight, r);
            found = world.method_8390(class_1588.class, box,
                    e -> e.method_5805() && !e.method_31481());
        }

        class_1588 best = null;
        double bestDistSq = Double.MAX_VALUE;
        for (class_1588 m : found) {
            // Scan boxes can reach past the guard's authority; this filter keeps only mobs inside
            // it.
            if (!inRange(m.method_24515(), village, rallyPoint, cfg)) continue;
            double d = m.method_5858(villager);
            // Prefer mobs already targeting a villager.
            if (m.method_5968() instanceof class_1646) d *= 0.25D;
            if (d < bestDistSq) {
                bestDistSq = d;
                best = m;
            }
        }
        return best;
    }
}
