/*
 * Runs a doctor villager in two stages on each tick. If healing is enabled and due, it finds the
 * most wounded villager nearby and either walks to it or heals it at a cost to village stock;
 * doing either reschedules healing 20 ticks later and ends the tick. Otherwise, only during
 * MORNING and only with an apothecary table job site, it picks a grave, walks to it and pays stock
 * to bring back the recorded villager or golem at a spot given by Memorial.safeSpot. targetGrave,
 * revivalsThisMorning, nextHealTick and nextReviveTick in RoleState carry progress between ticks,
 * and any other phase clears the first two.
 */
package com.galdalix.v1_21_11_fabric.role;

import com.galdalix.v1_21_11_fabric.Config;
import com.galdalix.v1_21_11_fabric.ModContent;
import com.galdalix.v1_21_11_fabric.GaldaLix;
import com.galdalix.v1_21_11_fabric.compat.Compat;
import com.galdalix.v1_21_11_fabric.village.DayPhase;
import com.galdalix.v1_21_11_fabric.village.Memorial;
import com.galdalix.v1_21_11_fabric.village.Village;

import net.minecraft.class_1297;
import net.minecraft.class_1439;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3852;
import net.minecraft.class_5321;

/**
 * DOCTOR — tends the wounded in the village and spends mornings raising the dead, working the
 * memorials oldest first, up to a set number of revivals per morning while stock lasts.
 */
public final class DoctorController {

    /**
     * Squared distance of 3 blocks, compared against squared distances to patients and graves.
     */
    private static final double REACH_SQ = 3.0 * 3.0;

    private DoctorController() {}

    public static void tick(class_1646 villager, class_3218 level, RoleState state, long now) {
        Config cfg = Config.get();
        if (villager.method_6113()) return;
        Village village = RoleUtil.village(villager, level, state, now);
        if (village == null) return;

        if (cfg.doctorHealing && now >= state.nextHealTick) {
            if (treatSomebody(villager, level, village, cfg)) {
                state.nextHealTick = now + 20;
                return;
            }
            // When nobody was treated or approached, the next scan waits the full
            // doctorHealInterval.
            state.nextHealTick = now + cfg.doctorHealInterval;
        }
        if (!cfg.doctorResurrection) return;

        // Any phase other than MORNING clears the target and the per-morning count, so the limit
        // starts over each morning.
        if (DayPhase.of(level) != DayPhase.MORNING) {
            state.targetGrave = null;
            state.revivalsThisMorning = 0;
            return;
        }
        if (state.revivalsThisMorning >= cfg.doctorRevivalsPerMorning) return;
        if (now < state.nextReviveTick) return;
        if (RoleUtil.jobSite(villager, ModContent.APOTHECARY_TABLE) == null) return;

        Village.Grave grave = state.targetGrave;
        // A stored grave that no longer appears in the village's list is replaced with the oldest
        // grave.
        if (grave == null || !village.graves().contains(grave)) {
            grave = village.oldestGrave();
            state.targetGrave = grave;
        }
        if (grave == null) return;
        // If the chunk check fails for the grave, the target is cleared and tried on a later tick.
        if (!level.method_8393(grave.pos().method_10263() >> 4, grave.pos().method_10260() >> 4)) {
            state.targetGrave = null;
            return;
        }

        RoleUtil.lookAt(villager, grave.pos());
        if (villager.method_24515().method_10262(grave.pos()) > REACH_SQ) {
            RoleUtil.walkToBlock(villager, grave.pos(), 0.6F);
            return;
        }
        // Stock is paid before reviving; the else branch below refunds it if revival fails.
        if (!village.takeStock(cfg.doctorRevivalCost)) {
            state.nextReviveTick = now + 200;
            return;
        }
        if (revive(level, village, grave)) {
            village.eraseMemory(grave);
            state.targetGrave = null;
            state.revivalsThisMorning++;
            state.nextReviveTick = now + cfg.doctorReviveInterval;
            celebrate(level, villager, grave.pos());
        } else {
            // A failed revival still erases the grave, so that grave is dropped instead of being
            // retried.
            village.addStock(cfg.doctorRevivalCost);
            village.eraseMemory(grave);
            state.targetGrave = null;
        }
    }

