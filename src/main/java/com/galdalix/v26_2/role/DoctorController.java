/*
 * Runs a doctor villager each tick. It heals the most badly hurt villager nearby, and in the
 * morning it walks to the village's oldest grave and brings the dead back. tick stops early while
 * the doctor sleeps or has no village. Healing runs first; while a patient is being treated, the
 * doctor tries again after 20 ticks and skips revival for that tick. The revival fields in
 * RoleState (target grave, morning count, next revive tick) carry over between ticks and are reset
 * outside the morning. Each heal or revival first takes stock from the village, and a failed
 * revival pays the stock back.
 */
package com.galdalix.v26_2.role;

import com.galdalix.v26_2.Config;
import com.galdalix.v26_2.ModContent;
import com.galdalix.v26_2.GaldaLix;
import com.galdalix.v26_2.compat.Compat;
import com.galdalix.v26_2.village.DayPhase;
import com.galdalix.v26_2.village.Memorial;
import com.galdalix.v26_2.village.Village;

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

public final class DoctorController {

    /**
     * Squared, so it compares directly with distSqr and distanceToSqr without a square root; the
     * reach is 3 blocks.
     */
    private static final double REACH_SQ = 3.0 * 3.0;

    private DoctorController() {
    }

    public static void tick(Villager villager, ServerLevel world, RoleState state, long time) {
        Config cfg = Config.get();
        if (villager.isSleeping()) return;

        Village village = RoleUtil.village(villager, world, state, time);
        if (village == null) return;

        if (cfg.doctorHealing && time >= state.nextHealTick) {
            // True means a patient was healed or the doctor is still walking to one, so another
            // check follows 20 ticks later instead of waiting the full heal interval.
            if (treatSomebody(villager, world, village, cfg)) {
                state.nextHealTick = time + 20L;
                return;
            }
            state.nextHealTick = time + cfg.doctorHealInterval;
        }

        if (!cfg.doctorResurrection) return;

        // Revivals happen only in the morning; the count resets outside it.
        if (DayPhase.of(world) != DayPhase.MORNING) {
            state.targetGrave = null;
            state.revivalsThisMorning = 0;
            return;
        }
        // For example, with doctorRevivalsPerMorning at 2, two successes stop further revivals
        // until the phase leaves MORNING and the count resets.
        if (state.revivalsThisMorning >= cfg.doctorRevivalsPerMorning) return;
        if (time < state.nextReviveTick) return;

        // No apothecary, no revival.
        if (RoleUtil.jobSite(villager, ModContent.APOTHECARY_TABLE) == null) return;

        Village.Grave grave = state.targetGrave;
        // The cached grave is checked against the village's current list, because it may have been
        // erased since it was chosen.
        if (grave == null || !village.graves().contains(grave)) {
            // The oldest grave first.
            grave = village.oldestGrave();
            state.targetGrave = grave;
        }
        if (grave == null) return;

        // >> 4 turns block coordinates into chunk coordinates, so x=-1 gives chunk -1. A grave in
        // an unloaded chunk is not loaded; it is kept for a later tick.
        if (!world.hasChunk(grave.pos().getX() >> 4, grave.pos().getZ() >> 4)) {
            // Only the target is cleared. The grave stays in the village list, so oldestGrave can
            // pick it again on a later tick.
            state.targetGrave = null;
            return;
        }

        RoleUtil.lookAt(villager, grave.pos());
        if (villager.blockPosition().distSqr(grave.pos()) > REACH_SQ) {
            RoleUtil.walkToBlock(villager, grave.pos(), 0.6f);
            return;
        }

        // Stock is taken only once the doctor is within reach, so walking to the grave costs
        // nothing.
        if (!village.takeStock(cfg.doctorRevivalCost)) {
            // No stock: retry slowly.
            state.nextReviveTick = time + 200L;
            return;
        }

        // On failure the cost is refunded.
        if (revive(world, village, grave)) {
            village.eraseMemory(grave);
            state.targetGrave = null;
            state.revivalsThisMorning++;
            state.nextReviveTick = time + cfg.doctorReviveInterval;
            celebrate(world, villager, grave.pos());
        } else {
            village.addStock(cfg.doctorRevivalCost);
            // Forget it rather than retry each tick.
            village.eraseMemory(grave);
            state.targetGrave = null;
        }
    }

    // --- Healing ---

