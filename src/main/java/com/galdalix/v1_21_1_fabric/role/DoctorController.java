/*
 * Runs a villager doctor's work each think tick: healing the most wounded villager nearby, and in
 * the morning reviving villagers or golems from the village's graves. tick tries treatSomebody
 * first on its own timer, and while that reports busy it returns before any revival step, so
 * revivals wait until nobody needs healing. Revival keeps its progress in RoleState (targetGrave,
 * revivalsThisMorning, nextReviveTick) and pays from the village stock through takeStock, giving
 * the cost back with addStock when revive fails. celebrate only adds particles and sounds after a
 * successful revival.
 */
package com.galdalix.v1_21_1_fabric.role;

import com.galdalix.v1_21_1_fabric.Config;
import com.galdalix.v1_21_1_fabric.ModContent;
import com.galdalix.v1_21_1_fabric.GaldaLix;
import com.galdalix.v1_21_1_fabric.compat.Compat;
import com.galdalix.v1_21_1_fabric.village.DayPhase;
import com.galdalix.v1_21_1_fabric.village.Memorial;
import com.galdalix.v1_21_1_fabric.village.Village;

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

public final class DoctorController {

    /**
     * Squared distance, so the doctor must stand within 3 blocks of the grave before he pays for
     * and performs a revival.
     */
    private static final double REACH_SQ = 9.0;

    private DoctorController() {}

    public static void tick(class_1646 villager, class_3218 world, RoleState state, long time) {
        Config cfg = Config.get();
        // A sleeping doctor does no work.
        if (villager.method_6113()) return;
        Village village = RoleUtil.village(villager, world, state, time);
        if (village == null) return;

        // Healing runs at any hour; while treating a patient nothing else is done.
        if (cfg.doctorHealing && time >= state.nextHealTick) {
            if (treatSomebody(villager, world, village, cfg)) {
                // Busy covers both walking toward a patient and having just healed one; a 20-tick
                // recheck lets him follow a moving patient and heal again soon.
                state.nextHealTick = time + 20;
                return;
            } else {
                // No patient or no stock: wait the full configured interval before looking again.
                state.nextHealTick = time + cfg.doctorHealInterval;
            }
        }
        // Revival has its own switch; healing above runs without it.
        if (!cfg.doctorResurrection) return;

        // Revivals happen only in the morning; the count resets outside it.
        if (DayPhase.of(world) != DayPhase.MORNING) {
            state.targetGrave = null;
            state.revivalsThisMorning = 0;
            return;
        }
        // Cap per morning; the counter only resets on a tick outside the morning phase.
        if (state.revivalsThisMorning >= cfg.doctorRevivalsPerMorning) return;
        if (time < state.nextReviveTick) return;

        if (RoleUtil.jobSite(villager, ModContent.APOTHECARY_TABLE) == null) return;

        // Keep the current grave while it still exists, otherwise take the oldest one.
        Village.Grave target = state.targetGrave;
        // A grave erased since it was chosen drops out of graves(), so the oldest remaining one is
        // taken instead.
        if (target == null || !village.graves().contains(target)) {
            target = village.oldestGrave();
            state.targetGrave = target;
        }
        if (target == null) return;

        // A grave in an unloaded chunk is kept and tried again on a later tick, not walked to.
        if (!world.method_8393(target.pos().method_10263() >> 4, target.pos().method_10260() >> 4)) {
            state.targetGrave = null;
            return;
        }

        RoleUtil.lookAt(villager, target.pos());
        if (villager.method_24515().method_10262(target.pos()) > REACH_SQ) {
            RoleUtil.walkToBlock(villager, target.pos(), 0.6f);
            return;
        }

        // On site but no stock: wait and try again later.
        if (!village.takeStock(cfg.doctorRevivalCost)) {
            state.nextReviveTick = time + 200;
            return;
        }

        if (revive(world, village, target)) {
            village.eraseMemory(target);
            state.targetGrave = null;
            state.revivalsThisMorning++;
            state.nextReviveTick = time + cfg.doctorReviveInterval;
            celebrate(world, villager, target.pos());
        } else {
            // The revival failed after taking the stock: refund it and forget the grave.
            village.addStock(cfg.doctorRevivalCost);
            village.eraseMemory(target);
            state.targetGrave = null;
        }
    }