    // region healing

    private static boolean treatSomebody(class_1646 doctor, class_3218 level, Village village, Config cfg) {
        // The search box reaches half the village radius sideways and 8 blocks up and down around
        // the doctor.
        class_238 box = doctor.method_5829().method_1009(cfg.villageRadius / 2.0, 8.0, cfg.villageRadius / 2.0);
        class_1646 patient = null;
        float worst = 1.0F;
        for (class_1646 other : level.method_8390(class_1646.class, box,
                v -> v.method_5805() && v.method_6032() < v.method_6063())) {
            float fraction = other.method_6032() / other.method_6063();
            if (fraction < worst) {
                worst = fraction;
                patient = other;
            }
        }
        // worst starts at 1.0, so for example 12 of 20 health (0.6) is treated while 18 of 20
        // (0.9) is above 0.85 and ignored.
        if (patient == null || worst > 0.85F) return false;
        if (doctor.method_5858(patient) > REACH_SQ) {
            RoleUtil.walkTo(doctor, patient.method_24515(), 0.6F, 2);
            RoleUtil.lookAt(doctor, patient.method_24515());
            return true;
        }
        // Without enough stock nothing is healed and the caller falls back to the full heal
        // interval.
        if (!village.takeStock(cfg.doctorHealCost)) return false;
        float before = patient.method_6032();
        patient.method_6025(cfg.doctorHealAmount);
        GaldaLix.LOGGER.info("[GaldaLix] doctor treated {} ({} -> {} HP)",
                patient.method_5477().getString(), before, patient.method_6032());
        level.method_65096(class_2398.field_11201, patient.method_23317(), patient.method_23323(1.0),
                patient.method_23321(), 5, 0.3, 0.3, 0.3, 0.0);
        level.method_8396((class_1297) null, patient.method_24515(), class_3417.field_20672, class_3419.field_15254,
                0.7F, 1.2F);
        return true;
    }

    // endregion
    // region resurrection

    private static boolean revive(class_3218 level, Village village, Village.Grave grave) {
        class_2338 spot = Memorial.safeSpot(level, grave.pos());
        if (spot == null) return false;
        // Golem graves spawn a new golem; every other grave spawns a villager with the recorded
        // type and profession.
        if (grave.kind() == Village.Grave.Kind.GOLEM) {
            class_1439 golem = Compat.createIronGolem(level);
            if (golem == null) return false;
            golem.method_5808(spot.method_10263() + 0.5, spot.method_10264(), spot.method_10260() + 0.5, 0.0F, 0.0F);
            golem.method_5971();
            return level.method_8649(golem);
        }
        class_1646 born = Compat.createVillager(level);
        if (born == null) return false;
        born.method_5808(spot.method_10263() + 0.5, spot.method_10264(), spot.method_10260() + 0.5, 0.0F, 0.0F);
        class_5321<class_3852> profession = Memorial.professionKey(grave.professionId());
        // The profession level is set to 2 when the recorded profession resolves, otherwise 1.
        int level2 = profession == null ? 1 : 2;
        Compat.setTypeAndProfession(born, Memorial.typeKey(grave.typeId()), profession, level2);
        born.method_5971();
        return level.method_8649(born);
    }

    /**
     * Only particles and sounds at the grave and at the doctor; the state of the village is not
     * touched.
     */
    private static void celebrate(class_3218 level, class_1646 doctor, class_2338 where) {
        level.method_65096(class_2398.field_11201, where.method_10263() + 0.5, where.method_10264() + 1.0,
                where.method_10260() + 0.5, 12, 0.5, 0.6, 0.5, 0.0);
        level.method_65096(class_2398.field_11207, where.method_10263() + 0.5, where.method_10264() + 0.5,
                where.method_10260() + 0.5, 20, 0.4, 0.8, 0.4, 0.02);
        level.method_8396((class_1297) null, where, class_3417.field_14703, class_3419.field_15254, 0.6F, 1.6F);
        level.method_8396((class_1297) null, doctor.method_24515(), class_3417.field_19152, class_3419.field_15254,
                0.8F, 1.0F);
    }

    // endregion
}
