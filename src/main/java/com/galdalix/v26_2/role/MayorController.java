package com.galdalix.v26_2.role;

import com.galdalix.v26_2.Config;
import com.galdalix.v26_2.GaldaLix;
import com.galdalix.v26_2.build.SiteStore;
import com.galdalix.v26_2.compat.Compat;
import com.galdalix.v26_2.village.DayPhase;
import com.galdalix.v26_2.village.Priority;
import com.galdalix.v26_2.village.Village;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.phys.AABB;

/**
 * Mayor.
 *
 * <p>One mayor per village — {@link Village#claimMayor} decides who holds the office.
 *
 * <p>The mayor manages rather than produces: census, priority, hiring and building commissions, run
 * every {@code mayorCensusInterval} ticks. A priority change is announced with particles; a hire
 * with a villager sound.
 */
public final class MayorController {

    private MayorController() {}

    public static void tick(Villager villager, ServerLevel world, RoleState state, long time) {
        Config cfg = Config.get();
        Village village = RoleUtil.village(villager, world, state, time);
        if (village == null) {
            return;
        }

        // Claimed before the sleep check, so a villager that is not the mayor resigns even while
        // asleep.
        state.isMayor = village.claimMayor(villager.getUUID(), time);
        if (!state.isMayor) {
            // Another villager holds the office; drop the mayor profession.
            resign(villager);
            return;
        }
        if (villager.isSleeping()) {
            return;
        }
        // Stay near the village center.
        if (villager.blockPosition().distSqr(village.center()) > 256) {
            RoleUtil.walkTo(villager, village.center(), 0.6F, 4);
        }

        if (time < state.nextCensusTick) {
            return;
        }
        state.nextCensusTick = time + cfg.mayorCensusInterval;

        List<Villager> residents = census(world, village, cfg);
        Priority priority = decide(world, village, cfg, time);
        // Compared before setPriority; setting the priority first would hide every change.
        if (priority != village.priority()) {
            announce(world, villager, priority);
        }
        village.setPriority(priority);
        VillageRole hired = Staffing.fillVacancy(world, village, cfg, residents);
        if (hired != null) {
            world.playSound(null, villager.blockPosition(), SoundEvents.VILLAGER_YES, SoundSource.NEUTRAL, 0.8F, 1.0F);
        }
        String commissioned = Staffing.commissionBuilding(world, village, cfg, time);
        if (commissioned != null) {
            GaldaLix.LOGGER.info("[GaldaLix] mayor commissioned a {} near {}",
                    commissioned, village.center().toShortString());
        }
    }

    /**
     * This villager is not the mayor; clear its profession.
     */
    private static void resign(Villager villager) {
        Compat.clearProfession(villager);
    }

    /**
     * Count adult residents per role inside this village and refresh the ledger. A role nobody holds
     * is simply absent from the map.
     */
    private static List<Villager> census(ServerLevel world, Village village, Config cfg) {
        double r = cfg.villageRadius;
        // AABB of a BlockPos is a unit cube, so radius 48 gives a box 97 wide and, capped at 24,
        // 49 tall.
        AABB box = new AABB(village.center()).inflate(r, Math.min(r, 24.0), r);
        List<Villager> villagers = world.getEntitiesOfClass(Villager.class, box,
                v -> v.isAlive() && !v.isBaby());
        Map<VillageRole, Integer> counts = new EnumMap<>(VillageRole.class);
        for (Villager v : villagers) {
            // Villagers whose profession maps to no role are not counted, but they stay in the
            // returned residents list.
            VillageRole role = VillageRole.of(Compat.professionKey(v));
            if (role != null) {
                counts.merge(role, 1, Integer::sum);
            }
        }
        village.setCensus(counts);
        return villagers;
    }

    /**
     * Highest-urgency condition wins: a threat beats repairs, repairs beat lighting, lighting beats
     * development, and exploring is the fallback.
     */
    private static Priority decide(ServerLevel world, Village village, Config cfg, long time) {
        boolean threat = !village.hostiles(world, time, cfg.villageRadius, cfg.villageThreatScanHeight,
                cfg.villageThreatScanInterval).isEmpty() || village.underThreat(time);
        if (threat) {
            return Priority.UNDER_ATTACK;
        }
        if (SiteStore.INSTANCE.repairJobsNear(world, village.center(), cfg.villageRadius) > 0) {
            return Priority.REPAIR;
        }
        DayPhase phase = DayPhase.of(world);
        // Depends on the census having run just before, so the night scout count is current.
        if (phase.isNightShift() && village.count(VillageRole.NIGHT_SCOUT) > 0) {
            return Priority.LIGHT;
        }
        // Example: a stock cap of 400 means DEVELOP while stock is below 100.
        if (village.stock() < cfg.villageStockCap / 4) {
            return Priority.DEVELOP;
        }
        return Priority.EXPLORE;
    }

    private static void announce(ServerLevel world, Villager mayor, Priority priority) {
        // Only UNDER_ATTACK gets angry particles; every other change is announced with happy ones.
        SimpleParticleType particle = priority == Priority.UNDER_ATTACK
                ? ParticleTypes.ANGRY_VILLAGER
                : ParticleTypes.HAPPY_VILLAGER;
        world.sendParticles(particle, mayor.getX(), mayor.getY() + 1.4, mayor.getZ(), 5, 0.4, 0.3, 0.4, 0.0);
    }
}
