package com.galdalix.v1_21_1_mojmap.role;

import com.galdalix.v1_21_1_mojmap.Config;
import com.galdalix.v1_21_1_mojmap.ModContent;
import com.galdalix.v1_21_1_mojmap.GaldaLix;
import com.galdalix.v1_21_1_mojmap.compat.Compat;
import com.galdalix.v1_21_1_mojmap.village.DayPhase;
import com.galdalix.v1_21_1_mojmap.village.Memorial;
import com.galdalix.v1_21_1_mojmap.village.Village;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.phys.AABB;

/**
 * Doctor behaviour: heal injured villagers nearby (spending village-pooled
 * materials), and in the morning — with an apothecary table, up to a configured
 * number of times per morning — walk over to a remembered death, pay for the
 * revival and bring the villager or golem back at a safe spot near the grave.
 */
public final class DoctorController {
    /**
     * 9.0 is 3 blocks squared. It is compared against distances to graves and patients.
     */
    private static final double REACH_SQ = 9.0; // 3 blocks

    private DoctorController() {}

    public static void tick(Villager villager, ServerLevel world, RoleState state, long time) {
        Config cfg = Config.get();
        if (villager.isSleeping()) return;
        Village village = RoleUtil.village(villager, world, state, time);
        if (village == null) return;

        // After treating (or walking to) a patient, look again in a second;
        // otherwise wait the full heal interval.
        if (cfg.doctorHealing && time >= state.nextHealTick) {
            if (treatSomebody(villager, world, village, cfg)) {
                // 20 ticks is 1 s.
                state.nextHealTick = time + 20L;
                return;
            }
            state.nextHealTick = time + cfg.doctorHealInterval;
        }
        if (!cfg.doctorResurrection) return;

        // Any phase other than morning clears the target and resets the quota.
        if (DayPhase.of(world) != DayPhase.MORNING) {
            state.targetGrave = null;
            state.revivalsThisMorning = 0; // a fresh quota for the next morning
            return;
        }
        if (state.revivalsThisMorning >= cfg.doctorRevivalsPerMorning) return;
        if (time < state.nextReviveTick) return;
        if (RoleUtil.jobSite(villager, ModContent.APOTHECARY_TABLE) == null) return;

        Village.Grave grave = state.targetGrave;
        // The target is re-picked when its grave is no longer in the village's list.
        if (grave == null || !village.graves().contains(grave)) {
            grave = village.oldestGrave();
            state.targetGrave = grave;
        }
        if (grave == null) return;
        // >> 4 maps block coordinates to chunk coordinates. An unloaded grave is kept for later.
        if (!world.hasChunk(grave.pos().getX() >> 4, grave.pos().getZ() >> 4)) {
            // Grave in an unloaded chunk: not walked to now, tried again later.
            state.targetGrave = null;
            return;
        }

        RoleUtil.lookAt(villager, grave.pos());
        if (villager.blockPosition().distSqr(grave.pos()) > REACH_SQ) {
            RoleUtil.walkToBlock(villager, grave.pos(), 0.6F);
            return;
        }
        // The cost is taken before spawning, and the else branch refunds it if the spawn fails.
        if (!village.takeStock(cfg.doctorRevivalCost)) {
            // 200 ticks is 10 s.
            state.nextReviveTick = time + 200L; // re-check when the store refills
            return;
        }
        if (revive(world, village, grave)) {
            village.eraseMemory(grave);
            state.targetGrave = null;
            state.revivalsThisMorning++;
            state.nextReviveTick = time + cfg.doctorReviveInterval;
            celebrate(world, villager, grave.pos());
        } else {
            // No safe spot or entity could not be spawned: refund the village
            // and forget the grave.
            village.addStock(cfg.doctorRevivalCost);
            village.eraseMemory(grave);
            state.targetGrave = null;
        }
    }

