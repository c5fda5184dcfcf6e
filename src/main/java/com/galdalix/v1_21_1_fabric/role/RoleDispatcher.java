package com.galdalix.v1_21_1_fabric.role;

import com.galdalix.v1_21_1_fabric.Config;
import com.galdalix.v1_21_1_fabric.compat.Compat;

import net.minecraft.class_1646;
import net.minecraft.class_3218;

/**
 * Throttled role tick driver. Hands each villager to its
 * {@link VillageRole} controller — but only when its {@code nextThinkTick}
 * has elapsed and we're within the configured per-tick controller budget.
 */
public final class RoleDispatcher {

    private RoleDispatcher() {}

    /** Per-tick controller budget. Set at server-tick start. */
    private static int budget;

    /**
     * Call once per server tick before any dispatch. The budget is static, so all worlds share it.
     */
    public static void resetBudget() {
        budget = Config.get().maxVillagerWorkPerTick;
    }

    public static void tick(class_1646 villager) {
        VillageRole role = VillageRole.of(Compat.professionKey(villager));
        if (role == null) return;
        if (!(villager.method_37908() instanceof class_3218 world)) return;
        if (villager.method_6109()) return;
        if (!(villager instanceof RoleHolder holder)) return;

        RoleState state = holder.galdalix$state();
        long time = world.method_8510();

        if (!state.initialised) {
            state.initialised = true;
            // The random offset below 40 spreads first scans and thinks across ticks, so newly
            // loaded villagers don't all act at once.
            int jitter = villager.method_59922().method_43048(40);
            state.nextScanTick = time + jitter;
            state.nextThinkTick = time + jitter;
            state.nextCensusTick = time + jitter;
        }

        // Builders also get an unbudgeted tick every server tick.
        if (role == VillageRole.BUILDER) BuilderController.fastTick(villager, world, state, time);

        // The builder's fast tick above runs before this gate, so it ignores both throttling and
        // the budget.
        if (time < state.nextThinkTick) return;
        if (budget <= 0) {
            // Out of budget — try again next tick.
            state.nextThinkTick = time + 1L;
            return;
        }
        budget--;
        // Set before the controller runs, so controllers can override it, as with the night
        // scout's 400-tick pause or the police's 4-tick combat pace.
        state.nextThinkTick = time + role.thinkInterval(Config.get());

        // Schedules are applied only on budgeted thinks.
        RoleSchedules.apply(villager, role);

        switch (role) {
            case POLICE -> PoliceController.tick(villager, world, state, time);
            case BUILDER -> BuilderController.tick(villager, world, state, time);
            case NIGHT_SCOUT -> NightScoutController.tick(villager, world, state, time);
            case BREEDER -> BreederController.tick(villager, world, state, time);
            case EXPLORER -> ExplorerController.tick(villager, world, state, time);
            case MAYOR -> MayorController.tick(villager, world, state, time);
            case DOCTOR -> DoctorController.tick(villager, world, state, time);
            case SHOPKEEPER -> ShopkeeperController.tick(villager, world, state, time);
            default -> {
            }
        }
    }
}
