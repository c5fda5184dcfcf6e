/*
 * Runs a doctor villager's work each tick in two stages: healing nearby wounded villagers, then
 * reviving the dead from village graves. Both stages pay with village stock. Their timers, the
 * cached target grave and the per-morning revival count live in the shared RoleState, so they
 * persist between ticks. A tick that treats or walks to a patient returns early, so revival only
 * goes ahead on ticks with nobody left to heal. Revival also needs an apothecary table job site
 * and a reachable grave, and only runs during the morning phase.
 */
package com.galdalix.v1_21_8_fabric.role;

import com.galdalix.v1_21_8_fabric.Config;
import com.galdalix.v1_21_8_fabric.ModContent;
import com.galdalix.v1_21_8_fabric.GaldaLix;
import com.galdalix.v1_21_8_fabric.compat.Compat;
import com.galdalix.v1_21_8_fabric.village.DayPhase;
import com.galdalix.v1_21_8_fabric.village.Memorial;
import com.galdalix.v1_21_8_fabric.village.Village;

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
 * The doctor heals wounded villagers nearby and, each morning, revives
 * villagers and golems from the village's graves, paying with village stock.
 */
public final class DoctorController {

    /**
     * Squared distance, so 3 blocks; both patients and graves must be this close before the doctor
     * acts.
     */
    private static final double REACH_SQ = 9.0;

    private DoctorController() {
    }

    public static void tick(class_1646 villager, class_3218 world, RoleState state, long time) {
        Config cfg = Config.get();
        if (villager.method_6113()) return; // asleep

        Village village = RoleUtil.village(villager, world, state, time);
        if (village == null) return;

        // Healing is rechecked 20 ticks after a visit or treatment, but only after
        // doctorHealInterval when nobody needed or could afford care.
        if (cfg.doctorHealing && time >= state.nextHealTick) {
            if (treatSomebody(villager, world, village, cfg)) {
                state.nextHealTick = time + 20L; // back for more soon
                return;
            }
            state.nextHealTick = time + cfg.doctorHealInterval;
        }
        if (!cfg.doctorResurrection) return; // resurrection disabled

        // Clearing the count outside the morning makes the limit per morning. For example, with
        // doctorRevivalsPerMorning at 2, two revivals stop further work until the next morning
        // resets the count.
        if (DayPhase.of(world) != DayPhase.MORNING) {
            state.targetGrave = null;
            state.revivalsThisMorning = 0;
            return;
        }

        if (state.revivalsThisMorning >= cfg.doctorRevivalsPerMorning) return;
        if (time < state.nextReviveTick) return;

        // The table's position is not used here; without an apothecary table the doctor does no
        // revivals.
        class_2338 table = RoleUtil.jobSite(villager, ModContent.APOTHECARY_TABLE);
        if (table == null) return;

        // A cached grave may have been erased elsewhere, so it is checked against the village's
        // current graves before the oldest one is picked again.
        Village.Grave grave = state.targetGrave;
        if (grave == null || !village.graves().contains(grave)) {
            grave = village.oldestGrave();
            state.targetGrave = grave;
        }
        if (grave == null) return;

        // A grave in an unloaded chunk is kept and tried again on a later tick.
        if (!world.method_8393(grave.pos().method_10263() >> 4, grave.pos().method_10260() >> 4)) {
            state.targetGrave = null;
            return;
        }

        RoleUtil.lookAt(villager, grave.pos());
        if (villager.method_24515().method_10262(grave.pos()) > REACH_SQ) {
            RoleUtil.walkToBlock(villager, grave.pos(), 0.6F);
            return;
        }

        // Revivals cost village stock; if the village can't pay, the grave
        // stays and the doctor tries again later.
        if (!village.takeStock(cfg.doctorRevivalCost)) {
            state.nextReviveTick = time + 200L; // check again in 10 s
            return;
        }

        // Stock is taken before the spawn is tried. On failure it is refunded, but the grave is
        // still erased, so a grave with no safe spot is lost.
        if (revive(world, village, grave)) {
            village.eraseMemory(grave); // the grave is used up
            state.targetGrave = null;
            state.revivalsThisMorning++;
            state.nextReviveTick = time + cfg.doctorReviveInterval;
            celebrate(world, villager, grave.pos());
        } else {
            village.addStock(cfg.doctorRevivalCost); // failed revivals don't cost
            village.eraseMemory(grave); // a failed revival drops the grave
            state.targetGrave = null;
        }
    }

