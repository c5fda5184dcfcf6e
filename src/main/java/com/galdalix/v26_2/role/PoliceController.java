package com.galdalix.v26_2.role;

import com.galdalix.v26_2.Config;
import com.galdalix.v26_2.combat.Pistol;
import com.galdalix.v26_2.compat.Compat;
import com.galdalix.v26_2.village.DayPhase;
import com.galdalix.v26_2.village.Village;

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
 * Police villagers guard a rally point (a nearby iron golem, else the village centre, else their
 * post or home), scan for hostile monsters and fight them: pistol shots at range, melee up close.
 */
public final class PoliceController {

    private PoliceController() {}

    /** Melee reach squared (2 blocks). */
    private static final double REACH_SQ = 4.0;

    /** Give up on a target not seen for this many ticks (5 seconds). */
    private static final int TARGET_MEMORY = 100;

    /** Closer than this to the golem, the officer picks a new patrol spot right away. */
    private static final double GOLEM_PERSONAL_SPACE_SQ = 9.0; // 3 blocks

    /**
     * Equipment and target handling run even for a sleeping officer. Sleep and daylight only stop
     * patrolling, never fighting.
     */
    public static void tick(Villager villager, ServerLevel world, RoleState state, long now) {
        Config cfg = Config.get();
        Village village = RoleUtil.village(villager, world, state, now);
        DayPhase phase = DayPhase.of(world);

        // Only the chestplate is checked. If it is missing, the whole kit is given again,
        // replacing every kit slot.
        if (!RoleEquipment.isEquipped(villager)) {
            RoleEquipment.equip(villager, VillageRole.POLICE);
        }

        // The rally point follows the golem when there is one. On the night shift scans run
        // twice as often (but no more than every 10 ticks).
        BlockPos rally = rallyPoint(villager, world, state, village, now, cfg);
        // For example, policeScanInterval 40 becomes 20 at night, and 15 becomes 10 because of the
        // floor.
        int scanInterval = phase.isNightShift()
                ? Math.max(10, cfg.policeScanInterval / 2)
                : cfg.policeScanInterval;

        // --- Scan for a target; spotting one reports a threat to the village. ---
        if (now >= state.nextScanTick) {
            state.nextScanTick = now + scanInterval;
            // Each scan replaces the current target, and finding none clears it, so a target lasts
            // only while scans keep finding it.
            state.target = findTarget(villager, world, village, rally, cfg, now);
            if (state.target != null) {
                // The seen time is refreshed only by a scan that finds a target. A target is then
                // kept at most TARGET_MEMORY ticks after that scan.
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
        // Drop targets outside the guarded area.
        if (target != null && !inRange(target.blockPosition(), village, rally, cfg)) {
            // Re-checked every tick because the rally point moves with the golem.
            target = null;
            state.target = null;
        }

        if (target != null) {
            if (villager.isSleeping()) {
                // A target wakes the officer. Without one, sleep is left alone below.
                villager.stopSleeping(); // a target interrupts sleep
            }
            // This overrides the think interval RoleDispatcher set just before this call.
            state.nextThinkTick = now + 4; // stay responsive while fighting
            engage(villager, world, state, target, cfg, now);
            return;
        }

        if (villager.isSleeping()) {
            return;
        }

        // By day, stand down unless the village is under threat.
        if (phase.isDaylight() && (village == null || !village.underThreat(now))) {
            // Without a village there is never a threat, so a village-less officer never patrols
            // by day.
            return;
        }

        patrol(villager, state, rally, now, cfg);
    }

    /** Walk the guard ring around the rally point, returning to it when strayed too far. */
    private static void patrol(Villager villager, RoleState state, BlockPos rally, long now, Config cfg) {
        double distSq = villager.blockPosition().distSqr(rally);
        double ring = cfg.policeGuardRadius;
        // 1.5 squared is 2.25. For example, a guard radius of 10 means more than 15 blocks, or 225
        // squared.
        if (distSq > ring * ring * 2.25) { // strayed past 1.5x the guard radius: come back
            RoleUtil.walkTo(villager, rally, 0.6f, 3);
            return;
        }
        // Too close to the golem: pick a new patrol spot right away.
        if (state.golem != null && villager.distanceToSqr(state.golem) < GOLEM_PERSONAL_SPACE_SQ) {
            // min only ever moves the next patrol earlier, never later.
            state.nextPatrolTick = Math.min(state.nextPatrolTick, now);
        }
        if (now < state.nextPatrolTick) {
            return;
        }
        state.nextPatrolTick = now + cfg.policePatrolInterval;
        // Walk to a random spot on the outer part of the guard ring.
        double angle = villager.getRandom().nextDouble() * Math.PI * 2.0;
        // Between 0.6 and 1.0 of the guard radius. The y offset of 0 keeps the rally point's
        // height.
        double radius = ring * (0.6 + villager.getRandom().nextDouble() * 0.4);
        BlockPos spot = rally.offset((int) Math.round(Math.cos(angle) * radius), 0,
                (int) Math.round(Math.sin(angle) * radius));
        RoleUtil.walkTo(villager, spot, 0.5f, 2);
        RoleUtil.lookAt(villager, spot);
    }

    /**
     * The focal point for this officer: a nearby Iron Golem when one is around, else the village
     * centre, else the post / home, else the officer's own position.
     */
    private static BlockPos rallyPoint(Villager villager, ServerLevel world, RoleState state, Village village,
                                       long now, Config cfg) {
        // Forget a dead or removed golem.
        if (state.golem != null && (!state.golem.isAlive() || state.golem.isRemoved())) {
            state.golem = null;
        }
        // A rescan may swap a still-living golem for one nearer the focus.
        if (now >= state.nextGolemTick) {
            state.nextGolemTick = now + cfg.policeGolemScanInterval;
            state.golem = findGolem(world, village, villager, cfg);
        }
        if (state.golem != null) {
            // Recomputed every call, so the rally point follows a moving golem.
            state.rallyPoint = state.golem.blockPosition();
        } else if (village != null) {
            state.rallyPoint = village.center();
        } else {
            BlockPos post = RoleUtil.jobSite(villager, null);
            if (post == null) {
                post = RoleUtil.home(villager);
            }
            // Falling back to the officer's own position makes the guard ring centre on the
            // officer.
            state.rallyPoint = post != null ? post : villager.blockPosition();
        }
        return state.rallyPoint;
    }

    /** The living golem nearest the village centre (or the officer, without a village). */
    private static IronGolem findGolem(ServerLevel world, Village village, Villager villager, Config cfg) {
        BlockPos focus = village != null ? village.center() : villager.blockPosition();
        double r = cfg.policeGolemSearchRadius;
        // AABB(BlockPos) is one block wide, so the box is 2r+1 across. Vertical reach is capped at
        // 16. For example, r = 24 gives 49 by 33 by 49.
        AABB box = new AABB(focus).inflate(r, Math.min(r, 16.0), r);
        List<IronGolem> golems = world.getEntitiesOfClass(IronGolem.class, box,
                g -> g.isAlive() && !g.isRemoved());
        IronGolem best = null;
        double bestDist = Double.MAX_VALUE;
        for (IronGolem golem : golems) {
            double d = golem.blockPosition().distSqr(focus);
            if (d < bestDist) {
                bestDist = d;
                best = golem;
            }
        }
        return best;
    }

    private static void engage(Villager villager, ServerLevel world, RoleState state, LivingEntity target, Config cfg,
                               long now) {
        Brain<Villager> brain = villager.getBrain();
        // Clear hurt memories so they don't pull the villager off the fight.
        brain.eraseMemory(MemoryModuleType.HURT_BY);
        brain.eraseMemory(MemoryModuleType.HURT_BY_ENTITY);

        brain.setMemory(MemoryModuleType.LOOK_TARGET, new EntityTracker(target, true));
        // Chase to within 1 block at speed 0.75.
        brain.setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(target, 0.75f, 1));

        double distance = villager.distanceToSqr(target);
        // Shots happen only beyond melee reach and within pistolRange. Shooting and melee keep
        // separate cooldowns.
        if (distance > REACH_SQ && distance <= cfg.pistolRange * cfg.pistolRange && now >= state.nextShotTick) {
            state.nextShotTick = now + cfg.pistolCooldown;
            villager.swing(InteractionHand.MAIN_HAND);
            Pistol.fire(world, villager, target, cfg.pistolDamage);
        } else if (distance <= REACH_SQ && now >= state.nextAttackTick) {
            // Melee within reach.
            state.nextAttackTick = now + cfg.policeAttackCooldown;
            villager.swing(InteractionHand.MAIN_HAND);
            // Knockback and sound happen only when the damage lands.
            if (Compat.hurt(target, world, world.damageSources().mobAttack(villager), cfg.policeDamage)) {
                Vec3 push = target.position().subtract(villager.position());
                // -push is the vector from the target to the officer.
                Compat.knockback(target, 0.35, -push.x, -push.z, world.damageSources().mobAttack(villager));
                world.playSound((Entity) null, villager.blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG,
                        SoundSource.NEUTRAL, 0.8f, 1.0f);
            }
        }
    }

    /**
     * Whether {@code pos} lies in the guarded area: with {@code policeDefendWholeVillage} and a
     * village, anywhere in the village; otherwise within {@code policeMaxChase} of the rally point.
     */
    private static boolean inRange(BlockPos pos, Village village, BlockPos rally, Config cfg) {
        if (cfg.policeDefendWholeVillage && village != null) {
            // In whole-village mode the rally point and policeMaxChase are ignored.
            return village.contains(pos, cfg.villageRadius);
        }
        return pos.distSqr(rally) <= cfg.policeMaxChase * cfg.policeMaxChase;
    }

    private static LivingEntity findTarget(Villager villager, ServerLevel world, Village village, BlockPos rally,
                                           Config cfg, long now) {
        // With a village, use its shared hostile list; otherwise search a box around the rally point.
        List<Monster> hostiles;
        if (village != null) {
            hostiles = village.hostiles(world, now, cfg.villageRadius, cfg.villageThreatScanHeight,
                    cfg.villageThreatScanInterval);
        } else {
            double r = cfg.policeSightRadius;
            AABB box = new AABB(rally).inflate(r, cfg.policeSightHeight, r);
            hostiles = world.getEntitiesOfClass(Monster.class, box, h -> h.isAlive() && !h.isRemoved());
        }

        Monster best = null;
        double bestScore = Double.MAX_VALUE;
        for (Monster hostile : hostiles) {
            // The village list covers the whole village, so it is narrowed to the guarded area
            // here.
            if (!inRange(hostile.blockPosition(), village, rally, cfg)) {
                continue; // outside the guarded area
            }
            double score = hostile.distanceToSqr(villager);
            if (hostile.getTarget() instanceof Villager) {
                // For example, a monster 20 blocks away chasing a villager (400 × 0.25 = 100) ties
                // with an idle one 10 blocks away.
                score *= 0.25; // monsters targeting villagers get priority
            }
            if (score < bestScore) {
                bestScore = score;
                best = hostile;
            }
        }
        return best;
    }
}
