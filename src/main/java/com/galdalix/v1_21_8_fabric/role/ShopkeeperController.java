package com.galdalix.v1_21_8_fabric.role;

import com.galdalix.v1_21_8_fabric.Config;
import com.galdalix.v1_21_8_fabric.ModContent;
import com.galdalix.v1_21_8_fabric.village.DayPhase;
import com.galdalix.v1_21_8_fabric.village.Priority;
import com.galdalix.v1_21_8_fabric.village.Village;

import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_3218;

/**
 * Shopkeeper: works at its claimed
 * {@link com.galdalix.v1_21_8_fabric.ModContent#SHOP_COUNTER}. By day it stands at
 * its counter; once each morning it adds {@code shopkeeperStockPerDay} to the village stock.
 */
public final class ShopkeeperController {

    /** Within this many blocks of the counter counts as "attending it". */
    private static final double AT_COUNTER_SQ = 5.0 * 5.0;

    private ShopkeeperController() {
    }

    public static void tick(class_1646 v, class_3218 sl, RoleState s, long now) {
        Config cfg = Config.get();
        // Asleep villagers do nothing at all.
        if (v.method_6113()) return;
        Village village = RoleUtil.village(v, sl, s, now);
        class_2338 counter = RoleUtil.jobSite(v, ModContent.SHOP_COUNTER);
        // Without a claimed shop counter the shopkeeper is idle, even during an attack.
        if (counter == null) return;
        // Checked before the dark test, so the return to the counter also happens at night. A null
        // village skips it.
        if (village != null && village.priority() == Priority.UNDER_ATTACK) {
            RoleUtil.walkToBlock(v, counter, 0.65f); // under attack: hurry back to the counter
            return;
        }
        DayPhase phase = DayPhase.of(sl);
        if (phase.isDark()) return; // shops close at night

        // Squared distance against 25, a radius of 5. The walk stops 2 blocks away, inside that
        // radius, so the villager does not keep walking back and forth.
        if (v.method_24515().method_10262(counter) > AT_COUNTER_SQ) {
            RoleUtil.walkTo(v, counter, 0.5f, 2);
            return;
        }
        RoleUtil.lookAt(v, counter);

        if (phase == DayPhase.MORNING && village != null && now >= s.nextTradeTick) {
            // The next slot is set before adding stock. This allows at most one restock per 24000
            // ticks, one full day. With the default of 0, the first morning restocks at once.
            s.nextTradeTick = now + 24000L;
            village.addStock(cfg.shopkeeperStockPerDay);
        }
    }
}
