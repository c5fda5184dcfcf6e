package com.galdalix.v1_21_1_mojmap.role;

import com.galdalix.v1_21_1_mojmap.Config;
import com.galdalix.v1_21_1_mojmap.compat.Compat;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;

/** The single tick entry point for every villager with a role. */
public final class RoleDispatcher {
    private RoleDispatcher() {}

    // Remaining villager think slots for this tick
    private static int budget;

    public static void resetBudget() {
        budget = Config.get().maxVillagerWorkPerTick;
    }

    public static void tick(Villager villager) {
        VillageRole role = VillageRole.of(Compat.professionKey(villager));
        if (role == null) {
            return; // no role for this profession
        }
        if (!(villager.level() instanceof ServerLevel world) || villager.isBaby()) {
            return;
        }
        if (!(villager instanceof RoleHolder holder)) {
            return; // no role state attached: do nothing
        }
        RoleState state = holder.galdalix$state();
        long time = world.getGameTime();
        if (!state.initialised) { // spread first scans over up to 40 ticks
            state.initialised = true;
            // Offsets from 0 to 39 keep newly loaded villagers from all scanning on the same tick.
            int jitter = villager.getRandom().nextInt(40);
            state.nextScanTick = time + jitter;
            state.nextThinkTick = time + jitter;
            state.nextCensusTick = time + jitter;
        }

        // builders also get a fast tick every tick
        if (role == VillageRole.BUILDER) {
            // The fast tick runs before the think timer and the budget, so neither limits it.
            BuilderController.fastTick(villager, world, state, time);
        }

        if (time < state.nextThinkTick) {
            return; // not time to think yet
        }
        if (budget <= 0) {
            // A villager turned away by the budget retries next tick without using a slot.
            state.nextThinkTick = time + 1; // at the per tick ceiling
            return;
        }
        budget--;
        // This is set before the controller runs, so controllers can override it, for example the
        // night scout's 400-tick pause or police combat.
        state.nextThinkTick = time + role.thinkInterval(Config.get());

        // keep the brain's schedule in line with the role
        RoleSchedules.apply(villager, role);

        switch (role) {
            case POLICE -> PoliceController.tick(villager, world, state, time);
            case BUILDER -> BuilderController.tick(villager, world, state, time);
            case NIGHT_SCOUT -> NightScoutController.tick(villager, world, state, time);
            case BREEDER -> BreederController.tick(villager, world, state, time);
            // The remaining custom roles
            case EXPLORER -> ExplorerController.tick(villager, world, state, time);
            case MAYOR -> MayorController.tick(villager, world, state, time);
            case DOCTOR -> DoctorController.tick(villager, world, state, time);
            case SHOPKEEPER -> ShopkeeperController.tick(villager, world, state, time);
            default -> {
            }
        }
    }
}
