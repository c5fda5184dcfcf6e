/*
 * Makes the item a hitscan gun. On server-side use it starts the cooldown and looks for the first
 * live living entity in the player's view within pistolRange that is not method_7325. It hands
 * that entity to Pistol.fire or plays a miss sound, then charges durability. Config is read on
 * every use, so a reload applies to the next shot.
 */
package com.galdalix.v1_21_8_fabric.combat;

import com.galdalix.v1_21_8_fabric.Config;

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

/** Ranged hitscan weapon with a cooldown; each shot costs one durability. */
public class PistolItem extends class_1792 {
    public PistolItem(class_1792.class_1793 properties) {
        super(properties);
    }

    @Override
    public class_1269 method_7836(class_1937 world, class_1657 player, class_1268 hand) {
        class_1799 stack = player.method_5998(hand);
        Config cfg = Config.get();
        // On the client it returns success at once, with no cooldown, shot or durability cost.
        if (world.method_8608()) return class_1269.field_5812;

        // Cooldown and durability are charged whatever happens, and Pistol.fire's result is
        // ignored, so misses and refused shots cost the same as hits.
        player.method_7357().method_62835(stack, cfg.pistolCooldown);
        class_1309 target = targetOf(player, cfg.pistolRange);
        if (target != null) {
            Pistol.fire((class_3218) world, player, target, cfg.pistolDamage);
        } else {
            world.method_8396((class_1297) null, player.method_24515(), class_3417.field_14917,
                class_3419.field_15248, 0.8f, 1.7f);
        }
        // The slot follows the hand: field_5808 maps to field_6173, and any other hand maps to
        // field_6171.
        stack.method_7970(1, player, hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171);
        return class_1269.field_5812.method_61393(stack);
    }

    private static class_1309 targetOf(class_1657 player, double range) {
        class_243 eye = player.method_33571();
        class_243 look = player.method_5828(1f).method_1021(range);
        class_243 end = eye.method_1019(look);
        class_239 block = player.method_37908().method_17742(new class_3959(
            eye, end, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, player));
        // When the ray hits a block, end is pulled back to the hit point, so entities behind it
        // are not chosen.
        if (block.method_17783() != class_239.class_240.field_1333) end = block.method_17784();

        // The box is the player's own box stretched along the whole look vector and grown by 1; it
        // bounds the entity search.
        class_238 box = player.method_5829().method_18804(look).method_1014(1.0);
        class_3966 hit = class_1675.method_18075(player, eye, end, box,
            candidate -> candidate instanceof class_1309 living && living.method_5805() && !living.method_7325(),
            end.method_1025(eye));
        return hit != null && hit.method_17782() instanceof class_1309 living ? living : null;
    }
}
