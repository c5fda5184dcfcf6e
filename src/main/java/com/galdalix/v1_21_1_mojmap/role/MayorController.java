package com.galdalix.v1_21_1_mojmap.role;

import com.galdalix.v1_21_1_mojmap.Config;
import com.galdalix.v1_21_1_mojmap.GaldaLix;
import com.galdalix.v1_21_1_mojmap.build.SiteStore;
import com.galdalix.v1_21_1_mojmap.compat.Compat;
import com.galdalix.v1_21_1_mojmap.village.DayPhase;
import com.galdalix.v1_21_1_mojmap.village.Priority;
import com.galdalix.v1_21_1_mojmap.village.Village;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;

/**
 * The mayor is the village's coordinator, not a tradesman: he takes a census, sets the
 * village {@link Priority} from threats, repair jobs, night scouts and supply levels,
 * fills vacancies and commissions buildings. Only one mayor per village is active —
 * any other mayor gives up the profession.
 */
public final class MayorController {
    private MayorController() {}

    public static void tick(Villager villager, ServerLevel level, RoleState st, long now) {
        Config cfg = Config.get();
        Village v = RoleUtil.village(villager, level, st, now);
        if (v == null) return;

        // The one true mayor runs the village; duplicates resign quietly.
        st.isMayor = v.claimMayor(villager.getUUID(), now);
        if (!st.isMayor) {
            // A villager that loses the claim loses its whole profession, not just this role.
            resign(villager);
            return;
        }

        if (villager.isSleeping()) return;

        // Walking back starts, but the census below still runs this tick.
        if (villager.blockPosition().distSqr(v.center()) > 16.0 * 16.0) {
            RoleUtil.walkTo(villager, v.center(), 0.6F, 4);
        }

        if (now < st.nextCensusTick) return;
        st.nextCensusTick = now + cfg.mayorCensusInterval;

        // Census: count residents per profession (no pathfinding — pure data).
        List<Villager> residents = census(level, v, cfg);

        // Decide the village priority and announce any change.
        Priority priority = decide(level, v, cfg, now);
        // The comparison is against the old priority, so this must come before setPriority.
        if (priority != v.priority()) {
            announce(level, villager, priority);
        }
        v.setPriority(priority);

        // Try to fill a vacancy among the residents.
        VillageRole hired = Staffing.fillVacancy(level, v, cfg, residents);
        if (hired != null) {
            level.playSound(null, villager.blockPosition(), SoundEvents.VILLAGER_YES,
                SoundSource.NEUTRAL, 0.8F, 1.0F);
        }

        // Commission a building project, if one is due.
        String commissioned = Staffing.commissionBuilding(level, v, cfg, now);
        if (commissioned != null) {
            GaldaLix.LOGGER.info("[GaldaLix] mayor commissioned a {} near {}",
                commissioned, v.center().toShortString());
        }
    }

    /** Clears this villager's profession. */
    private static void resign(Villager villager) {
        Compat.clearProfession(villager);
    }

    /** Counts working-age residents per role and stores the census on the village. */
    private static List<Villager> census(ServerLevel level, Village v, Config cfg) {
        double r = cfg.villageRadius;
        // Horizontal reach is the village radius and vertical reach is capped at 24. For example,
        // radius 48 gives a 97 × 49 × 97 block box.
        AABB box = new AABB(v.center()).inflate(r, Math.min(r, 24.0), r);
        List<Villager> residents = level.getEntitiesOfClass(Villager.class, box,
            candidate -> candidate.isAlive() && !candidate.isBaby());
        Map<VillageRole, Integer> counts = new EnumMap<>(VillageRole.class);
        for (Villager candidate : residents) {
            VillageRole role = VillageRole.of(Compat.professionKey(candidate));
            // Villagers whose profession maps to no role are still returned as residents but are
            // not counted.
            if (role != null) counts.merge(role, 1, Integer::sum);
        }
        v.setCensus(counts);
        return residents;
    }

    /**
     * Priority ladder, most urgent first: threats, repairs, night lighting,
     * development, exploration.
     */
    private static Priority decide(ServerLevel level, Village v, Config cfg, long now) {
        // Under attack covers both hostiles seen now and a threat recently reported to the
        // village.
        boolean underAttack = !v.hostiles(level, now, cfg.villageRadius,
                cfg.villageThreatScanHeight, cfg.villageThreatScanInterval).isEmpty()
            || v.underThreat(now);
        if (underAttack) return Priority.UNDER_ATTACK;

        if (SiteStore.INSTANCE.repairJobsNear(level, v.center(), cfg.villageRadius) > 0) {
            return Priority.REPAIR;
        }
        DayPhase phase = DayPhase.of(level);
        // Light is chosen only at night and with at least one night scout.
        if (phase.isNightShift() && v.count(VillageRole.NIGHT_SCOUT) > 0) {
            return Priority.LIGHT;
        }
        // Stock below a quarter of the cap, e.g. under 25 of 100, favours development.
        if (v.stock() < cfg.villageStockCap / 4) {
            return Priority.DEVELOP;
        }
        return Priority.EXPLORE;
    }

    private static void announce(ServerLevel level, Villager mayor, Priority priority) {
        // Angry particles are used only for UNDER_ATTACK; any other new priority gets happy ones.
        SimpleParticleType particle = (priority == Priority.UNDER_ATTACK)
            ? ParticleTypes.ANGRY_VILLAGER : ParticleTypes.HAPPY_VILLAGER;
        level.sendParticles(particle,
            mayor.getX(), mayor.getY() + 1.4, mayor.getZ(), 5, 0.4, 0.3, 0.4, 0.0);
    }

}
