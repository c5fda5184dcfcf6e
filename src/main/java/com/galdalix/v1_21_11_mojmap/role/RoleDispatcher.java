package com.galdalix.v1_21_11_mojmap.role;

import com.galdalix.v1_21_11_mojmap.Config;
import com.galdalix.v1_21_11_mojmap.compat.Compat;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.villager.Villager;

/**
 * The single throttle point for every role behaviour.
 *
 * <p>It decides whether the current villager does any role work this tick. Two limits
 * apply:</p>
 * <ul>
 *   <li>Per villager, each role has its own think interval.</li>
 *   <li>Across all villagers, the {@code maxVillagerWorkPerTick} budget bounds the work per
 *       tick. It is reset by {@link #resetBudget()} and spent by one per thinking villager.</li>
 * </ul>
 */
public final class RoleDispatcher {

    /**
     * Shared by all levels. It stays 0, so nothing thinks, until resetBudget has run.
     */
    private static int budget;

    private RoleDispatcher() {
    }

    /** Refills the per-tick work budget. */
    public static void resetBudget() {
        budget = Config.get().maxVillagerWorkPerTick;
    }

    /** Runs the role behaviour of one villager, if it has a role and is due to think. */
    public static void tick(Villager villager) {
        VillageRole role = VillageRole.of(Compat.professionKey(villager));
        if (role == null) {
            return;
        }
        // Role work runs only on the server.
        if (!(villager.level() instanceof ServerLevel level)) {
            return;
        }
        // Babies take no roles.
        if (villager.isBaby()) {
            return;
        }
        // The role state lives on villagers that implement RoleHolder.
        if (!(villager instanceof RoleHolder holder)) {
            return;
        }
        RoleState state = holder.galdalix$state();
        long now = level.getGameTime();

        if (!state.initialised) {
            state.initialised = true;
            // Stagger the first think so villagers do not all start work on the same tick.
            int jitter = villager.getRandom().nextInt(40);
            state.nextScanTick = now + jitter;
            state.nextThinkTick = now + jitter;
            state.nextCensusTick = now + jitter;
        }

        // The builder's fast tick runs every tick, before the throttle.
        if (role == VillageRole.BUILDER) {
            // Runs even when the budget below is spent.
            BuilderController.fastTick(villager, level, state, now);
        }

        // Per-villager throttle.
        if (now < state.nextThinkTick) {
            return;
        }

        // Server-wide guard: if the budget this tick is spent, try again next tick.
        if (budget <= 0) {
            // Retries next tick without waiting for the role's interval.
            state.nextThinkTick = now + 1;
            return;
        }
        budget--;

        // Set before the controller runs, so a controller may replace it, as the police and night
        // scout do.
        state.nextThinkTick = now + role.thinkInterval(Config.get());

        // Re-apply the role's schedule on every think.
        RoleSchedules.apply(villager, role);

        switch (role) {
            case POLICE -> PoliceController.tick(villager, level, state, now);
            case BUILDER -> BuilderController.tick(villager, level, state, now);
            case NIGHT_SCOUT -> NightScoutController.tick(villager, level, state, now);
            case BREEDER -> BreederController.tick(villager, level, state, now);
            case EXPLORER -> ExplorerController.tick(villager, level, state, now);
            case MAYOR -> MayorController.tick(villager, level, state, now);
            case DOCTOR -> DoctorController.tick(villager, level, state, now);
            case SHOPKEEPER -> ShopkeeperController.tick(villager, level, state, now);
            default -> {
            }
        }
    }
}
