/*
 * Runs one tick of a doctor villager's work. It first heals the most hurt villager nearby, and
 * then, in the morning only, walks to the village's oldest grave and brings the dead villager or
 * golem back. Both jobs spend village stock: a failed payment waits and retries, and a failed
 * revival refunds its cost. The per-villager RoleState carries the cooldown ticks, the grave being
 * walked to and the count of revivals this morning, which is reset whenever it is not morning.
 * Healing comes first: while a patient is being walked to or treated, the tick returns before any
 * revival step.
 */
package com.galdalix.role;

import com.galdalix.Config;
import com.galdalix.ModContent;
import com.galdalix.GaldaLix;
import com.galdalix.village.DayPhase;
import com.galdalix.village.Memorial;
import com.galdalix.village.Village;

import net.minecraft.class_1299;
import net.minecraft.class_1439;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3730;
import net.minecraft.class_3850;
import net.minecraft.class_3852;
import net.minecraft.class_6880;

public final class DoctorController {
    /**
     * Squared reach of 3 blocks, compared against squared distances so no square root is taken; a
     * target exactly 3 blocks away (9) still counts as in reach.
     */
    private static final double REACH_SQ = 3.0 * 3.0;

    private DoctorController() {}

    public static void tick(class_1646 villager, class_3218 world, RoleState state, long now) {
        Config config = Config.get();
        // A sleeping doctor neither heals nor revives.
        if (villager.method_6113()) {
            return;
        }
        // Without a resolved village there is no stock to pay from, so nothing happens.
        Village village = RoleUtil.village(villager, world, state, now);
        if (village == null) {
            return;
        }

        if (config.doctorHealing && now >= state.nextHealTick) {
            // Any progress, including a step toward the patient, rechecks after 20 ticks so the
            // doctor keeps closing in; only when nobody needs care or stock runs short does the
            // longer configured interval apply.
            if (treatSomebody(villager, world, village, config)) {
                state.nextHealTick = now + 20;
                return;
            }
            state.nextHealTick = now + config.doctorHealInterval;
        }

        // Outside the morning the target and the revival count are cleared, so each new morning
        // starts from zero revivals and picks its grave afresh.
        if (DayPhase.of(world) != DayPhase.MORNING) {
            state.targetGrave = null;
            state.revivalsThisMorning = 0;
            return;
        }
        if (!config.doctorResurrection) {
            return;
        }
        if (state.revivalsThisMorning >= config.doctorRevivalsPerMorning) {
            return;
        }
        if (now < state.nextReviveTick) {
            return;
        }
        // Revival needs an apothecary table as the doctor's job site.
        if (RoleUtil.jobSite(villager, ModContent.APOTHECARY_TABLE) == null) {
            return;
        }

        Village.Grave grave = state.targetGrave;
        // A remembered grave is reused only while the village still lists it; otherwise the oldest
        // grave becomes the new target.
        if (grave == null || !village.graves().contains(grave)) {
            grave = village.oldestGrave();
            state.targetGrave = grave;
        }
        if (grave == null) {
            return;
        }
        // A block coordinate >> 4 is its chunk coordinate, for example x = 37 is chunk 2. A grave
        // in a chunk that is not loaded is kept and tried again on a later tick.
        if (!world.method_8393(grave.pos().method_10263() >> 4, grave.pos().method_10260() >> 4)) {
            state.targetGrave = null;
            return;
        }

        RoleUtil.lookAt(villager, grave.pos());
        // More than 3 blocks from the grave: walk closer and try again next tick, before anything
        // is paid.
        if (villager.method_24515().method_10262(grave.pos()) > REACH_SQ) {
            RoleUtil.walkToBlock(villager, grave.pos(), 0.6F);
            return;
        }

        // Stock is taken before the revival; if the village cannot pay, revival pauses for 200
        // ticks.
        if (!village.takeStock(config.doctorRevivalCost)) {
            state.nextReviveTick = now + 200;
            return;
        }
        // On success the grave is forgotten so it cannot be revived twice, and the configured
        // interval spaces out further revivals.
        if (revive(world, village, grave)) {
            village.eraseMemory(grave);
            state.targetGrave = null;
            state.revivalsThisMorning++;
            state.nextReviveTick = now + config.doctorReviveInterval;
            celebrate(world, villager, grave.pos());
        } else {
            // The cost is refunded, but the grave is still erased, so a grave with no safe spot or
            // a failed spawn is given up rather than retried.
            village.addStock(config.doctorRevivalCost);
            village.eraseMemory(grave);
            state.targetGrave = null;
        }
    }

