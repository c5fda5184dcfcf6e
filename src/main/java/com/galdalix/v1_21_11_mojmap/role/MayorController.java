/*
 * Runs the mayor role for one villager each tick. Every tick the villager bids for the post
 * through village.claimMayor, and a loser has its profession cleared. The winner keeps near the
 * centre and, once per census interval, runs census, decide, the announcement, setPriority and
 * then Staffing. census stores role counts with setCensus before decide reads village.count, so
 * the light check sees this census's numbers. The priority set here is what ExplorerController
 * checks before sending explorers out.
 */
package com.galdalix.v1_21_11_mojmap.role;

import com.galdalix.v1_21_11_mojmap.Config;
import com.galdalix.v1_21_11_mojmap.GaldaLix;
import com.galdalix.v1_21_11_mojmap.build.SiteStore;
import com.galdalix.v1_21_11_mojmap.compat.Compat;
import com.galdalix.v1_21_11_mojmap.village.DayPhase;
import com.galdalix.v1_21_11_mojmap.village.Priority;
import com.galdalix.v1_21_11_mojmap.village.Village;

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
 * Mayor behaviour. The mayor claims the village post, stays near the village centre, and on each
 * census counts the residents by role, sets the priority the rest of the village follows, fills
 * vacant roles and commissions buildings.
 */
public final class MayorController {

    private MayorController() {}

    public static void tick(final Villager villager, final ServerLevel world, final RoleState state, final long time) {
        final Config cfg = Config.get();
        final Village village = RoleUtil.village(villager, world, state, time);
        if (village == null) return;

        // The claim is renewed before the sleep check, so a sleeping mayor keeps the post.
        state.isMayor = village.claimMayor(villager.getUUID(), time);
        if (!state.isMayor) {
            resign(villager);
            return;
        }
        if (villager.isSleeping()) return;

        // Keep a visible presence in the square rather than wandering into the wilderness.
        if (villager.blockPosition().distSqr(village.center()) > 256.0) {
            RoleUtil.walkTo(villager, village.center(), 0.6f, 4);
        }

        if (time < state.nextCensusTick) return;
        state.nextCensusTick = time + cfg.mayorCensusInterval;

        final List<Villager> residents = census(world, village, cfg);
        final Priority priority = decide(world, village, cfg, time);
        // The new priority is compared before setPriority stores it, so the particles appear only
        // when the priority changes.
        if (priority != village.priority()) announce(world, villager, priority);
        village.setPriority(priority);

        // Fill a vacant role and commission a building where needed.
        final VillageRole hired = Staffing.fillVacancy(world, village, cfg, residents);
        if (hired != null) {
            world.playSound((Entity) null, villager.blockPosition(), SoundEvents.VILLAGER_YES, SoundSource.NEUTRAL, 0.8f, 1.0f);
        }
        final String commissioned = Staffing.commissionBuilding(world, village, cfg, time);
        if (commissioned != null) {
            GaldaLix.LOGGER.info(
                    "[GaldaLix] mayor commissioned a {} near {}", commissioned, village.center().toShortString());
        }
    }

    /** Clears the profession of a villager that lost the mayor claim. */
    private static void resign(final Villager villager) {
        Compat.clearProfession(villager);
    }

    private static List<Villager> census(final ServerLevel world, final Village village, final Config cfg) {
        final double r = cfg.villageRadius;
        // The vertical half-extent is capped at 24. A village radius of 48 gives a box of 96 × 48
        // × 96 blocks.
        final AABB box = new AABB(village.center()).inflate(r, Math.min(r, 24), r);
        final List<Villager> villagers = world.getEntitiesOfClass(Villager.class, box, v -> v.isAlive() && !v.isBaby());
        final Map<VillageRole, Integer> counts = new EnumMap<>(VillageRole.class);
        for (final Villager v : villagers) {
            final VillageRole role = VillageRole.of(Compat.professionKey(v));
            // Villagers whose profession maps to no role are left out of the counts but still
            // returned as residents for Staffing.
            if (role != null) counts.merge(role, 1, Integer::sum);
        }
        village.setCensus(counts);
        return villagers;
    }

    private static Priority decide(final ServerLevel world, final Village village, final Config cfg, final long time) {
        // The village counts as under attack if the hostile scan finds any hostile or the village
        // reports a recent threat, such as one reported by GolemController.
        final boolean underAttack = !village.hostiles(world, time, cfg.villageRadius,
                cfg.villageThreatScanHeight, cfg.villageThreatScanInterval).isEmpty()
                || village.underThreat(time);
        // The checks run in a fixed order, so attack outranks repair, repair outranks light, light
        // outranks develop, and EXPLORE is the fallback.
        if (underAttack) return Priority.UNDER_ATTACK;
        final int damagedSites = SiteStore.INSTANCE.repairJobsNear(world, village.center(), cfg.villageRadius);
        if (damagedSites > 0) return Priority.REPAIR;
        final DayPhase phase = DayPhase.of(world);
        if (phase.isNightShift() && village.count(VillageRole.NIGHT_SCOUT) > 0) return Priority.LIGHT;
        // With a stock cap of 400, the village develops while its stock is below 100.
        if (village.stock() < cfg.villageStockCap / 4) return Priority.DEVELOP;
        return Priority.EXPLORE;
    }

    private static void announce(final ServerLevel world, final Villager mayor, final Priority priority) {
        final SimpleParticleType particle = priority == Priority.UNDER_ATTACK
                ? ParticleTypes.ANGRY_VILLAGER
                : ParticleTypes.HAPPY_VILLAGER;
        world.sendParticles(particle, mayor.getX(), mayor.getY() + 1.4, mayor.getZ(), 5, 0.4, 0.3, 0.4, 0.0);
    }
}
