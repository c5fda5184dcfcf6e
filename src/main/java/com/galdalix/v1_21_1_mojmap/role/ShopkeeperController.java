package com.galdalix.v1_21_1_mojmap.role;

import com.galdalix.v1_21_1_mojmap.Config;
import com.galdalix.v1_21_1_mojmap.ModContent;
import com.galdalix.v1_21_1_mojmap.village.DayPhase;
import com.galdalix.v1_21_1_mojmap.village.Priority;
import com.galdalix.v1_21_1_mojmap.village.Village;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;

/**
 * The Shopkeeper stands at its counter and, once a day in the morning, adds a
 * day's stock to the village.
 */
public final class ShopkeeperController {
    private ShopkeeperController() {}

    /**
     * This is squared: within 5 blocks the shopkeeper stays put, since walking stops at ADJACENT
     * anyway.
     */
    private static final double AT_COUNTER_SQ = 25.0;

    public static void tick(Villager v, ServerLevel level, RoleState s, long now) {
        Config cfg = Config.get();
        if (v.isSleeping()) return; // day job

        Village village = RoleUtil.village(v, level, s, now);
        BlockPos stand = RoleUtil.jobSite(v, ModContent.SHOP_COUNTER);
        if (stand == null) return;

        // Under attack, hurry back to the counter.
        if (village != null && village.priority() == Priority.UNDER_ATTACK) {
            RoleUtil.walkToBlock(v, stand, 0.65f);
            return;
        }

        DayPhase phase = DayPhase.of(level);
        if (phase.isDark()) return;
        if (v.blockPosition().distSqr(stand) > AT_COUNTER_SQ) {
            RoleUtil.walkTo(v, stand, 0.5f, RoleUtil.ADJACENT);
            return;
        }
        RoleUtil.lookAt(v, stand);

        // Once per day, in the morning.
        if (phase == DayPhase.MORNING && village != null && now >= s.nextTradeTick) {
            // 24000 ticks is one day. The cooldown is set before the stock is added, and stock is
            // only added during MORNING.
            s.nextTradeTick = now + 24000L;
            village.addStock(cfg.shopkeeperStockPerDay);
        }
    }
}
