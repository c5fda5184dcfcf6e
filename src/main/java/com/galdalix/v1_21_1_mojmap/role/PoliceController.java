package com.galdalix.v1_21_1_mojmap.role;

import com.galdalix.v1_21_1_mojmap.Config;
import com.galdalix.v1_21_1_mojmap.combat.Pistol;
import com.galdalix.v1_21_1_mojmap.compat.Compat;
import com.galdalix.v1_21_1_mojmap.village.DayPhase;
import com.galdalix.v1_21_1_mojmap.village.Village;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.behavior.EntityTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Police role: finds a hostile threatening the village (or near the rally point when there
 * is no village), shoots it with a pistol at range and strikes it in melee up close.
 * Patrols around a rally point, preferably the nearest iron golem, at night or while the
 * village is under threat.
 */
public final class PoliceController {
    private PoliceController() {}

    private static final double REACH_SQ = 4.0; // melee range once a mob is in close
    private static final int TARGET_MEMORY = 100; // ticks a target is kept without being seen again
    private static final double GOLEM_PERSONAL_SPACE_SQ = 9.0;

    /**
     * Order: restore the kit, pick a rally point, scan, drop stale or out-of-range targets, fight,
     * and only then think about sleeping or patrolling.
     */
    public static void tick(Villager villager, ServerLevel world, RoleState state, long time) {
        Config cfg = Config.get();
        Village village = RoleUtil.village(villager, world, state, time);
        DayPhase phase = DayPhase.of(world);

        // safety net: re-equip if something stripped the kit
        if (!RoleEquipment.isEquipped(villager)) {
            RoleEquipment.equip(villager, VillageRole.POLICE);
        }

        BlockPos rally = rallyPoint(villager, world, state, village, time, cfg);
        // Night scans run at half the interval but never below 10 ticks: 40 gives 20, and 15 gives
        // 10.
        int scanInterval = phase.isNightShift()
                ? Math.max(10, cfg.policeScanInterval / 2) // scan twice as often on the night shift
                : cfg.policeScanInterval;

        if (time >= state.nextScanTick) {
            state.nextScanTick = time + scanInterval;
            // Each scan replaces the target and clears it if nothing is found. targetSeenTick only
            // moves forward when a scan finds a target.
            state.target = findTarget(villager, world, village, rally, cfg, time);
            if (state.target != null) {
                state.targetSeenTick = time;
                if (village != null) {
                    village.reportThreat(time);
                }
            }
        }

        LivingEntity target = state.target;
        // forget targets that died or haven't been seen for TARGET_MEMORY ticks
        if (target != null && (!target.isAlive() || time - state.targetSeenTick > TARGET_MEMORY)) {
            target = null;
            state.target = null;
        }
        // The target moves between scans, so the guarded-area check is repeated on every think.
        if (target != null && !inRange(target.blockPosition(), village, rally, cfg)) {
            // don't chase beyond the guarded area
            target = null;
            state.target = null;
        }

        if (target != null) {
            // a target wakes the officer
            if (villager.isSleeping()) {
                villager.stopSleeping();
            }
            // This overrides the dispatcher's think interval so the fight updates every 4 ticks.
            // The per-tick budget still applies.
            state.nextThinkTick = time + 4;
            engage(villager, world, state, target, cfg, time);
            return;
        }

        if (villager.isSleeping()) {
            return; // nothing to see: in bed, eyes shut
        }
        // by day, only patrol while the village is under threat
        if (phase.isDaylight() && (village == null || !village.underThreat(time))) {
            return;
        }
        patrol(villager, state, rally, time, cfg);        
    }

    /** Walks to random points on a ring around the rally point. */
    private static void patrol(Villager villager, RoleState state, BlockPos rally, long time, Config cfg) {
        double distSq = villager.blockPosition().distSqr(rally);
        double ring = cfg.policeGuardRadius;
        // 2.25 is 1.5 squared, so this means more than 1.5 guard radii away: with a radius of 16,
        // past 24 blocks.
        if (distSq > ring * ring * 2.25) { // drifted far: walk back to the rally point, no interval wait
            RoleUtil.walkTo(villager, rally, 0.6f, 3);
            return;
        }
        if (state.golem != null && villager.distanceToSqr(state.golem) < GOLEM_PERSONAL_SPACE_SQ) {
            // Pulling the patrol time back to now lets the check below pass this think.
            state.nextPatrolTick = Math.min(state.nextPatrolTick, time); // too close to the golem: move on now
        }
        if (time < state.nextPatrolTick) {
            return;
        }
        state.nextPatrolTick = time + cfg.policePatrolInterval;
        double angle = villager.getRandom().nextDouble() * Math.PI * 2;
        // Patrol points land 0.6 to 1.0 guard radii out, at the rally point's height.
        double radius = ring * (0.6 + villager.getRandom().nextDouble() * 0.4);
        BlockPos spot = rally.offset((int) Math.round(Math.cos(angle) * radius), 0,
                (int) Math.round(Math.sin(angle) * radius));
        RoleUtil.walkTo(villager, spot, 0.5f, 2);
        RoleUtil.lookAt(villager, spot);
    }

