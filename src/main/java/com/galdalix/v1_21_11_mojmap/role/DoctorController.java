/*
 * Runs a doctor villager's work each tick, skipping it while the villager sleeps or has no
 * village. Healing comes first: on its own timer the doctor picks the nearby villager with the
 * lowest health fraction, walks to it and heals it for a cost in village stock. Only when no
 * treatment is under way does the grave work run. It runs only in the morning and only with an
 * apothecary table as job site: the doctor walks to the oldest grave, pays the revival cost and
 * spawns an iron golem or villager beside it. RoleState keeps the cooldowns, the chosen grave and
 * how many revivals were done this morning.
 */
package com.galdalix.v1_21_11_mojmap.role;

import com.galdalix.v1_21_11_mojmap.Config;
import com.galdalix.v1_21_11_mojmap.ModContent;
import com.galdalix.v1_21_11_mojmap.GaldaLix;
import com.galdalix.v1_21_11_mojmap.compat.Compat;
import com.galdalix.v1_21_11_mojmap.village.DayPhase;
import com.galdalix.v1_21_11_mojmap.village.Memorial;
import com.galdalix.v1_21_11_mojmap.village.Village;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.phys.AABB;

/**
 * Doctors heal the other villagers and, in the morning, walk over to a
 * grave and bring its occupant back.
 */
public final class DoctorController {

    /**
     * Squared distance, so three blocks of reach for both patients and graves.
     */
    private static final double REACH_SQ = 9.0;

    private DoctorController() {
    }

    public static void tick(Villager villager, ServerLevel world,
                            RoleState state, long time) {
        Config cfg = Config.get();
        if (villager.isSleeping()) return;

        Village village = RoleUtil.village(villager, world, state, time);
        if (village == null) return;

        // A true result from treatSomebody, whether it healed or is still walking, brings a
        // recheck in 20 ticks and skips grave work this tick. A false result waits the full heal
        // interval.
        if (cfg.doctorHealing && time >= state.nextHealTick) {
            if (treatSomebody(villager, world, village, cfg)) {
                state.nextHealTick = time + 20;   // check again soon
                return;
            }
            state.nextHealTick = time + cfg.doctorHealInterval;
        }

        if (!cfg.doctorResurrection) return;

        // Any phase other than morning clears the target and the count, so each morning starts
        // again from zero revivals.
        if (DayPhase.of(world) != DayPhase.MORNING) {
            state.targetGrave = null;
            state.revivalsThisMorning = 0;
            return;
        }
        if (state.revivalsThisMorning >= cfg.doctorRevivalsPerMorning) return;
        if (time < state.nextReviveTick) return;

        if (RoleUtil.jobSite(villager, ModContent.APOTHECARY_TABLE) == null) return;

        // Oldest grave first.
        Village.Grave target = state.targetGrave;
        // A cached grave counts only while the village still lists it. Once its memory is erased,
        // the next oldest grave is chosen.
        if (target == null || !village.graves().contains(target)) {
            target = village.oldestGrave();
            state.targetGrave = target;
        }
        if (target == null) return;

        // A grave in an unloaded chunk is not walked to; it is kept for a later tick.
        if (!world.hasChunk(target.pos().getX() >> 4, target.pos().getZ() >> 4)) {
            // Shifting by 4 floors a block coordinate to its chunk index, so x = -17 gives chunk
            // -2. Clearing the target makes the next tick choose again.
            state.targetGrave = null;
            return;
        }

        RoleUtil.lookAt(villager, target.pos());
        if (villager.blockPosition().distSqr(target.pos()) > REACH_SQ) {
            RoleUtil.walkToBlock(villager, target.pos(), 0.6f);
            return;
        }

        // The cost is paid before the revival is tried. If stock is short, the doctor waits 200
        // ticks and does not drop the grave.
        if (!village.takeStock(cfg.doctorRevivalCost)) {
            state.nextReviveTick = time + 200;
            return;
        }

        // After a success the memory is erased so the grave is not chosen again, and the
        // per-morning count and the cooldown move on.
        if (revive(world, village, target)) {
            village.eraseMemory(target);
            state.targetGrave = null;
            state.revivalsThisMorning++;
            state.nextReviveTick = time + cfg.doctorReviveInterval;
            celebrate(world, villager, target.pos());
        } else {
            // Revival failed: refund the stock, drop the memory
            // so we do not retry the same impossible grave every tick.
            village.addStock(cfg.doctorRevivalCost);
            village.eraseMemory(target);
            state.targetGrave = null;
        }
    }