    /** Heal the most grievously hurt villager within reach, at a reagent's cost. */
    private static boolean treatSomebody(Villager doctor, ServerLevel world, Village village, Config cfg) {
        // The box grows the doctor's own box on each side. For example, villageRadius 32 adds 16
        // blocks on x and z and 8 blocks up and down.
        AABB box = doctor.getBoundingBox().inflate(cfg.villageRadius / 2.0, 8, cfg.villageRadius / 2.0);
        Villager patient = null;
        // The filter drops villagers at full health, so every candidate's fraction is below 1.0
        // and can replace this start value.
        float worst = 1.0f;
        for (Villager other : world.getEntitiesOfClass(Villager.class, box,
                v -> v.isAlive() && v.getHealth() < v.getMaxHealth())) {
            float fraction = other.getHealth() / other.getMaxHealth();
            if (fraction < worst) {
                worst = fraction;
                patient = other;
            }
        }
        // For example, 17 of 20 HP (0.85) still counts as hurt, but 18 of 20 (0.9) does not.
        if (patient == null || worst > 0.85f) return false; // nobody is that hurt

        if (doctor.distanceToSqr(patient) > REACH_SQ) {
            RoleUtil.walkTo(doctor, patient.blockPosition(), 0.6f, 2);
            RoleUtil.lookAt(doctor, patient.blockPosition());
            return true; // on the case, just not there yet
        }
        // A stock shortfall returns false without healing, so tick then waits the full
        // doctorHealInterval.
        if (!village.takeStock(cfg.doctorHealCost)) return false;
        float before = patient.getHealth();
        patient.heal(cfg.doctorHealAmount);
        GaldaLix.LOGGER.info("[GaldaLix] doctor treated {} ({} -> {} HP)",
                patient.getName().getString(), before, patient.getHealth());
        world.sendParticles(ParticleTypes.HEART, patient.getX(), patient.getY(1.0), patient.getZ(),
                5, 0.3, 0.3, 0.3, 0);
        world.playSound((Entity) null, patient.blockPosition(), SoundEvents.VILLAGER_WORK_CLERIC, SoundSource.NEUTRAL, 0.7f, 1.2f);
        return true;
    }

    // --- Revival ---

    /** Try to set the dead back on their feet. @return whether it happened. */
    private static boolean revive(ServerLevel world, Village village, Village.Grave grave) {
        // Returning false here makes tick refund the cost and drop the grave.
        BlockPos spot = Memorial.safeSpot(world, grave.pos());
        if (spot == null) return false; // no safe spot: better nobody than suffocation

        if (grave.kind() == Village.Grave.Kind.GOLEM) {
            IronGolem golem = Compat.createIronGolem(world);
            // A null entity counts as a failed revival, like a missing safe spot.
            if (golem == null) return false;
            golem.snapTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, 0.0f, 0.0f);
            golem.setPersistenceRequired(); // a revived golem never despawns
            return world.addFreshEntity(golem);
        }

        // A villager comes back with its recorded type and profession, at level 2 if it had one.
        Villager villager = Compat.createVillager(world);
        if (villager == null) return false;
        villager.snapTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, 0.0f, 0.0f);
        ResourceKey<VillagerProfession> profId = Memorial.professionKey(grave.professionId());
        // A profession key that resolves gives level 2; a null key gives level 1.
        Compat.setTypeAndProfession(villager, Memorial.typeKey(grave.typeId()), profId,
                profId == null ? 1 : 2);
        villager.setPersistenceRequired();
        return world.addFreshEntity(villager);
    }

    /**
     * Hearts and end-rod sparks rise over the grave, with a beacon sound there and a celebration
     * sound at the doctor.
     */
    private static void celebrate(ServerLevel world, Villager doctor, BlockPos where) {
        world.sendParticles(ParticleTypes.HEART, where.getX() + 0.5, where.getY() + 1.0, where.getZ() + 0.5,
                12, 0.5, 0.6, 0.5, 0);
        world.sendParticles(ParticleTypes.END_ROD, where.getX() + 0.5, where.getY() + 0.5, where.getZ() + 0.5,
                20, 0.4, 0.8, 0.4, 0.02);
        world.playSound((Entity) null, where, SoundEvents.BEACON_ACTIVATE, SoundSource.NEUTRAL, 0.6f, 1.6f);
        world.playSound((Entity) null, doctor.blockPosition(), SoundEvents.VILLAGER_CELEBRATE, SoundSource.NEUTRAL, 0.8f, 1.0f);
    }
}
