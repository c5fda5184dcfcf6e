package com.galdalix.role;

import com.galdalix.Config;
import com.galdalix.GaldaLix;
import com.galdalix.build.SiteStore;
import com.galdalix.village.DayPhase;
import com.galdalix.village.Priority;
import com.galdalix.village.Village;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1646;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_2400;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3850;
import net.minecraft.class_3852;

/**
 * The mayor's work: governing. Gathering information, making a decision and
 * delegating.
 *
 * Each census interval the mayor:
 *  1. confirms its claim on the village (at most one mayor per village),
 *  2. walks back to the village center when it is far away,
 *  3. takes a census of the villagers around the village,
 *  4. sets the village's priority (war / repair / light / develop / explore),
 *  5. fills a vacant job,
 *  6. commissions a new building when one is needed.
 */
public final class MayorController {
    private MayorController() {}

    /**
     * Runs once per think interval. The claim is renewed first, so a villager that loses it
     * resigns straight away. Walking back to the center can happen on any run, but the census and
     * the decision only happen every mayorCensusInterval ticks.
     */
    public static void tick(class_1646 mayor, class_3218 world, RoleState state, long now) {
        Config cfg = Config.get();
        Village village = RoleUtil.village(mayor, world, state, now);
        if (village == null) return;
        // The claim is renewed with the current tick on every run. The result is kept on the
        // state, so later runs see whether this villager still holds the post.
        state.isMayor = village.claimMayor(mayor.method_5667(), now);
        if (!state.isMayor) {
            resign(mayor);
            return;
        }
        if (mayor.method_6113()) return;
        // Stay within 16 blocks of the village center.
        if (mayor.method_24515().method_10262(village.center()) > 16 * 16) {
            RoleUtil.walkTo(mayor, village.center(), 0.6f, 4);
        }
        if (now < state.nextCensusTick) return;
        // The next census is scheduled from now, not from the missed deadline, so a late run never
        // triggers catch-up censuses.
        state.nextCensusTick = now + cfg.mayorCensusInterval;

        // The census runs before decide(), so setCensus has been given this interval's counts by
        // the time decide() reads village.count.
        List<class_1646> residents = census(world, village, cfg);
        Priority previous = village.priority();
        Priority decided = decide(world, village, cfg, now);
        // The priority is compared before setPriority, so the announcement only fires when the
        // priority changes.
        if (decided != previous) announce(world, mayor, decided);
        village.setPriority(decided);

        // Fill one vacancy among the residents.
        VillageRole filled = Staffing.fillVacancy(world, village, cfg, residents);
        if (filled != null) {
            world.method_8396(null, mayor.method_24515(), class_3417.field_14815,
                    class_3419.field_15254, 0.8f, 1.0f);
        }
        String building = Staffing.commissionBuilding(world, village, cfg, now);
        if (building != null) {
            GaldaLix.LOGGER.info("[GaldaLix] mayor commissioned a {} near {}",
                    building, village.center().method_23854());
        }
    }

    /** Only one mayor per village: a villager that loses the claim gives up the job. */
    private static void resign(class_1646 villager) {
        class_3850 data = villager.method_7231();
        villager.method_7195(data.method_66688(villager.method_73183().method_30349(),
                class_3852.field_17051).method_16920(1));
    }

    /** Live census of the adult villagers around the village center. */
    private static List<class_1646> census(class_3218 world, Village village, Config cfg) {
        double r = cfg.villageRadius;
        // The vertical reach is capped at 24 even when villageRadius is larger. For example, a
        // radius of 48 gives a box 97 wide and 49 high around the center.
        class_238 box = new class_238(village.center()).method_1009(r, Math.min(r, 24), r);
        List<class_1646> villagers = world.method_8390(class_1646.class, box,
                v -> v.method_5805() && !v.method_6109());
        Map<VillageRole, Integer> counts = new EnumMap<>(VillageRole.class);
        for (class_1646 v : villagers) {
            // Villagers whose profession maps to no role are still returned as residents, but they
            // are left out of the counts.
            VillageRole role = VillageRole.of(v.method_7231().comp_3521());
            if (role != null) counts.merge(role, 1, Integer::sum);
        }
        // A role with no residents gets no entry in the map passed here.
        village.setCensus(counts);
        return villagers;
    }

    /** The governing decision, in order of urgency. */
    private static Priority decide(class_3218 world, Village village, Config cfg, long now) {
        if (!village.hostiles(world, now, cfg.villageRadius,
                cfg.villageThreatScanHeight, cfg.villageThreatScanInterval).isEmpty()
                || village.underThreat(now)) {
            return Priority.UNDER_ATTACK;
        }
        if (SiteStore.INSTANCE.repairJobsNear(world, village.center(), cfg.villageRadius) > 0) {
            return Priority.REPAIR;
        }
        DayPhase phase = DayPhase.of(world);
        // LIGHT is only chosen at night, and only when the census counted at least one night
        // scout.
        if (phase.isNightShift() && village.count(VillageRole.NIGHT_SCOUT) > 0) return Priority.LIGHT;
        // For example, a stock cap of 400 chooses DEVELOP while stock is under 100.
        if (village.stock() < cfg.villageStockCap / 4) return Priority.DEVELOP;
        return Priority.EXPLORE;
    }

    private static void announce(class_3218 world, class_1646 mayor, Priority priority) {
        // Only UNDER_ATTACK uses its own particle; every other change of priority shares one.
        class_2400 particle = priority == Priority.UNDER_ATTACK
                ? class_2398.field_11231 : class_2398.field_11211;
        world.method_65096(particle, mayor.method_23317(), mayor.method_23318() + 1.4,
                mayor.method_23321(), 5, 0.4, 0.3, 0.4, 0.0);
    }
}
