/*
 * Turns a right click into an instant hitscan shot. On the server, `use` starts the item cooldown
 * and finds the first living entity along the player's look within the configured range. It hands
 * that entity to `Pistol.fire` or plays a miss sound, then wears the stack by one durability. The
 * client branch returns the same result type without doing any of this.
 */
package com.galdalix.v1_21_1_fabric.combat;

import com.galdalix.v1_21_1_fabric.Config;

import net.minecraft.class_1268;
import net.minecraft.class_1271;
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

/** Right click to shoot — instant, guarded by a cooldown. */
public class PistolItem extends class_1792 {
    public PistolItem(class_1792.class_1793 settings) {
        super(settings);
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 player,
                                              class_1268 hand) {
        class_1799 stack = player.method_5998(hand);
        Config cfg = Config.get();
        // Only the server resolves the shot; the cast to the server world below relies on this
        // early return.
        if (world.method_8608()) {
            return class_1271.method_22427(stack);
        }
        // The cooldown applies whether or not a target is hit; a miss still plays a sound.
        player.method_7357().method_7906(this, cfg.pistolCooldown);
        class_1309 target = targetOf(player, cfg.pistolRange);
        if (target != null) {
            Pistol.fire((class_3218) world, player, target, cfg.pistolDamage);
        } else {
            // This is the same sound as a shot, with a different category, volume and pitch.
            world.method_8396(null, player.method_24515(), class_3417.field_14917,
                    class_3419.field_15248, 0.8f, 1.7f);
        }
        // Durability loss happens on every server use, hit or miss; the hand picks which equipment
        // slot is reported.
        stack.method_7970(1, player,
                hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171);
        return class_1271.method_22427(stack);
    }

    private static class_1309 targetOf(class_1657 player, double range) {
        class_243 eye = player.method_33571();
        class_243 look = player.method_5828(1).method_1021(range);
        class_243 end = eye.method_1019(look);
        // The block raycast clips the ray first, so an entity behind a wall is not picked. With
        // range 20 and a wall 8 blocks away, `end` moves to the wall and the entity search limit
        // becomes 64, which is 8 squared.
        class_239 block = player.method_37908().method_17742(new class_3959(eye, end,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, player));
        if (block.method_17783() != class_239.class_240.field_1333) {
            end = block.method_17784();
        }
        // The search box is the player's box swept along the whole look vector and grown by one
        // block. The predicate keeps living, alive, non-spectator entities.
        class_238 box = player.method_5829().method_18804(look).method_1014(1.0);
        class_3966 hit = class_1675.method_18075(player, eye, end, box,
                entity1 -> entity1 instanceof class_1309 && entity1.method_5805() && !entity1.method_7325(),
                end.method_1025(eye));
        if (hit == null) return null;
        class_1297 entity = hit.method_17782();
        return entity instanceof class_1309 living ? living : null;
    }
}
