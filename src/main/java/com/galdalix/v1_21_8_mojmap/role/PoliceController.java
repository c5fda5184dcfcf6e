/*
 * Runs a police villager each time it thinks. It gives the villager its gear if the chest slot is
 * empty, then picks a rally point: the nearest live iron golem, else the village centre, job site,
 * home or its own position. Every scan interval it looks for a hostile and keeps it in RoleState
 * with the tick it was seen. While a target is held it wakes, fights with the pistol at range or
 * hits in melee up close. Otherwise it patrols a ring around the rally point at night, or by day
 * when the village is under threat.
 */
package com.galdalix.v1_21_8_mojmap.role;

import com.galdalix.v1_21_8_mojmap.Config;
import com.galdalix.v1_21_8_mojmap.combat.Pistol;
import com.galdalix.v1_21_8_mojmap.compat.Compat;
import com.galdalix.v1_21_8_mojmap.village.DayPhase;
import com.galdalix.v1_21_8_mojmap.village.Village;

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
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class PoliceController {
    private static final double REACH_SQ = 2.0 * 2.0;

    /**
     * Compared with now minus targetSeenTick, which only a scan that picks a target refreshes. A
     * target is held at most this long unless a later scan chooses it again.
     */
    private static final int TARGET_MEMORY = 100;          // 5s
    private static final double GOLEM_PERSONAL_SPACE_SQ = 3.0 * 3.0;

    private PoliceController() {}

    public static void tick(Villager self, ServerLevel level, RoleState st, long now) {
        Config c = Config.get();
        Village v = RoleUtil.village(self, level, st, now);
        DayPhase phase = DayPhase.of(level);
        if (!RoleEquipment.isEquipped(self)) RoleEquipment.equip(self, VillageRole.POLICE);

        BlockPos rally = rallyPoint(self, level, st, v, now, c);
        // At night the scan runs twice as often, but never more often than every 10 ticks. An
        // interval of 30 becomes 15, and one of 12 becomes 10.
        int scanInterval = phase.isNightShift()
                ? Math.max(10, c.policeScanInterval / 2)
                : c.policeScanInterval;

        if (now >= st.nextScanTick) {
            st.nextScanTick = now + scanInterval;
            // The scan replaces the target outright, so a scan that finds nothing also drops a
            // held target.
            st.target = findTarget(self, level, v, rally, c, now);
            if (st.target != null) {
                st.targetSeenTick = now;
                if (v != null) v.reportThreat(now);
            }
        }

        LivingEntity t = st.target;
        if (t != null && (!t.isAlive() || now - st.targetSeenTick > TARGET_MEMORY)) {
            t = null;
            st.target = null;
        }
        // Checked on every think, not just on scans, so a target that moves out of the area is let
        // go at once.
        if (t != null && !inRange(t.blockPosition(), v, rally, c)) {
            // Out of the guarded area: drop the target.
            t = null;
            st.target = null;
        }

        if (t != null) {
            if (self.isSleeping()) self.stopSleeping();
            // Overrides the think interval RoleDispatcher set just before this call.
            st.nextThinkTick = now + 4;          // re-plan fast while a fight is live
            engage(self, level, st, t, c, now);
            return;
        }

        // Only a live target wakes a sleeping guard.
        if (self.isSleeping()) return;

        // Off duty: no patrol by day unless the village is under threat.
        if (phase.isDaylight() && (v == null || !v.underThreat(now))) return;

        patrol(self, st, rally, now, c);
    }

    private static void patrol(Villager self, RoleState st, BlockPos rally, long now, Config c) {
        double distSq = self.blockPosition().distSqr(rally);
        double ring = c.policeGuardRadius;
        // 2.25 is 1.5 squared, so the guard heads back once it is more than 1.5 guard radii out.
        // With a radius of 10 that means a squared distance over 225, or 15 blocks.
        if (distSq > ring * ring * 2.25) {       // drifted well off the ring: head back
            RoleUtil.walkTo(self, rally, 0.6f, 3);
            return;
        }
        // Too close to the golem: pick a new patrol spot right away.
        if (st.golem != null && self.distanceToSqr(st.golem) < GOLEM_PERSONAL_SPACE_SQ) {
            // Pulling the due tick back to now lets the check below pass this tick. Math.min keeps
            // an earlier due tick as it is.
            st.nextPatrolTick = Math.min(st.nextPatrolTick, now);
        }
        if (now < st.nextPatrolTick) return;
        st.nextPatrolTick = now + c.policePatrolInterval;

        double angle = self.getRandom().nextDouble() * Math.PI * 2.0;
        // The spot is 60–100% of the guard radius from the rally point at a random angle, at the
        // rally point's own height.
        double radius = ring * (0.6 + self.getRandom().nextDouble() * 0.4);
        BlockPos spot = rally.offset((int) Math.round(Math.cos(angle) * radius), 0,
                (int) Math.round(Math.sin(angle) * radius));
        RoleUtil.walkTo(self, spot, 0.5f, 2);
        RoleUtil.lookAt(self, spot);
    }

    private static BlockPos rallyPoint(Villager self, ServerLevel level, RoleState st, Village v,
                                       long now, Config c) {
        // Rally on a living golem if there is one; otherwise the village centre, the job site,
        // the home, or the villager's own position.
        if (st.golem != null && (!st.golem.isAlive() || st.golem.isRemoved())) st.golem = null;
        if (now >= st.nextGolemTick) {
            st.nextGolemTick = now + c.policeGolemScanInterval;
            st.golem = findGolem(level, v, self, c);
        }
        if (st.golem != null) {
            // The rally follows the golem's current position on every think, so patrols move with
            // it.
            st.rallyPoint = st.golem.blockPosition();
            return st.rallyPoint;
        }
        if (v != null) {
            st.rallyPoint = v.center();
            return st.rallyPoint;
        }
        BlockPos post = RoleUtil.jobSite(self, null);
        if (post == null) post = RoleUtil.home(self);
        st.rallyPoint = post != null ? post : self.blockPosition();
        return st.rallyPoint;
    }

    private static IronGolem findGolem(ServerLevel level, Village v, Villager self, Config c) {
        BlockPos focus = v != null ? v.center() : self.blockPosition();
        double r = c.policeGolemSearchRadius;
        // Searches the full radius sideways but no more than 16 blocks up or down.
        AABB box = new AABB(focus).inflate(r, Math.min(r, 16.0), r);
        List<IronGolem> golems =
                level.getEntitiesOfClass(IronGolem.class, box, g -> g.isAlive() && !g.isRemoved());
        IronGolem best = null;
        double bestDist = Double.MAX_VALUE;
        for (IronGolem g : golems) {
            // Ranked by distance to the focus, not to the guard.
            double d = g.blockPosition().distSqr(focus);   // nearest to the village centre
            if (d < bestDist) {
                bestDist = d;
                best = g;
            }
        }
        return best;
    }

    private static void engage(Villager self, ServerLevel level, RoleState st, LivingEntity t,
                               Config c, long now) {
        Brain<Villager> brain = self.getBrain();
        // Clear the hurt memories so the villager does not panic in the middle of a fight.
        brain.eraseMemory(MemoryModuleType.HURT_BY);
        brain.eraseMemory(MemoryModuleType.HURT_BY_ENTITY);
        brain.setMemory(MemoryModuleType.LOOK_TARGET, new EntityTracker(t, true));
        // Setting the walk target to the enemy makes the guard close in while it waits for a
        // cooldown.
        brain.setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(t, 0.75f, 1));

        double distSq = self.distanceToSqr(t);
        // Fires only beyond melee reach (2 blocks) and within pistol range. The return means a
        // tick that shoots never also strikes in melee.
        if (distSq > REACH_SQ && distSq <= c.pistolRange * c.pistolRange && now >= st.nextShotTick) {
            st.nextShotTick = now + c.pistolCooldown;
            self.swing(InteractionHand.MAIN_HAND);
            Pistol.fire(level, self, t, c.pistolDamage);
            return;
        }
        if (distSq <= REACH_SQ && now >= st.nextAttackTick) {
            st.nextAttackTick = now + c.policeAttackCooldown;
            self.swing(InteractionHand.MAIN_HAND);
            // Knockback and the hit sound only follow a hit that Compat.hurt reports as landed.
            if (Compat.hurt(t, level, level.damageSources().mobAttack(self), c.policeDamage)) {
                Vec3 push = t.position().subtract(self.position());
                Compat.knockback(t, 0.35, -push.x, -push.z, level.damageSources().mobAttack(self));
                level.playSound((Entity) null, self.blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG,
                        SoundSource.NEUTRAL, 0.8f, 1.0f);
            }
        }
    }

    private static boolean inRange(BlockPos p, Village v, BlockPos rally, Config c) {
        // When the whole village is defended, the village bounds decide and the rally point is
        // ignored. Otherwise the limit is a chase radius around the rally point.
        if (c.policeDefendWholeVillage && v != null) return v.contains(p, c.villageRadius);
        return p.distSqr(rally) <= c.policeMaxChase * c.policeMaxChase;
    }

    /** Nearest hostile in range, favouring ones that are targeting a villager. */
    private static LivingEntity findTarget(Villager self, ServerLevel level, Village v, BlockPos rally,
                                           Config c, long now) {
        List<Monster> near;
        if (v != null) {
            near = v.hostiles(level, now, c.villageRadius, c.villageThreatScanHeight,
                    c.villageThreatScanInterval);
        } else {
            double r = c.policeSightRadius;
            AABB box = new AABB(rally).inflate(r, c.policeSightHeight, r);
            // Without a village, only live monsters inside a box around the rally point are
            // candidates.
            near = level.getEntitiesOfClass(Monster.class, box, h -> h.isAlive() && !h.isRemoved());
        }
        Monster best = null;
        double bestScore = Double.MAX_VALUE;
        for (Monster m : near) {
            if (!inRange(m.blockPosition(), v, rally, c)) continue;
            double score = m.distanceToSqr(self);
            // Quartering a squared distance halves the real one. A monster 10 blocks away that is
            // after a villager scores 25 and beats an idle one 6 blocks away, which scores 36.
            if (m.getTarget() instanceof Villager) score *= 0.25;   // it is after a villager
            if (score < bestScore) {
                bestScore = score;
                best = m;
            }
        }
        return best;
    }

}
