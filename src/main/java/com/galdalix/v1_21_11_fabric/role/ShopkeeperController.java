package com.galdalix.v1_21_11_fabric.role;

import com.galdalix.v1_21_11_fabric.Config;
import com.galdalix.v1_21_11_fabric.ModContent;
import com.galdalix.v1_21_11_fabric.village.DayPhase;
import com.galdalix.v1_21_11_fabric.village.Priority;
import com.galdalix.v1_21_11_fabric.village.Village;

import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_3218;

/**
 * A shopkeeper holds the counter during the day. In peacetime the village
 * gains trade stock each day (sized by the config). Under attack the keeper
 * hurries back to the counter.
 */
public final class ShopkeeperController {
    private static final double AT_COUNTER_SQ = 5 * 5.0;

    private ShopkeeperController() {}

    public static void tick(class_1646 v, class_3218 world, RoleState s, long time) {
        Config cfg = Config.get();
        if (v.method_6113()) return;
        Village village = RoleUtil.village(v, world, s, time);
        class_2338 counter = RoleUtil.jobSite(v, ModContent.SHOP_COUNTER);
        // Without a shop counter the keeper does nothing at all, even when the village is under
        // attack.
        if (counter == null) return;

        // The attack check comes before the darkness check, so the keeper runs to the counter at
        // night too.
        if (village != null && village.priority() == Priority.UNDER_ATTACK) {
            RoleUtil.walkToBlock(v, counter, 0.65f);
            return;
        }
        DayPhase phase = DayPhase.of(world);
        if (phase.isDark()) return; // the shop is shuttered after dusk

        // The squared limit of 25 means "within 5 blocks". The walk stops 2 blocks short, which
        // lands inside that limit.
        if (v.method_24515().method_10262(counter) > AT_COUNTER_SQ) {
            RoleUtil.walkTo(v, counter, 0.5f, 2);
            return;
        }
        RoleUtil.lookAt(v, counter);
        // Restock in the morning, at most once an in-game day.
        if (phase == DayPhase.MORNING && village != null && time >= s.nextTradeTick) {
            // 24000 ticks is one in-game day, so stock is added at most once per day even though
            // the whole morning passes this check.
            s.nextTradeTick = time + 24000L;
            village.addStock(cfg.shopkeeperStockPerDay);
        }
    }
}
