package com.galdalix.v26_2.role;

import com.galdalix.v26_2.Config;
import com.galdalix.v26_2.ModContent;
import com.galdalix.v26_2.village.DayPhase;
import com.galdalix.v26_2.village.Priority;
import com.galdalix.v26_2.village.Village;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.villager.Villager;

/**
 * Shopkeeper: minds the shop counter by day and, once each morning, adds the
 * configured stock to the village.
 */
public final class ShopkeeperController {
    /**
     * 25 is 5 blocks squared.
     */
    private static final double AT_COUNTER_SQ = 25.0;

    private ShopkeeperController() {}

    public static void tick(Villager villager, ServerLevel world, RoleState state, long time) {
        Config cfg = Config.get();
        if (villager.isSleeping()) return;

        Village village = RoleUtil.village(villager, world, state, time);
        BlockPos counter = RoleUtil.jobSite(villager, ModContent.SHOP_COUNTER);
        // Without its counter the keeper does nothing, not even the retreat below.
        if (counter == null) return; // no shop counter on the claimed job site

        // Under attack the keeper retreats to the counter.
        if (village != null && village.priority() == Priority.UNDER_ATTACK) {
            RoleUtil.walkToBlock(villager, counter, 0.65f);
            return;
        }
        // Nothing to do after dark.
        DayPhase phase = DayPhase.of(world);
        if (phase.isDark()) {
            return;
        }

        // At the counter, facing it.
        if (villager.blockPosition().distSqr(counter) > AT_COUNTER_SQ) {
            RoleUtil.walkTo(villager, counter, 0.5f, 2);
            return;
        }
        RoleUtil.lookAt(villager, counter);

        // Once a day, in the morning, add the day's stock to the village.
        if (phase == DayPhase.MORNING && village != null && time >= state.nextTradeTick) {
            // 24000 ticks is one game day, so stock is added at most once per day. The timer is
            // set before adding.
            state.nextTradeTick = time + 24000L;
            village.addStock(cfg.shopkeeperStockPerDay);
        }
    }
}