    /** Heal the most injured villager nearby. */
    private static boolean treatSomebody(Villager doctor, ServerLevel world,
                                         Village village, Config cfg) {
        // The search box reaches half the village radius to each side and 8 blocks up and down,
        // and holds only living villagers below full health.
        AABB box = doctor.getBoundingBox().inflate(cfg.villageRadius / 2.0, 8.0,
            cfg.villageRadius / 2.0);
        Villager patient = null;
        // The starting value of 1.0 means only a lower fraction can win; on equal fractions the
        // first villager found is kept.
        float worst = 1.0f;
        for (Villager v : world.getEntitiesOfClass(Villager.class, box,
                v -> v.isAlive() && v.getHealth() < v.getMaxHealth())) {
            float fraction = v.getHealth() / v.getMaxHealth();
            if (fraction < worst) {
                worst = fraction;
                patient = v;
            }
        }
        // Only patients at or below 85% are treated: 17 of 20 HP (0.85) is healed, 18 of 20 (0.9)
        // is not.
        if (patient == null || worst > 0.85f) return false;

        if (doctor.distanceToSqr(patient) > REACH_SQ) {
            RoleUtil.walkTo(doctor, patient.blockPosition(), 0.6f, 2);
            RoleUtil.lookAt(doctor, patient.blockPosition());
            return true;
        }
        // A stock shortfall returns false, so tick waits the full heal interval before it looks
        // again.
        if (!village.takeStock(cfg.doctorHealCost)) return false;

        float before = patient.getHealth();
        patient.heal(cfg.doctorHealAmount);
        GaldaLix.LOGGER.info("[GaldaLix] doctor treated {} ({} -> {} HP)",
            patient.getName().getString(), before, patient.getHealth());
        world.sendParticles(ParticleTypes.HEART,
            patient.getX(), patient.getY(1.0), patient.getZ(), 5, 0.3, 0.3, 0.3, 0.0);
        world.playSound((Entity) null, patient.blockPosition(),
            SoundEvents.VILLAGER_WORK_CLERIC,
            SoundSource.NEUTRAL, 0.7f, 1.2f);
        return true;
    }

    private static boolean revive(ServerLevel world, Village village, Village.Grave grave) {
        BlockPos spot = Memorial.safeSpot(world, grave.pos());
        // No safe spot makes the revival fail, and tick then refunds the cost and erases the
        // grave.
        if (spot == null) return false;

        if (grave.kind() == Village.Grave.Kind.GOLEM) {
            IronGolem golem =
                Compat.createIronGolem(world);
            if (golem == null) return false;
            golem.snapTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, 0, 0);
            golem.setPersistenceRequired();
            return world.addFreshEntity(golem);
        }

        Villager revived = Compat.createVillager(world);
        if (revived == null) return false;
        revived.snapTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, 0, 0);
        ResourceKey<VillagerProfession> prof = Memorial.professionKey(grave.professionId());
        // A villager whose profession resolves comes back at level 2; one without comes back at
        // level 1.
        int level = prof == null ? 1 : 2;
        Compat.setTypeAndProfession(revived, Memorial.typeKey(grave.typeId()), prof, level);
        revived.setPersistenceRequired();
        return world.addFreshEntity(revived);
    }

    private static void celebrate(ServerLevel world, Villager doctor, BlockPos where) {
        world.sendParticles(ParticleTypes.HEART,
            where.getX() + 0.5, where.getY() + 1.0, where.getZ() + 0.5, 12, 0.5, 0.6, 0.5, 0.0);
        world.sendParticles(ParticleTypes.END_ROD,
            where.getX() + 0.5, where.getY() + 0.5, where.getZ() + 0.5, 20, 0.4, 0.8, 0.4, 0.02);
        world.playSound((Entity) null, where, SoundEvents.BEACON_ACTIVATE,
            SoundSource.NEUTRAL, 0.6f, 1.6f);
        world.playSound((Entity) null, doctor.blockPosition(),
            SoundEvents.VILLAGER_CELEBRATE, SoundSource.NEUTRAL, 0.8f, 1.0f);
    }
}