    /**
     * Find the most wounded villager in treatment range and heal it by the
     * configured amount, spending materials from the village pool. Returns true
     * when a heal happened or the doctor is walking to the patient; false when
     * no patient was in range or the stockpile ran dry.
     */
    private static boolean treatSomebody(Villager doctor, ServerLevel world,
                                         Village village, Config cfg) {
        // inflate extends each side: with villageRadius 32 the box reaches 16 blocks out
        // horizontally and 8 up and down.
        AABB box = doctor.getBoundingBox().inflate(cfg.villageRadius / 2.0, 8.0, cfg.villageRadius / 2.0);
        Villager patient = null;
        // The filter already excludes full-health villagers, so any wounded one beats the starting
        // value of 1.0.
        float worst = 1.0F;
        for (Villager other : world.getEntitiesOfClass(
                Villager.class, box, v -> v.isAlive() && v.getHealth() < v.getMaxHealth())) {
            float fraction = other.getHealth() / other.getMaxHealth();
            if (fraction < worst) { worst = fraction; patient = other; }
        }
        // Only truly wounded patients: at most 85% health.
        if (patient == null || worst > 0.85F) return false;

        // Distance is measured between entity positions, not block positions.
        if (doctor.distanceToSqr(patient) > REACH_SQ) {
            RoleUtil.walkTo(doctor, patient.blockPosition(), 0.6F, 2);
            RoleUtil.lookAt(doctor, patient.blockPosition());
            return true;
        }
        // An empty stock returns false, so tick waits the full heal interval.
        if (!village.takeStock(cfg.doctorHealCost)) return false;
        float before = patient.getHealth();
        patient.heal(cfg.doctorHealAmount);
        GaldaLix.LOGGER.info("[GaldaLix] doctor treated {} ({} -> {} HP)",
                patient.getName().getString(),
                before, patient.getHealth());
        world.sendParticles(ParticleTypes.HEART,
                patient.getX(), patient.getY(1.0), patient.getZ(), 5, 0.3, 0.3, 0.3, 0.0);
        world.playSound(null, patient.blockPosition(),
                SoundEvents.VILLAGER_WORK_CLERIC, SoundSource.NEUTRAL, 0.7F, 1.2F);
        return true;
    }

    /** Spawn a fresh villager or golem at a safe spot near the grave. */
    private static boolean revive(ServerLevel world, Village village, Village.Grave grave) {
        BlockPos spot = Memorial.safeSpot(world, grave.pos());
        if (spot == null) return false;

        if (grave.kind() == Village.Grave.Kind.GOLEM) {
            IronGolem golem = Compat.createIronGolem(world);
            if (golem == null) return false;
            // The +0.5 offsets centre the entity on the block.
            golem.moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, 0f, 0f);
            golem.setPersistenceRequired();
            return world.addFreshEntity(golem);
        }

        Villager villager = Compat.createVillager(world);
        if (villager == null) return false;
        villager.moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, 0f, 0f);
        ResourceKey<VillagerProfession> profession = Memorial.professionKey(grave.professionId());
        // A profession that resolves to a key restores level 2. An unresolved one spawns at level
        // 1 with a null profession.
        int level = profession == null ? 1 : 2; // a remembered profession comes back at level 2
        Compat.setTypeAndProfession(villager, Memorial.typeKey(grave.typeId()), profession, level);
        villager.setPersistenceRequired();
        return world.addFreshEntity(villager);
    }

    private static void celebrate(ServerLevel world, Villager doctor, BlockPos where) {
        world.sendParticles(ParticleTypes.HEART,
                where.getX() + 0.5, where.getY() + 1.0, where.getZ() + 0.5,
                12, 0.5, 0.6, 0.5, 0.0);
        world.sendParticles(ParticleTypes.END_ROD,
                where.getX() + 0.5, where.getY() + 0.5, where.getZ() + 0.5,
                20, 0.4, 0.8, 0.4, 0.02);
        world.playSound(null, where, SoundEvents.BEACON_ACTIVATE, SoundSource.NEUTRAL, 0.6F, 1.6F);
        world.playSound(null, doctor.blockPosition(),
                SoundEvents.VILLAGER_CELEBRATE, SoundSource.NEUTRAL, 0.8F, 1.0F);
    }
}