    /**
     * Searches a box reaching half the village radius sideways and 8 blocks up and down for living
     * villagers below full health, choosing the lowest health fraction. Returns true when it
     * walked toward or healed someone, false when nobody is hurt enough or the heal cannot be paid
     * for.
     */
    private static boolean treatSomebody(class_1646 doctor, class_3218 world, Village village, Config config) {
        class_238 box = doctor.method_5829().method_1009(
                config.villageRadius / 2.0, 8.0, config.villageRadius / 2.0);
        class_1646 worst = null;
        float worstFraction = 1.0F;
        for (class_1646 villager : world.method_8390(class_1646.class, box,
                v -> v.method_5805() && v.method_6032() < v.method_6063())) {
            float fraction = villager.method_6032() / villager.method_6063();
            if (fraction < worstFraction) {
                worstFraction = fraction;
                worst = villager;
            }
        }
        // Patients above 85% are left alone: 17 of 20 HP is exactly 0.85 and is treated, while 18
        // of 20 (0.9) is not.
        if (worst == null || worstFraction > 0.85F) {
            return false;
        }
        // Walking counts as progress, so the caller retries in 20 ticks instead of waiting the
        // full interval.
        if (doctor.method_5858(worst) > REACH_SQ) {
            RoleUtil.walkTo(doctor, worst.method_24515(), 0.6F, 2);
            RoleUtil.lookAt(doctor, worst.method_24515());
            return true;
        }
        // Each heal is paid for; with no stock nothing is healed, and false makes the caller wait
        // the longer interval.
        if (!village.takeStock(config.doctorHealCost)) {
            return false;
        }
        float before = worst.method_6032();
        worst.method_6025(config.doctorHealAmount);
        GaldaLix.LOGGER.info("[GaldaLix] doctor treated {} ({} -> {} HP)",
                worst.method_5477().getString(),
                before, worst.method_6032());
        world.method_65096(class_2398.field_11201, worst.method_23317(), worst.method_23323(1.0), worst.method_23321(),
                5, 0.3, 0.3, 0.3, 0.0);
        world.method_8396(null, worst.method_24515(), class_3417.field_20672, class_3419.field_15254, 0.7F, 1.2F);
        return true;
    }

    /**
     * Spawns a replacement at a safe spot near the grave, a golem or a villager by the grave's
     * kind. Returns whether the world accepted it; returns false when there is no safe spot or the
     * entity could not be created.
     */
    private static boolean revive(class_3218 world, Village village, Village.Grave grave) {
        class_2338 spot = Memorial.safeSpot(world, grave.pos());
        if (spot == null) {
            return false;
        }

        if (grave.kind() == Village.Grave.Kind.GOLEM) {
            class_1439 golem = class_1299.field_6147.method_5883(world, class_3730.field_16462);
            if (golem == null) {
                return false;
            }
            // Adding 0.5 centres the entity on the block, for example block x 10 becomes 10.5.
            golem.method_5808(spot.method_10263() + 0.5, spot.method_10264(), spot.method_10260() + 0.5, 0.0F, 0.0F);
            golem.method_5971();
            return world.method_8649(golem);
        }

        class_1646 revived = class_1299.field_6077.method_5883(world, class_3730.field_16462);
        if (revived == null) {
            return false;
        }
        revived.method_5808(spot.method_10263() + 0.5, spot.method_10264(), spot.method_10260() + 0.5, 0.0F, 0.0F);
        class_6880<class_3852> profession = Memorial.profession(grave.professionId());
        // A villager with no profession gets level 1 and any other profession level 2; its type
        // and profession come from the ids stored in the grave.
        int level = profession.method_40225(class_3852.field_17051) ? 1 : 2;
        revived.method_7195(new class_3850(Memorial.type(grave.typeId()), profession, level));
        revived.method_5971();
        return world.method_8649(revived);
    }

    /**
     * Marks a revival with particles and sound at the grave and a sound at the doctor; no state
     * changes.
     */
    private static void celebrate(class_3218 world, class_1646 doctor, class_2338 where) {
        world.method_65096(class_2398.field_11201, where.method_10263() + 0.5, where.method_10264() + 1.0,
                where.method_10260() + 0.5, 12, 0.5, 0.6, 0.5, 0.0);
        world.method_65096(class_2398.field_11207, where.method_10263() + 0.5, where.method_10264() + 0.5,
                where.method_10260() + 0.5, 20, 0.4, 0.8, 0.4, 0.02);
        world.method_8396(null, where, class_3417.field_14703, class_3419.field_15254, 0.6F, 1.6F);
        world.method_8396(null, doctor.method_24515(), class_3417.field_19152, class_3419.field_15254, 0.8F, 1.0F);
    }
}