    /** Heal the most-wounded nearby villager. True if a visit/heal happened. */
    private static boolean treatSomebody(class_1646 doctor, class_3218 world,
                                         Village village, Config cfg) {
        // The search box grows by half the village radius on each horizontal side and by 8 blocks
        // vertically. A radius of 32 searches 16 blocks out.
        class_238 area = doctor.method_5829().method_1009(cfg.villageRadius / 2.0, 8.0,
            cfg.villageRadius / 2.0);
        // Only villagers below full health pass the filter, so every fraction is under 1.0 and the
        // lowest wins. At 10/20 HP (0.5) and 18/20 HP (0.9), the first is chosen.
        class_1646 patient = null;
        float worst = 1.0F;
        for (class_1646 other : world.method_8390(class_1646.class, area,
            v -> v.method_5805() && v.method_6032() < v.method_6063())) {
            float fraction = other.method_6032() / other.method_6063();
            if (fraction < worst) {
                worst = fraction;
                patient = other;
            }
        }
        // Nobody is treated above 85% health; a villager at 18/20 HP (0.9) is left alone.
        if (patient == null || worst > 0.85F) return false;

        // Walking toward the patient counts as a visit and returns true, so tick tries again in 20
        // ticks.
        if (doctor.method_5858(patient) > REACH_SQ) {
            RoleUtil.walkTo(doctor, patient.method_24515(), 0.6F, 2);
            RoleUtil.lookAt(doctor, patient.method_24515());
            return true;
        }

        // When the village cannot pay, this returns false and tick waits the full heal interval.
        if (!village.takeStock(cfg.doctorHealCost)) return false;
        float before = patient.method_6032();
        patient.method_6025(cfg.doctorHealAmount);
        GaldaLix.LOGGER.info("[GaldaLix] doctor treated {} ({} -> {} HP)",
            patient.method_5477().getString(), before, patient.method_6032());
        world.method_65096(class_2398.field_11201,
            patient.method_23317(), patient.method_23323(1.0), patient.method_23321(),
            5, 0.3, 0.3, 0.3, 0.0);
        world.method_8396((class_1297) null, patient.method_24515(), class_3417.field_20672,
            class_3419.field_15254, 0.7F, 1.2F);
        return true;
    }

    /**
     * Returns true only when the spawn succeeds; a missing safe spot or a failed entity creation
     * returns false.
     */
    private static boolean revive(class_3218 world, Village village, Village.Grave grave) {
        class_2338 spot = Memorial.safeSpot(world, grave.pos());
        if (spot == null) return false; // no safe spot near the grave
        // Golem graves bring back an iron golem.
        if (grave.kind() == Village.Grave.Kind.GOLEM) {
            class_1439 golem = Compat.createIronGolem(world);
            if (golem == null) return false;
            golem.method_5808(spot.method_10263() + 0.5, spot.method_10264(),
                spot.method_10260() + 0.5, 0.0F, 0.0F);
            golem.method_5971();
            return world.method_8649(golem);
        }

        class_1646 revived = Compat.createVillager(world);
        if (revived == null) return false;
        revived.method_5808(spot.method_10263() + 0.5, spot.method_10264(),
            spot.method_10260() + 0.5, 0.0F, 0.0F);
        // With no remembered profession the key is null and the villager comes back at level 1.
        class_5321<class_3852> profession = Memorial.professionKey(grave.professionId());
        // Level 2 when the grave remembers a profession.
        Compat.setTypeAndProfession(revived, Memorial.typeKey(grave.typeId()), profession,
            profession == null ? 1 : 2);
        revived.method_5971();
        return world.method_8649(revived);
    }

    /**
     * Particles and a sound play at the grave, and a second sound plays at the doctor.
     */
    private static void celebrate(class_3218 world, class_1646 doctor, class_2338 where) {
        world.method_65096(class_2398.field_11201,
            where.method_10263() + 0.5, where.method_10264() + 1.0, where.method_10260() + 0.5,
            12, 0.5, 0.6, 0.5, 0.0);
        world.method_65096(class_2398.field_11207,
            where.method_10263() + 0.5, where.method_10264() + 0.5, where.method_10260() + 0.5,
            20, 0.4, 0.8, 0.4, 0.02);
        world.method_8396((class_1297) null, where, class_3417.field_14703,
            class_3419.field_15254, 0.6F, 1.6F);
        world.method_8396((class_1297) null, doctor.method_24515(), class_3417.field_19152,
            class_3419.field_15254, 0.8F, 1.0F);
    }
}
