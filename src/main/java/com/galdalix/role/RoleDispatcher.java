package com.galdalix.role;

import com.galdalix.Config;

import net.minecraft.class_1646;
import net.minecraft.class_3218;

/**
 * Per-tick entry point for a villager's role.
 *
 * Cost discipline:
 *  - cheap gating first, the think interval is checked before anything heavier;
 *  - at most {@code maxVillagerWorkPerTick} heavy controller runs per tick —
 *    the rest reschedule 1 tick later (staggers the population).
 */
public final class RoleDispatcher {
    /**
     * This field is shared by every villager. It only refills when resetBudget is called, once at
     * the start of each tick.
     */
    private static int budget;

    private RoleDispatcher() {}

    /** Resets the number of controller runs allowed this tick. */
    public static void resetBudget() {
        budget = Config.get().maxVillagerWorkPerTick;
    }

    public static void tick(class_1646 villager) {
        // Only villagers whose profession maps to a role take part.
        VillageRole role = VillageRole.of(villager.method_7231().comp_3521());
        if (role == null) return;
        if (!(villager.method_73183() instanceof class_3218 world)) return;
        if (villager.method_6109()) return; // babies don't police or build
        // Villagers without a RoleHolder have no state and are skipped.
        if (!(villager instanceof RoleHolder holder)) return;
        RoleState state = holder.galdalix$state();
        long now = world.method_75260();

        if (!state.initialised) {
            state.initialised = true;
            // First think is spread over up to 40 ticks so villagers loaded
            // together don't all think on the same tick.
            int jitter = villager.method_59922().method_43048(40);
            // The jitter is 0 to 39 ticks. The think, scan and census deadlines share it.
            state.nextScanTick = now + jitter;
            state.nextThinkTick = now + jitter;
            state.nextCensusTick = now + jitter;
        }
        // Builders get a cheap update every tick, before the think gate.
        if (role == VillageRole.BUILDER) BuilderController.fastTick(villager, world, state, now);
        // fastTick has already run for builders, even on runs that are over budget or between
        // thinks.
        if (now < state.nextThinkTick) return;
        if (budget <= 0) {
            // This does not spend the budget; the villager tries again next tick.
            state.nextThinkTick = now + 1; // over budget this tick: stagger one tick
            return;
        }
        budget--;
        // This is set before the controller runs, so a controller can push it further out.
        state.nextThinkTick = now + role.thinkInterval(Config.get());

        // Apply the role's schedule before the controller runs.
        RoleSchedules.apply(villager, role);

        switch (role) {
            case POLICE -> PoliceController.tick(villager, world, state, now);
            case BUILDER -> BuilderController.tick(villager, world, state, now);
            case NIGHT_SCOUT -> NightScoutController.tick(villager, world, state, now);
            case BREEDER -> BreederController.tick(villager, world, state, now);
            case EXPLORER -> ExplorerController.tick(villager, world, state, now);
            case MAYOR -> MayorController.tick(villager, world, state, now);
            case DOCTOR -> DoctorController.tick(villager, world, state, now);
            case SHOPKEEPER -> ShopkeeperController.tick(villager, world, state, now);
            default -> {
            }
        }
    }
}
