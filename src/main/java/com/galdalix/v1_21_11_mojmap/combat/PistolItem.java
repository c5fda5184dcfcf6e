/*
 * An item that fires the pistol at the living entity the player is looking at, within the
 * configured range. On the server, `use` sets the cooldown, finds a target with `targetOf`, then
 * either calls `Pistol.fire` or plays a miss sound, and finally spends one durability point.
 * `targetOf` clips the view ray against blocks first, so an entity behind a wall is not picked.
 */
package com.galdalix.v1_21_11_mojmap.combat;

import com.galdalix.v1_21_11_mojmap.Config;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class PistolItem extends Item {

    public PistolItem(Properties settings) {
        super(settings);
    }

    @Override
    public InteractionResult use(Level world, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        Config cfg = Config.get();

        // On the client `use` returns SUCCESS at once; cooldown, targeting, damage and durability
        // are handled only on the server.
        if (world.isClientSide()) return InteractionResult.SUCCESS;

        // The cooldown is set before targeting, so a miss costs it too.
        player.getCooldowns().addCooldown(stack, cfg.pistolCooldown);

        LivingEntity target = targetOf(player, cfg.pistolRange);
        if (target != null) {
            // The result of `fire` is ignored: durability is spent whether or not the shot lands.
            Pistol.fire((ServerLevel) world, player, target, cfg.pistolDamage);
        } else {
            world.playSound(null, player.blockPosition(), SoundEvents.FIREWORK_ROCKET_BLAST,
                    SoundSource.PLAYERS, 0.8F, 1.7F);
        }
        // The slot is matched to the hand so that the break is applied to the stack actually used.
        stack.hurtAndBreak(1, player, hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
        return InteractionResult.SUCCESS.heldItemTransformedTo(stack);
    }

    private static LivingEntity targetOf(Player player, double range) {
        Vec3 eye = player.getEyePosition();
        // `look` spans the whole range, so with range 32 the ray ends 32 blocks along the view
        // direction.
        Vec3 look = player.getViewVector(1.0F).scale(range);
        Vec3 end = eye.add(look);

        HitResult block = player.level().clip(
                new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // A block hit shortens the ray to the hit point.
        if (block.getType() != HitResult.Type.MISS) end = block.getLocation();

        // The box covers the full look vector plus one block on each side; entities past a wall
        // are then excluded by the squared-distance limit taken from the shortened end.
        AABB box = player.getBoundingBox().expandTowards(look).inflate(1.0);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(player, eye, end, box,
                e -> e instanceof LivingEntity le && le.isAlive() && !le.isSpectator(),
                end.distanceToSqr(eye));
        if (hit == null) return null;
        Entity e = hit.getEntity();
        // The filter already admits only living entities; the check just narrows the type for the
        // return.
        return e instanceof LivingEntity le ? le : null;
    }
}