    /** The most wounded neighbour below threshold gets the next potion. */
    private static boolean treatSomebody(class_1646 doctor, class_3218 world,
                                         Village village, Config cfg) {
        // Search box around the doctor: half the village radius on each horizontal side and 8
        // blocks up and down, e.g. a radius of 64 widens it by 32 each way.
        class_238 box = doctor.method_5829().method_1009(cfg.villageRadius / 2.0, 8.0, cfg.villageRadius / 2.0);
        class_1646 patient = null;
        // Starting at 1.0 with full-health villagers filtered out means any wounded villager beats
        // it; 10 of 20 HP (0.5) wins over 15 of 20 (0.75).
        float worst = 1.0f;
        for (class_1646 candidate : world.method_8390(class_1646.class, box,
                v -> v.method_5805() && v.method_6032() < v.method_6063())) {
            float fraction = candidate.method_6032() / candidate.method_6063();
            if (fraction < worst) {
                worst = fraction;
                patient = candidate;
            }
        }
        // Only patients at or below 85% health are treated: 17 of 20 HP (0.85) qualifies, 18 of 20
        // (0.9) does not.
        if (patient == null || worst > 0.85f) return false; // everyone is fine

        // Squared distance again (3 blocks); returning true while walking keeps tick from starting
        // revival work this tick.
        if (doctor.method_5858(patient) > 9.0) {
            RoleUtil.walkTo(doctor, patient.method_24515(), 0.6f, 2);
            RoleUtil.lookAt(doctor, patient.method_24515());
            return true;
        }
        // A dry stash returns false, so tick waits the full heal interval rather than 20 ticks.
        if (!village.takeStock(cfg.doctorHealCost)) return false;

        float before = patient.method_6032();
        patient.method_6025(cfg.doctorHealAmount);
        GaldaLix.LOGGER.info("[GaldaLix] doctor treated {} ({} -> {} HP)",
                patient.method_5477().getString(), before, patient.method_6032());
        world.method_14199(class_2398.field_11201, patient.method_23317(), patient.method_23323(1.0),
                patient.method_23321(), 5, 0.3, 0.3, 0.3, 0.0);
        world.method_8396(null, patient.method_24515(), class_3417.field_20672,
                class_3419.field_15254, 0.7f, 1.2f);
        return true;
    }

    /** Spawn a replacement at a safe spot by the grave, restoring the saved type and profession. */
    private static boolean revive(class_3218 world, Village village, Village.Grave grave) {
        class_2338 at = Memorial.safeSpot(world, grave.pos());
        // Without a safe spot nothing is spawned; tick then refunds the cost and erases the grave.
        if (at == null) return false;
        if (grave.kind() == Village.Grave.Kind.GOLEM) {
            class_1439 golem = Compat.createIronGolem(world);
            if (golem == null) return false;
            golem.method_5808(at.method_10263() + 0.5, at.method_10264(), at.method_10260() + 0.5, 0.0f, 0.0f);
            golem.method_5971();
            // The result of adding the entity to the world decides success, and with it whether
            // tick counts the revival or refunds it.
            return world.method_8649(golem);
        }

        class_1646 created = Compat.createVillager(world);
        if (created == null) return false;
        created.method_5808(at.method_10263() + 0.5, at.method_10264(), at.method_10260() + 0.5, 0.0f, 0.0f);
        class_5321<class_3852> professionKey = Memorial.professionKey(grave.professionId());
        // A restored profession gets level 2; with no profession key the villager starts at level
        // 1.
        int level = professionKey == null ? 1 : 2;
        Compat.setTypeAndProfession(created, Memorial.typeKey(grave.typeId()), professionKey, level);
        created.method_5971();
        return world.method_8649(created);
    }

    private static void celebrate(class_3218 world, class_1646 doctor, class_2338 pos) {
        // Heart-style burst above the grave and a second spread-out burst, followed by two sounds
        // at the grave and at the doctor.
        world.method_14199(class_2398.field_11201,
                pos.method_10263() + 0.5, pos.method_10264() + 1.0, pos.method_10260() + 0.5, 12, 0.5, 0.6, 0.5, 0.0);
        world.method_14199(class_2398.field_11207,
                pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5, 20, 0.4, 0.8, 0.4, 0.02);
        world.method_8396(null, pos, class_3417.field_14703,
                class_3419.field_15254, 0.6f, 1.6f);
        world.method_8396(null, doctor.method_24515(), class_3417.field_19152,
                class_3419.field_15254, 0.8f, 1.0f);
    }
}
