package com.galdalix.v1_21_8_fabric.role;

import com.galdalix.v1_21_8_fabric.Config;
import com.galdalix.v1_21_8_fabric.compat.Compat;

import net.minecraft.class_1646;
import net.minecraft.class_3218;

/**
 * Server-tick driver for villager roles: runs each adult role villager's controller on
 * the server, limited to a fixed budget of think passes per server tick. Villagers over
 * the budget retry on the next tick.
 */
public final class RoleDispatcher {
    private RoleDispatcher() {}

    /**
     * Shared by every villager; only resetBudget refills it.
     */
    private static int budget;

    public static void resetBudget() {
        budget = Config.get().maxVillagerWorkPerTick;
    }

    public static void tick(class_1646 villager) {
        VillageRole role = VillageRole.of(Compat.professionKey(villager));
        if (role == null) return;
        class_3218 world;
        // Only server worlds are handled; villagers for which method_6109 is true are skipped.
        if (villager.method_37908() instanceof class_3218 w && !villager.method_6109()) {
            world = w;
        } else {
            return;
        }

        if (!(villager instanceof RoleHolder holder)) return;
        RoleState state = holder.galdalix$state();
        long time = world.method_8510();

        // Lazy init, staggered so villagers do not all think on the same tick.
        if (!state.initialised) {
            state.initialised = true;
            // A jitter of 0 to 39 ticks, applied alike to the scan, think and census timers.
            int jitter = villager.method_59922().method_43048(40);
            state.nextScanTick = time + jitter;
            state.nextThinkTick = time + jitter;
            state.nextCensusTick = time + jitter;
        }

        // The builder also gets a fast tick, outside the think interval and the work budget.
        if (role == VillageRole.BUILDER) BuilderController.fastTick(villager, world, state, time);

        if (time < state.nextThinkTick) return;
        // An over-budget villager uses none of the budget and tries again on the next tick.
        if (budget <= 0) { state.nextThinkTick = time + 1; return; } // over budget: next tick
        budget--;
        // Set before the controller runs, so a controller can overwrite it (police set 4 ticks,
        // the scout 400).
        state.nextThinkTick = time + role.thinkInterval(Config.get());

        // Put the villager on its role's schedule.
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
            default -> { }
        }
    }
}
