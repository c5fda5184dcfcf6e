package com.galdalix.v26_2.role;

import com.galdalix.v26_2.Config;
import com.galdalix.v26_2.compat.Compat;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.villager.Villager;

/** Ticks role controllers under a per-tick work budget so large villages spread their load. */
public final class RoleDispatcher {

    private RoleDispatcher() {}

    /**
     * One shared count for all villagers in all levels. It is refilled by resetBudget each server
     * tick.
     */
    private static int budget;

    /** Called once per server tick to refresh the work budget. */
    public static void resetBudget() {
        budget = Config.get().maxVillagerWorkPerTick;
    }

    public static void tick(Villager villager) {
        VillageRole role = VillageRole.of(Compat.professionKey(villager));
        if (role == null) {
            return;
        }
        if (!(villager.level() instanceof ServerLevel world)) {
            return;
        }
        // Baby villagers don't do jobs.
        if (villager.isBaby()) {
            return;
        }
        if (!(villager instanceof RoleHolder holder)) {
            return;
        }
        RoleState state = holder.galdalix$state();
        long now = world.getGameTime();
        // First tick only. A jitter of 0 to 39 ticks staggers scans, thinking and census.
        if (!state.initialised) {
            state.initialised = true;
            // Randomize the first wake-up so villagers don't all wake on the same tick.
            int jitter = villager.getRandom().nextInt(40);
            state.nextScanTick = now + jitter;
            state.nextThinkTick = now + jitter;
            state.nextCensusTick = now + jitter;
        }

        if (role == VillageRole.BUILDER) {
            // The builder's fast tick runs every tick, before the think gate and the budget.
            BuilderController.fastTick(villager, world, state, now);
        }

        if (now < state.nextThinkTick) {
            return;
        }
        if (budget <= 0) {
            // Over budget: defer a tick to spread load out.
            state.nextThinkTick = now + 1;
            // Retries next tick without spending budget, so budget never goes below 0.
            return;
        }
        budget--;
        // Set before the controller runs, so a controller can override it (police while fighting,
        // scout backoff).
        state.nextThinkTick = now + role.thinkInterval(Config.get());

        // Apply the role's day or night schedule.
        RoleSchedules.apply(villager, role);

        switch (role) {
            case POLICE -> PoliceController.tick(villager, world, state, now);
            case BREEDER -> BreederController.tick(villager, world, state, now);
            case EXPLORER -> ExplorerController.tick(villager, world, state, now);
            case NIGHT_SCOUT -> NightScoutController.tick(villager, world, state, now);
            case MAYOR -> MayorController.tick(villager, world, state, now);
            case BUILDER -> BuilderController.tick(villager, world, state, now);
            case DOCTOR -> DoctorController.tick(villager, world, state, now);
            case SHOPKEEPER -> ShopkeeperController.tick(villager, world, state, now);
            default -> {
            }
        }
    }
}
