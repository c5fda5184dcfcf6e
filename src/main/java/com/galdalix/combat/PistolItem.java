/*
 * Handles the pistol's use action. On the side that passes the early return, it starts a cooldown
 * and looks for a living target along the user's view with targetOf. Any hit goes to Pistol.fire;
 * a miss plays a sound instead. Both paths then take one point of damage from the stack. Config is
 * read on every use.
 */
package com.galdalix.combat;

import com.galdalix.Config;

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

/** Right-click to fire the pistol: hitscan at whatever living entity the crosshair covers, dealing the configured damage. */
public class PistolItem extends class_1792 {
    public PistolItem(class_1792.class_1793 settings) {
        super(settings);
    }

    @Override
    public class_1269 method_7836(class_1937 world, class_1657 pu, class_1268 hand) {
        class_1799 stack = pu.method_5998(hand);
        Config cfg = Config.get();
        // Nothing past here runs when method_8608 is true, and the cast of world to class_3218
        // below relies on this branch.
        if (world.method_8608()) return class_1269.field_5812;

        // The cooldown starts before targeting, so it applies to misses as well as hits.
        pu.method_7357().method_62835(stack, cfg.pistolCooldown);
        class_1309 target = targetOf(pu, cfg.pistolRange);
        if (target != null) {
            Pistol.fire((class_3218) world, pu, target, cfg.pistolDamage);
        } else {
            world.method_8396(null, pu.method_24515(), class_3417.field_14917,
                    class_3419.field_15248, 0.8f, 1.7f);
        }
        // Main hand (field_5808) maps to slot field_6173; any other hand maps to field_6171.
        stack.method_7970(1, pu, hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171);
        return class_1269.field_5812.method_61393(stack);
    }

    /** Living entity in the user's crosshair (up to the block they're looking at), or null. */
    private static class_1309 targetOf(class_1657 pu, double range) {
        class_243 eye = pu.method_33571();
        // The look vector is scaled to the full range, so a pistolRange of 32 gives a 32-block
        // segment from the eye.
        class_243 look = pu.method_5828(1.0f).method_1021(range);
        class_243 end = eye.method_1019(look);
        class_239 block = pu.method_73183().method_17742(
                new class_3959(eye, end, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, pu));
        // A block hit pulls the end back to the hit point, so entities behind that block fall
        // outside the segment.
        if (block.method_17783() != class_239.class_240.field_1333) end = block.method_17784();
        // The user's box is stretched along the whole look vector and grown by 1 on every side,
        // which limits which entities are tested.
        class_238 search = pu.method_5829().method_18804(look).method_1014(1.0);
        // The filter keeps living entities for which method_5805 is true and method_7325 is false.
        // The last argument is the eye-to-end value from method_1025.
        class_3966 hit = class_1675.method_18075(pu, eye, end, search,
                e -> e instanceof class_1309 living && living.method_5805() && !living.method_7325(), eye.method_1025(end));
        if (hit == null) return null;
        class_1297 e = hit.method_17782();
        return e instanceof class_1309 living ? living : null;
    }
}
