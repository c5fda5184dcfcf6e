package com.galdalix.v1_21_8_mojmap.role;

import com.galdalix.v1_21_8_mojmap.Config;
import com.galdalix.v1_21_8_mojmap.ModContent;
import com.galdalix.v1_21_8_mojmap.village.DayPhase;
import com.galdalix.v1_21_8_mojmap.village.Priority;
import com.galdalix.v1_21_8_mojmap.village.Village;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;

/**
 * Daytime loop: stay at the shop counter and add village stock once each morning.
 */
public final class ShopkeeperController {

    /** Distance from the counter within which the shopkeeper considers itself at work. */
    private static final double AT_COUNTER_SQ = 25.0;

    private ShopkeeperController() {}

    /**
     * Run one Shopkeeper tick.
     *
     * @param v     the shopkeeper
     * @param level the world
     * @param state live per-villager state for this shopkeeper
     * @param now   current game time in ticks
     */
    public static void tick(Villager v, ServerLevel level, RoleState state, long now) {
        Config cfg = Config.get();

        // SLEEP: a shopkeeper shuts the shop for the night.
        if (v.isSleeping()) return;

        Village village = RoleUtil.village(v, level, state, now);
        BlockPos counter = RoleUtil.jobSite(v, ModContent.SHOP_COUNTER);
        // Without a claimed shop counter, whether none or another block, the shopkeeper does
        // nothing.
        if (counter == null) return;

        // RAID: under attack -> hurry back to the counter.
        if (village != null && village.priority() == Priority.UNDER_ATTACK) {
            RoleUtil.walkToBlock(v, counter, 0.65f);
            return;
        }

        DayPhase phase = DayPhase.of(level);
        // DARK: the shop is closed after dark.
        if (phase.isDark()) return;

        // ARRIVAL: walk to the counter, then face it.
        if (v.blockPosition().distSqr(counter) > AT_COUNTER_SQ) {
            RoleUtil.walkTo(v, counter, 0.5f, RoleUtil.ADJACENT);
            return;
        }
        RoleUtil.lookAt(v, counter);

        // RESTOCK: once per game day in the morning, add a bundle of stock to the village.
        if (phase == DayPhase.MORNING && village != null && now >= state.nextTradeTick) {
            // 24000 ticks is one game day. nextTradeTick is not persisted, so after a restart a
            // second restock can happen the same morning.
            state.nextTradeTick = now + 24000L;
            village.addStock(cfg.shopkeeperStockPerDay);
        }
    }
}
