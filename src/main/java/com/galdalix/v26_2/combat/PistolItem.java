/*
 * Handles the pistol's right-click. The client only reports success. On the server the code puts
 * the held stack on cooldown, ray-casts for a living target, fires `Pistol.fire` at it or plays a
 * dry shot sound, and takes one point of durability from the stack. Config values for cooldown,
 * range and damage are read on every use, so a reload applies to the next shot.
 */
package com.galdalix.v26_2.combat;

import com.galdalix.v26_2.Config;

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

/**
 * The pistol. Fires instantly along the look vector, burns one durability point
 * and goes on a cooldown.
 */
public class PistolItem extends Item {
    public PistolItem(Properties settings) {
        super(settings);
    }

    @Override
    public InteractionResult use(Level world, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        Config cfg = Config.get();
        // The client returns at once, so cooldown, targeting and durability loss happen only on
        // the server.
        if (world.isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        // The cooldown is set before targeting, so it applies to misses as well as hits.
        player.getCooldowns().addCooldown(stack, cfg.pistolCooldown);

        LivingEntity target = targetOf(player, cfg.pistolRange);
        if (target != null) {
            // The cast is safe here because this branch only runs when `world` is not client-side.
            // The boolean result of `fire` is ignored.
            Pistol.fire((ServerLevel) world, player, target, cfg.pistolDamage);
        } else {
            world.playSound(null, player.blockPosition(), SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS,
                    0.8F, 1.7F);
        }
        // Durability is spent on every server-side use, including misses and shots `fire` rejects
        // for lack of line of sight. The slot follows the hand so breakage is reported for the
        // right slot.
        stack.hurtAndBreak(1, player,
                hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
        // The same stack is returned as the held item, so the durability change is kept.
        return InteractionResult.SUCCESS.heldItemTransformedTo(stack);
    }

    /** Ray-casts along the look vector and returns the first living thing in front of the player. */
    private static LivingEntity targetOf(Player player, double range) {
        // The ray runs from the eye to eye plus the look direction scaled by `range`, so its
        // length is exactly `range` blocks.
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F).scale(range);
        Vec3 end = eye.add(look);

        HitResult block = player.level().clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // A solid block on the ray shortens it, so targets behind walls are not found. With a
        // range of 32 and a wall at 10 blocks, only entities within 10 blocks count.
        if (block.getType() != HitResult.Type.MISS) {
            end = block.getLocation();
        }

        // The search box covers the player's box swept along the whole look vector plus one block
        // of padding. The squared distance to the possibly shortened end keeps hits in front of
        // any block.
        AABB box = player.getBoundingBox().expandTowards(look).inflate(1.0);
        // The filter skips dead entities, spectators and anything that is not a living entity.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(player, eye, end, box,
                e -> e instanceof LivingEntity && e.isAlive() && !e.isSpectator(),
                end.distanceToSqr(eye));
        if (hit == null) {
            return null;
        }
        Entity entity = hit.getEntity();
        return entity instanceof LivingEntity living ? living : null;
    }
}