    private static BlockPos rallyPoint(Villager villager, ServerLevel world, RoleState state,
                                       Village village, long time, Config cfg) {
        // A dead or removed golem is dropped now instead of waiting for the next golem scan.
        if (state.golem != null && (!state.golem.isAlive() || state.golem.isRemoved())) {
            state.golem = null;
        }
        if (time >= state.nextGolemTick) {
            state.nextGolemTick = time + cfg.policeGolemScanInterval;
            state.golem = findGolem(world, village, villager, cfg);
        }
        if (state.golem != null) {
            // The rally point follows the golem on every think.
            state.rallyPoint = state.golem.blockPosition(); // patrol around the golem
            return state.rallyPoint;
        }
        if (village != null) {
            state.rallyPoint = village.center();
            return state.rallyPoint;
        }
        // Fallbacks in order: golem, village center, job site, home, then the villager's own
        // position.
        BlockPos post = RoleUtil.jobSite(villager, null);
        if (post == null) {
            post = RoleUtil.home(villager);
        }
        state.rallyPoint = post != null ? post : villager.blockPosition();
        return state.rallyPoint;
    }

    private static IronGolem findGolem(ServerLevel world, Village village, Villager villager, Config cfg) {
        BlockPos focus = village != null ? village.center() : villager.blockPosition();
        double r = cfg.policeGolemSearchRadius;
        // The vertical search is capped at 16 blocks whatever the radius.
        AABB box = new AABB(focus).inflate(r, Math.min(r, 16), r);
        List<IronGolem> golems = world.getEntitiesOfClass(IronGolem.class, box,
                g -> g.isAlive() && !g.isRemoved());
        IronGolem best = null;
        double bestDist = Double.MAX_VALUE;
        for (IronGolem golem : golems) {
            // The nearest golem is measured from the focus, not from the villager.
            double d = golem.blockPosition().distSqr(focus);
            if (d < bestDist) {
                bestDist = d;
                best = golem;
            }
        }
        return best;
    }

    private static void engage(Villager villager, ServerLevel world, RoleState state,
                               LivingEntity target, Config cfg, long time) {
        Brain<Villager> brain = villager.getBrain();
        // Hurt memories drive the vanilla panic reaction, which would pull the officer away from
        // the fight.
        brain.eraseMemory(MemoryModuleType.HURT_BY); // clear hurt memories
        brain.eraseMemory(MemoryModuleType.HURT_BY_ENTITY);
        brain.setMemory(MemoryModuleType.LOOK_TARGET, new EntityTracker(target, true));
        brain.setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(target, 0.75f, 1));

        double distance = villager.distanceToSqr(target);
        // Both sides are squared. The pistol fires only beyond 2 blocks and within pistolRange.
        if (distance > REACH_SQ && distance <= cfg.pistolRange * cfg.pistolRange
                && time >= state.nextShotTick) {
            // pistol only beyond melee reach and within pistol range
            state.nextShotTick = time + cfg.pistolCooldown;
            villager.swing(InteractionHand.MAIN_HAND);
            Pistol.fire(world, villager, target, cfg.pistolDamage);
        } else if (distance <= REACH_SQ && time >= state.nextAttackTick) {
            state.nextAttackTick = time + cfg.policeAttackCooldown;
            villager.swing(InteractionHand.MAIN_HAND);
            if (Compat.hurt(target, world, world.damageSources().mobAttack(villager), cfg.policeDamage)) {
                Vec3 push = target.position().subtract(villager.position());
                Compat.knockback(target, 0.35, -push.x, -push.z, world.damageSources().mobAttack(villager));
                world.playSound(null, villager.blockPosition(),
                        SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.NEUTRAL, 0.8f, 1.0f);
            }
        }
    }

    private static boolean inRange(BlockPos pos, Village village, BlockPos rally, Config cfg) {
        // Defending the whole village uses the village bounds. Otherwise the chase limit around
        // the rally point applies.
        if (cfg.policeDefendWholeVillage && village != null) {
            return village.contains(pos, cfg.villageRadius);
        }
        return pos.distSqr(rally) <= cfg.policeMaxChase * cfg.policeMaxChase;
    }

    private static LivingEntity findTarget(Villager villager, ServerLevel world, Village village,
                                           BlockPos rally, Config cfg, long now) {
        List<Monster> hostiles;
        if (village != null) {
            // the village's hostile scan, by radius, height and refresh interval
            hostiles = village.hostiles(world, now, cfg.villageRadius,
                    cfg.villageThreatScanHeight, cfg.villageThreatScanInterval);
        } else {
            double r = cfg.policeSightRadius;
            AABB box = new AABB(rally).inflate(r, cfg.policeSightHeight, r);
            hostiles = world.getEntitiesOfClass(Monster.class, box, h -> h.isAlive() && !h.isRemoved());
        }
        Monster best = null;
        double bestScore = Double.MAX_VALUE;
        for (Monster hostile : hostiles) {
            if (!inRange(hostile.blockPosition(), village, rally, cfg)) {
                continue;
            }
            double score = hostile.distanceToSqr(villager);
            if (hostile.getTarget() instanceof Villager) {
                // A quartered squared distance counts like half the distance. A mob 10 blocks away
                // scores 25 and beats an idle mob 6 blocks away, which scores 36.
                score *= 0.25; // mobs targeting a villager go first
            }
            if (score < bestScore) {
                bestScore = score;
                best = hostile;
            }
        }
        return best;
    }
}
