package com.galdalix.v1_21_11_mojmap.role;

import com.galdalix.v1_21_11_mojmap.Config;
import com.galdalix.v1_21_11_mojmap.combat.Pistol;
import com.galdalix.v1_21_11_mojmap.compat.Compat;
import com.galdalix.v1_21_11_mojmap.village.DayPhase;
import com.galdalix.v1_21_11_mojmap.village.Village;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.behavior.EntityTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The police guard the village against hostile mobs.
 *
 * <p>With {@code policeDefendWholeVillage} on, an officer answers anything hostile anywhere in
 * the village footprint; otherwise it only chases within {@code policeMaxChase} of its rally
 * point.</p>
 *
 * <p>An officer shoots from range with its pistol and strikes in melee when close. A target in
 * range wakes a sleeping officer; without one, it patrols around its rally point at night or
 * while the village is under threat.</p>
 */
public final class PoliceController {

    /**
     * Squared distance: melee reaches 2 blocks.
     */
    private static final double REACH_SQ = 4.0;
    /**
     * Ticks a target stays valid after the last scan that found it: 100 ticks, 5 seconds.
     */
    private static final int TARGET_MEMORY = 100;

    /**
     * Within this squared distance of its golem, an officer picks a new patrol spot at once.
     */
    private static final double GOLEM_PERSONAL_SPACE_SQ = 9.0;

    private PoliceController() {
    }

    public static void tick(Villager villager, ServerLevel level, RoleState state, long now) {
        Config cfg = Config.get();
        Village village = RoleUtil.village(villager, level, state, now);
        DayPhase phase = DayPhase.of(level);

        // Put on the uniform and pistol if they are missing.
        if (!RoleEquipment.isEquipped(villager)) {
            // Only an empty chest slot triggers refitting; see isEquipped.
            RoleEquipment.equip(villager, VillageRole.POLICE);
        }

        BlockPos rallyPoint = rallyPoint(villager, level, state, village, now, cfg);
        // The night shift scans twice as often.
        int scanInterval = phase.isNightShift()
                ? Math.max(10, cfg.policeScanInterval / 2) : cfg.policeScanInterval;

        // Scan for a target on the scan interval.
        if (now >= state.nextScanTick) {
            state.nextScanTick = now + scanInterval;
            // A scan that finds nothing clears the target at once.
            state.target = findTarget(villager, level, village, rallyPoint, cfg, now);
            if (state.target != null) {
                state.targetSeenTick = now;
                if (village != null) {
                    village.reportThreat(now);
                }
            }
        }

        LivingEntity target = state.target;
        if (target != null && (!target.isAlive() || now - state.targetSeenTick > TARGET_MEMORY)) {
            target = null;
            state.target = null;
        }
        // The bound is rechecked every think, as the target moves.
        if (target != null && !inRange(target.blockPosition(), village, rallyPoint, cfg)) {
            // Out of bounds: do not chase it any further.
            target = null;
            state.target = null;
        }

        if (target != null) {
            if (villager.isSleeping()) {
                // A target wakes the officer.
                villager.stopSleeping();
            }
            // Overrides the dispatcher's think interval, so an engaged officer thinks every 4
            // ticks.
            state.nextThinkTick = now + 4;
            engage(villager, level, state, target, cfg, now);
            return;
        }

        // No target and asleep: keep sleeping.
        if (villager.isSleeping()) {
            return;
        }
        // On a peaceful day, stand down.
        if (phase.isDaylight() && (village == null || !village.underThreat(now))) {
            return;
        }
        patrol(villager, state, rallyPoint, now, cfg);
    }

    private static void patrol(Villager villager, RoleState state, BlockPos rallyPoint,
            long now, Config cfg) {
        // If he wandered too far from the rally point, walk him back before anything else.
        double distSq = villager.blockPosition().distSqr(rallyPoint);
        double ring = cfg.policeGuardRadius;
        // 2.25 is 1.5 squared: beyond 1.5 × the guard radius, e.g. 24 blocks for radius 16, it
        // walks straight back.
        if (distSq > ring * ring * 2.25) {
            RoleUtil.walkTo(villager, rallyPoint, 0.6f, 3);
            return;
        }

        // Too close to the golem: move on to a new patrol spot right away.
        if (state.golem != null && villager.distanceToSqr(state.golem) < GOLEM_PERSONAL_SPACE_SQ) {
            // min keeps an earlier due time rather than pushing it later.
            state.nextPatrolTick = Math.min(state.nextPatrolTick, now);
        }
        if (now < state.nextPatrolTick) {
            return;
        }
        state.nextPatrolTick = now + cfg.policePatrolInterval;

        double angle = villager.getRandom().nextDouble() * Math.PI * 2;
        // 0.6 to 1.0 of the guard radius.
        double radius = ring * (0.6 + villager.getRandom().nextDouble() * 0.4);
        // No vertical offset; the spot keeps the rally point's height.
        BlockPos spot = rallyPoint.offset((int) Math.round(Math.cos(angle) * radius), 0,
                (int) Math.round(Math.sin(angle) * radius));
        RoleUtil.walkTo(villager, spot, 0.5f, 2);
        RoleUtil.lookAt(villager, spot);
    }

    // ----------------------------------------------------------------- rally point

