package com.galdalix.v1_21_8_mojmap.role;

import com.galdalix.v1_21_8_mojmap.Config;
import com.galdalix.v1_21_8_mojmap.compat.Compat;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;

public final class RoleDispatcher {
    /**
     * Shared by every villager in every level until resetBudget runs again.
     */
    private static int budget;

    private RoleDispatcher() {}

    public static void resetBudget() {
        budget = Config.get().maxVillagerWorkPerTick;
    }

    /** Mixin entry point: may be called for every villager every tick. */
    public static void tick(Villager self) {
        VillageRole role = VillageRole.of(Compat.professionKey(self));
        if (role == null) return;                       // no role: vanilla behaviour
        if (!(self.level() instanceof ServerLevel level)) return;
        if (self.isBaby()) return;                      // a child has no job to be had

        // No RoleHolder means no state to work with, so the villager keeps vanilla behaviour.
        if (!(self instanceof RoleHolder holder)) return; // our mixin didn't apply: fail to no-op
        RoleState st = holder.galdalix$state();
        long now = level.getGameTime();

        if (!st.initialised) {                          // one-shot init + de-phase
            st.initialised = true;
            // A random 0 to 39 tick offset, so villagers loaded together do not all scan on the
            // same tick.
            int jitter = self.getRandom().nextInt(40);
            st.nextScanTick = now + jitter;
            st.nextThinkTick = now + jitter;
            st.nextCensusTick = now + jitter;
        }

        // The builder's fast tick runs every tick, even when the thinker is budget-throttled or
        // backed off.
        if (role == VillageRole.BUILDER) BuilderController.fastTick(self, level, st, now);

        if (now < st.nextThinkTick) return;
        if (budget <= 0) {                              // over budget: ask again next tick
            // Retry on the very next tick rather than waiting a full think interval.
            st.nextThinkTick = now + 1;
            return;
        }
        // Only villagers that actually think spend the budget.
        budget--;
        st.nextThinkTick = now + role.thinkInterval(Config.get());

        RoleSchedules.apply(self, role);                // nocturnal roles rest by day

        switch (role) {
            case POLICE -> PoliceController.tick(self, level, st, now);
            case BUILDER -> BuilderController.tick(self, level, st, now);
            case NIGHT_SCOUT -> NightScoutController.tick(self, level, st, now);
            case BREEDER -> BreederController.tick(self, level, st, now);
            case EXPLORER -> ExplorerController.tick(self, level, st, now);
            case MAYOR -> MayorController.tick(self, level, st, now);
            case DOCTOR -> DoctorController.tick(self, level, st, now);
            case SHOPKEEPER -> ShopkeeperController.tick(self, level, st, now);
            default -> { }
        }
    }
}
