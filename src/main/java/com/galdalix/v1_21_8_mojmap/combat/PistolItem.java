/*
 * Item whose use fires a hitscan pistol shot along the player's view, with the work done on the
 * server side only. use starts the cooldown, finds a target with targetOf, and hands it to
 * Pistol.fire or else plays a miss sound. It costs one point of durability either way. Cooldown,
 * range and damage are read from Config on each use.
 */
package com.galdalix.v1_21_8_mojmap.combat;

import com.galdalix.v1_21_8_mojmap.Config;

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

/** The item. Fires at whatever is in the line of sight, or nothing. */
public class PistolItem extends Item {
    public PistolItem(Item.Properties settings) {
        super(settings);
    }

    @Override
    public InteractionResult use(Level world, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        Config cfg = Config.get();

        // The client only reports success. Targeting, damage and durability happen on the server,
        // which is also what makes the ServerLevel cast below hold.
        if (world.isClientSide()) return InteractionResult.SUCCESS;

        // The cooldown starts on a miss as well as a hit.
        player.getCooldowns().addCooldown(stack, cfg.pistolCooldown);

        LivingEntity target = targetOf(player, cfg.pistolRange);
        if (target != null) {
            // The result of Pistol.fire is not checked, so cooldown and durability apply whether
            // or not the shot lands.
            Pistol.fire((ServerLevel) world, player, target, cfg.pistolDamage);
        } else {
            // A miss still makes the report.
            world.playSound(null, player.blockPosition(), SoundEvents.FIREWORK_ROCKET_BLAST,
                    SoundSource.PLAYERS, 0.8F, 1.7F);
        }

        // The hand used picks the equipment slot that breaks when durability runs out.
        stack.hurtAndBreak(1, player,
                hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
        return InteractionResult.SUCCESS.heldItemTransformedTo(stack);
    }

    /**
     * Returns the living, alive, non-spectator entity that ProjectileUtil finds along the view ray
     * within range, or null if there is none.
     */
    private static LivingEntity targetOf(Player player, double range) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F).scale(range);
        Vec3 end = eye.add(look);

        // The block test caps the ray so it cannot be shot through a wall.
        HitResult block = player.level().clip(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // With range 20 and a wall 8 blocks ahead, end moves to the wall and the squared-distance
        // limit below becomes 64, so entities behind the wall are out of reach.
        if (block.getType() != HitResult.Type.MISS) end = block.getLocation();

        // The box spans the whole swept path plus one block of margin on every side, so entities
        // beside the ray are still collected as candidates.
        AABB box = player.getBoundingBox().expandTowards(look).inflate(1.0);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(player, eye, end, box,
                e -> e instanceof LivingEntity && e.isAlive() && !e.isSpectator(),
                end.distanceToSqr(eye));
        if (hit == null) return null;
        Entity entity = hit.getEntity();
        return entity instanceof LivingEntity living ? living : null;
    }
}