    /**
     * Where this officer's beat centres: the nearest iron golem, else the village centre,
     * else its job site, its home, or where it stands.
     */
    private static BlockPos rallyPoint(Villager villager, ServerLevel level, RoleState state,
            Village village, long now, Config cfg) {
        // Forget a golem that has died or been removed.
        if (state.golem != null && (!state.golem.isAlive() || state.golem.isRemoved())) {
            state.golem = null;
        }
        // Between scans a remembered golem is kept unless it died or was removed.
        if (now >= state.nextGolemTick) {
            state.nextGolemTick = now + cfg.policeGolemScanInterval;
            state.golem = findGolem(level, village, villager, cfg);
        }
        if (state.golem != null) {
            // Follows the golem's current position on every think.
            state.rallyPoint = state.golem.blockPosition();
            return state.rallyPoint;
        }
        if (village != null) {
            state.rallyPoint = village.center();
            return state.rallyPoint;
        }
        // No village yet: use the job site, else home, else the current position.
        BlockPos post = RoleUtil.jobSite(villager, null);
        if (post == null) {
            post = RoleUtil.home(villager);
        }
        state.rallyPoint = post != null ? post : villager.blockPosition();
        return state.rallyPoint;
    }

    /** The closest iron golem to the village centre, or to us if there is no village. */
    private static IronGolem findGolem(ServerLevel level, Village village, Villager villager, Config cfg) {
        BlockPos focus = village != null ? village.center() : villager.blockPosition();
        double r = cfg.policeGolemSearchRadius;
        // Reaches r blocks each way horizontally but at most 16 blocks up and down.
        AABB box = new AABB(focus).inflate(r, Math.min(r, 16), r);
        List<IronGolem> golems = level.getEntitiesOfClass(IronGolem.class, box,
                g -> g.isAlive() && !g.isRemoved());
        IronGolem best = null;
        double bestDist = Double.MAX_VALUE;
        for (IronGolem golem : golems) {
            // On a tie the first golem found is kept.
            double d = golem.blockPosition().distSqr(focus);
            if (d < bestDist) {
                bestDist = d;
                best = golem;
            }
        }
        return best;
    }

    // ------------------------------------------------------------------ engagement

    private static void engage(Villager villager, ServerLevel level, RoleState state,
            LivingEntity target, Config cfg, long now) {
        Brain<Villager> brain = villager.getBrain();
        // Drop hurt memories, then look at and walk towards the target.
        brain.eraseMemory(MemoryModuleType.HURT_BY);
        // Clearing these keeps the vanilla villager panic behaviour, which keys on them, from
        // pulling the officer away.
        brain.eraseMemory(MemoryModuleType.HURT_BY_ENTITY);
        brain.setMemory(MemoryModuleType.LOOK_TARGET, new EntityTracker(target, true));
        brain.setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(target, 0.75f, 1));

        double distance = villager.distanceToSqr(target);
        // Squared comparisons: a shot is taken only beyond melee reach and within pistolRange.
        if (distance > REACH_SQ && distance <= cfg.pistolRange * cfg.pistolRange && now >= state.nextShotTick) {
            // Close enough to see, too far to swing: take the shot.
            state.nextShotTick = now + cfg.pistolCooldown;
            villager.swing(InteractionHand.MAIN_HAND);
            Pistol.fire(level, villager, target, cfg.pistolDamage);
            // A think fires or strikes, never both.
            return;
        }
        if (distance <= REACH_SQ && now >= state.nextAttackTick) {
            state.nextAttackTick = now + cfg.policeAttackCooldown;
            villager.swing(InteractionHand.MAIN_HAND);
            // Melee strike with knockback.
            if (Compat.hurt(target, level, level.damageSources().mobAttack(villager), cfg.policeDamage)) {
                Vec3 push = target.position().subtract(villager.position());
                Compat.knockback(target, 0.35, -push.x, -push.z, level.damageSources().mobAttack(villager));
                level.playSound((Entity) null, villager.blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG,
                        SoundSource.NEUTRAL, 0.8f, 1.0f);
            }
        }
    }

    private static boolean inRange(BlockPos pos, Village village, BlockPos rallyPoint, Config cfg) {
        // With no village, the rally-point chase limit applies even when policeDefendWholeVillage
        // is on.
        if (cfg.policeDefendWholeVillage && village != null) {
            return village.contains(pos, cfg.villageRadius);
        }
        return pos.distSqr(rallyPoint) <= cfg.policeMaxChase * cfg.policeMaxChase;
    }

    // ---------------------------------------------------------------------- sensing

    private static LivingEntity findTarget(Villager villager, ServerLevel level, Village village,
            BlockPos rallyPoint, Config cfg, long now) {
        // Use the village's shared threat scan when there is a village.
        List<Monster> hostiles;
        if (village != null) {
            hostiles = village.hostiles(level, now, cfg.villageRadius,
                    cfg.villageThreatScanHeight, cfg.villageThreatScanInterval);
        } else {
            double r = cfg.policeSightRadius;
            AABB box = new AABB(rallyPoint).inflate(r, cfg.policeSightHeight, r);
            // Without a village, the scan centres on the rally point.
            hostiles = level.getEntitiesOfClass(Monster.class, box, h -> h.isAlive() && !h.isRemoved());
        }
        Monster best = null;
        double bestScore = Double.MAX_VALUE;
        for (Monster hostile : hostiles) {
            if (!inRange(hostile.blockPosition(), village, rallyPoint, cfg)) {
                continue;
            }
            double score = hostile.distanceToSqr(villager);
            // A mob already targeting a villager comes first.
            if (hostile.getTarget() instanceof Villager) {
                // Quartering a squared distance halves the distance: a mob 10 blocks off that
                // targets a villager scores 25, the same as one 5 blocks off.
                score *= 0.25;
            }
            if (score < bestScore) {
                bestScore = score;
                best = hostile;
            }
        }
        return best;
    }
}
