package com.galdalix.v1_21_11_mojmap.role;

import com.galdalix.v1_21_11_mojmap.Config;
import com.galdalix.v1_21_11_mojmap.ModContent;
import com.galdalix.v1_21_11_mojmap.village.DayPhase;
import com.galdalix.v1_21_11_mojmap.village.Priority;
import com.galdalix.v1_21_11_mojmap.village.Village;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.villager.Villager;

/**
 * Shopkeeper: stays at the counter by day and adds to the village stock once each morning.
 */
public final class ShopkeeperController {

    private static final double AT_COUNTER_SQ = 25.0; // within 5 blocks of the counter

    private ShopkeeperController() {}

    public static void tick(Villager villager, ServerLevel world, RoleState state, long time) {
        Config cfg = Config.get();
        if (villager.isSleeping()) return;
        // The village is resolved before the counter check, so the cache stays current even
        // without a counter.
        Village village = RoleUtil.village(villager, world, state, time);

        BlockPos counter = RoleUtil.jobSite(villager, ModContent.SHOP_COUNTER);
        if (counter == null) return;

        // under attack: hurry back to the counter
        if (village != null && village.priority() == Priority.UNDER_ATTACK) {
            RoleUtil.walkToBlock(villager, counter, 0.65F);
            return;
        }

        DayPhase phase = DayPhase.of(world);
        if (phase.isDark()) return; // off duty after dark

        // The walk stops within 2 blocks, but anything within 5 counts as at the counter. This
        // avoids re-pathing while standing nearby.
        if (villager.blockPosition().distSqr(counter) > AT_COUNTER_SQ) {
            RoleUtil.walkTo(villager, counter, 0.5F, 2);
            return;
        }
        RoleUtil.lookAt(villager, counter);

        // once per day, in the morning, add to the village stock
        if (phase == DayPhase.MORNING && village != null && time >= state.nextTradeTick) {
            // The next stock-up is allowed no sooner than 24,000 ticks (one day) later. The
            // MORNING check decides when it actually happens.
            state.nextTradeTick = time + 24_000L;
            village.addStock(cfg.shopkeeperStockPerDay);
        }
    }
}
