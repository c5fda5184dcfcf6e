package com.galdalix.v1_21_8_mojmap.role;

import com.galdalix.v1_21_8_mojmap.Config;
import com.galdalix.v1_21_8_mojmap.GaldaLix;
import com.galdalix.v1_21_8_mojmap.build.SiteStore;
import com.galdalix.v1_21_8_mojmap.compat.Compat;
import com.galdalix.v1_21_8_mojmap.village.DayPhase;
import com.galdalix.v1_21_8_mojmap.village.Priority;
import com.galdalix.v1_21_8_mojmap.village.Village;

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
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;

/**
 * The Mayor — makes the village decide.
 *
 * <p>Priority order is what the village does next:
 * {@code UNDER_ATTACK > REPAIR > LIGHT > DEVELOP > EXPLORE}. Decisions are taken from a census
 * of the villagers and the world, re-taken periodically, and a change is shown through
 * particles around the mayor.
 *
 * <p>Each census the mayor also tries to fill a vacant role and to commission a building.
 */
public final class MayorController {

    private MayorController() {
    }

    /**
     * The mayor claim is renewed before the sleep check, so a sleeping mayor keeps its office.
     */
    public static void tick(Villager villager, ServerLevel world, RoleState state, long now) {
        Config cfg = Config.get();
        Village village = RoleUtil.village(villager, world, state, now);
        if (village == null) {
            return; // a mayor with no village simply makes no decisions
        }
        // Only the villager whose claim succeeds acts. Any other claimant gives up its profession
        // on every tick.
        state.isMayor = village.claimMayor(villager.getUUID(), now);
        if (!state.isMayor) {
            resign(villager);
            return;
        }
        if (villager.isSleeping()) {
            return;
        }
        // Beyond 16 blocks (256 squared) the mayor walks back, but the census still runs on the
        // same tick.
        if (villager.blockPosition().distSqr(village.center()) > 256.0D) {
            RoleUtil.walkTo(villager, village.center(), 0.6f, 4);
        }
        if (now < state.nextCensusTick) {
            return;
        }
        state.nextCensusTick = now + cfg.mayorCensusInterval;

        // The census must run before decide, because LIGHT reads the role counts it sets.
        List<Villager> residents = census(world, village, cfg);
        Priority decided = decide(world, village, cfg, now);
        // The change check runs before setPriority so the comparison still sees the old priority.
        if (decided != village.priority()) {
            announce(world, villager, decided);
        }
        village.setPriority(decided);

        VillageRole hired = Staffing.fillVacancy(world, village, cfg, residents);
        if (hired != null) {
            world.playSound((Entity) null, villager.blockPosition(), SoundEvents.VILLAGER_YES,
                    SoundSource.NEUTRAL, 0.8f, 1.0f);
        }
        String commissioned = Staffing.commissionBuilding(world, village, cfg, now);
        if (commissioned != null) {
            GaldaLix.LOGGER.info("[GaldaLix] mayor commissioned a {} near {}",
                    commissioned, village.center().toShortString());
        }
    }

    /** A villager that lost the mayor claim gives up its profession. */
    private static void resign(Villager villager) {
        Compat.clearProfession(villager);
    }

    // --- census & policy -----------------------------------------------

    private static List<Villager> census(ServerLevel world, Village village, Config cfg) {
        double r = cfg.villageRadius;
        // The vertical extent is capped at 24 blocks, while the horizontal extent is the full
        // village radius.
        AABB box = new AABB(village.center()).inflate(r, Math.min(r, 24.0D), r);
        List<Villager> villagers =
                world.getEntitiesOfClass(Villager.class, box, v -> v.isAlive() && !v.isBaby());
        Map<VillageRole, Integer> counts = new EnumMap<>(VillageRole.class);
        for (Villager v : villagers) {
            // Villagers with no matching role are returned as residents but are left out of the
            // counts.
            VillageRole role = VillageRole.of(Compat.professionKey(v));
            if (role != null) {
                counts.merge(role, 1, Integer::sum);
            }
        }
        village.setCensus(counts);
        return villagers;
    }

    /**
     * The first matching rule wins, so the order of the checks sets the precedence.
     */
    private static Priority decide(ServerLevel world, Village village, Config cfg, long now) {
        // 1. UNDER_ATTACK — anything hostile inside the bounds, or a threat separately registered.
        boolean hostileInside = !village.hostiles(world, now, cfg.villageRadius,
                cfg.villageThreatScanHeight, cfg.villageThreatScanInterval).isEmpty();
        if (hostileInside || village.underThreat(now)) {
            return Priority.UNDER_ATTACK;
        }
        // 2. REPAIR — broken buildings waiting for a builder.
        if (SiteStore.INSTANCE.repairJobsNear(world, village.center(), cfg.villageRadius) > 0) {
            return Priority.REPAIR;
        }
        // 3. LIGHT — night shift with at least one night scout in the village.
        DayPhase phase = DayPhase.of(world);
        if (phase.isNightShift() && village.count(VillageRole.NIGHT_SCOUT) > 0) {
            return Priority.LIGHT;
        }
        // 4. DEVELOP — stock below a quarter of the cap.
        if (village.stock() < cfg.villageStockCap / 4) {
            return Priority.DEVELOP;
        }
        // 5. Otherwise the village spends its surplus walking outward.
        return Priority.EXPLORE;
    }

    private static void announce(ServerLevel world, Villager mayor, Priority priority) {
        // Angry particles mark only UNDER_ATTACK; every other change shows happy ones.
        SimpleParticleType particle = priority == Priority.UNDER_ATTACK
                ? ParticleTypes.ANGRY_VILLAGER
                : ParticleTypes.HAPPY_VILLAGER;
        world.sendParticles(particle, mayor.getX(), mayor.getY() + 1.4D, mayor.getZ(), 5,
                0.4D, 0.3D, 0.4D, 0.0D);
    }
}
