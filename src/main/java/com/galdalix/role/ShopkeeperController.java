package com.galdalix.role;

import com.galdalix.Config;
import com.galdalix.ModContent;
import com.galdalix.village.DayPhase;
import com.galdalix.village.Priority;
import com.galdalix.village.Village;

import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_3218;

/** Behind the shop counter by day, a small daily stock trickle while the shop is open. */
public final class ShopkeeperController {

    private ShopkeeperController() {}

    /** Stand distance from the counter (5 blocks). */
    private static final double AT_COUNTER_SQ = 25.0;

    public static void tick(final class_1646 villager, final class_3218 world,
            final RoleState state, final long time) {
        final Config cfg = Config.get();
        if (villager.method_6113()) return;
        final Village village = RoleUtil.village(villager, world, state, time);
        final class_2338 counter = RoleUtil.jobSite(villager, ModContent.SHOP_COUNTER);
        // Without a claimed shop counter, nothing happens, even during an attack.
        if (counter == null) return;

        // An attack overrides the day check, so the shopkeeper returns to the counter at any hour.
        if (village != null && village.priority() == Priority.UNDER_ATTACK) {
            RoleUtil.walkToBlock(villager, counter, 0.65f);
            return;
        }

        final DayPhase phase = DayPhase.of(world);
        if (phase.isDark()) return; // off duty after dark
        // During the day the shopkeeper stays at the counter: walk back if drawn off, otherwise face it.
        if (villager.method_24515().method_10262(counter) > AT_COUNTER_SQ) {
            // Triggered beyond 5 blocks (25 squared), walking until within 2.
            RoleUtil.walkTo(villager, counter, 0.5f, 2);
            return;
        }
        RoleUtil.lookAt(villager, counter);
        if (phase == DayPhase.MORNING && village != null && time >= state.nextTradeTick) {
            // Stock is added at most once per 24,000 ticks, and only in the morning. Because
            // nextTradeTick starts at 0, the first morning qualifies.
            state.nextTradeTick = time + 24_000L;
            village.addStock(cfg.shopkeeperStockPerDay);
        }
    }
}
