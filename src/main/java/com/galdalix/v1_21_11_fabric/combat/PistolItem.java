/*
 * Handles using a pistol item. On the server it starts the configured cooldown and casts a ray
 * along the player's view up to the configured range. It fires through Pistol at the first living
 * target, or plays a miss sound, and then wears the stack by one. The target search first stops
 * the ray at the first block hit, then looks for a living, non-spectator entity between the eyes
 * and that point, so blocks shield entities behind them.
 */
package com.galdalix.v1_21_11_fabric.combat;

import com.galdalix.v1_21_11_fabric.Config;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1675;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3959;
import net.minecraft.class_3966;

/** A pistol that shoots the first living entity along the player's line of sight. */
public class PistolItem extends class_1792 {
    public PistolItem(class_1792.class_1793 settings) {
        super(settings);
    }

    @Override
    public class_1269 method_7836(class_1937 world, class_1657 player, class_1268 hand) {
        class_1799 stack = player.method_5998(hand);
        final Config cfg = Config.get();

        // The client returns at once, so cooldown, targeting, damage and wear run only on the
        // server; the cast to the server world in the fire call relies on this.
        if (world.method_8608()) return class_1269.field_5812;

        // The cooldown starts before any targeting, so a miss costs the same delay as a hit.
        player.method_7357().method_62835(stack, cfg.pistolCooldown);

        class_1309 target = targetOf(player, cfg.pistolRange);
        if (target != null) {
            Pistol.fire((class_3218) world, player, target, cfg.pistolDamage);
        } else {
            world.method_8396((class_1297) null, player.method_24515(), class_3417.field_14917,
                    class_3419.field_15248, 0.8F, 1.7F);
        }

        // Wear is charged to the slot matching the hand used, on hits and misses alike.
        stack.method_7970(1, player, hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171);
        return class_1269.field_5812.method_61393(stack);
    }

    private static class_1309 targetOf(class_1657 player, double range) {
        class_243 eye = player.method_33571();
        class_243 look = player.method_5828(1.0F).method_1021(range);

        class_239 block = player.method_73183().method_17742(new class_3959(
                eye, eye.method_1019(look), class_3959.class_3960.field_17558, class_3959.class_242.field_1348, player));
        // With no block in the way the ray runs the full range; otherwise it ends at the block,
        // which also bounds the entity search.
        class_243 end = block.method_17783() == class_239.class_240.field_1333
                ? eye.method_1019(look) : block.method_17784();

        // The player's box is swept along the whole look vector and grown by one block each way,
        // so entities near the edges of the path are still tested.
        class_238 box = player.method_5829().method_18804(look).method_1014(1.0D);
        class_3966 hit = class_1675.method_18075(
                player, eye, end, box,
                entity -> entity instanceof class_1309 && entity.method_5805() && !entity.method_7325(),
                end.method_1025(eye));

        class_1297 entity = hit == null ? null : hit.method_17782();
        // Anything that is not a living entity counts as no target.
        return entity instanceof class_1309 living ? living : null;
    }
}
