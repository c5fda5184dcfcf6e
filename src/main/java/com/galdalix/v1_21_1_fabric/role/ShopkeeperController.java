package com.galdalix.v1_21_1_fabric.role;

import com.galdalix.v1_21_1_fabric.Config;
import com.galdalix.v1_21_1_fabric.ModContent;
import com.galdalix.v1_21_1_fabric.village.DayPhase;
import com.galdalix.v1_21_1_fabric.village.Priority;
import com.galdalix.v1_21_1_fabric.village.Village;

import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_3218;

/**
 * Shopkeeper: stays at the shop counter through the day and adds to the
 * village stock once each morning. Retreats to the counter while the
 * village is under attack.
 */
public final class ShopkeeperController {

    /**
     * Compared against squared distance, so 25 means within 5 blocks.
     */
    private static final double AT_COUNTER_SQ = 25.0; // 5 blocks

    private ShopkeeperController() {}

    public static void tick(class_1646 villager, class_3218 world, RoleState s, long now) {
        Config cfg = Config.get();
        if (villager.method_6113()) return;
        Village village = RoleUtil.village(villager, world, s, now);

        // Under attack: retreat to the counter. Checked before the darkness
        // check, so it applies at any time of day.
        class_2338 counter0 = RoleUtil.jobSite(villager, ModContent.SHOP_COUNTER);
        // Without a counter the shopkeeper does nothing at all, even under attack.
        if (counter0 == null) {
            return;
        }
        // This runs before the darkness check, so the retreat also happens at night.
        if (village != null && village.priority() == Priority.UNDER_ATTACK) {
            RoleUtil.walkToBlock(villager, counter0, 0.65f);
            return;
        }

        DayPhase phase = DayPhase.of(world);
        if (phase.isDark()) return;

        class_2338 counter = counter0;
        // Past 5 blocks it walks back. Closer than that it stays put and faces the counter.
        if (villager.method_24515().method_10262(counter) > AT_COUNTER_SQ) {
            RoleUtil.walkTo(villager, counter, 0.5f, RoleUtil.ADJACENT);
            return;
        }
        RoleUtil.lookAt(villager, counter);

        // At most one stock addition per day, in the morning.
        if (phase == DayPhase.MORNING && village != null && now >= s.nextTradeTick) {
            // The cooldown is set before stock is added. One full day (24000 ticks) from the tick
            // it fired: firing at tick 1000 allows the next addition at 25000 or later.
            s.nextTradeTick = now + 24000L;
            village.addStock(cfg.shopkeeperStockPerDay);
        }
    }
}
