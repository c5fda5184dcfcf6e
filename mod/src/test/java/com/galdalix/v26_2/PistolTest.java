/*
 * Drives the pistol item directly on a fresh server. arm places a player facing +z with a new
 * pistol, zombieAhead lines zombies up in front, and fire calls the item's use as a right-click
 * would. The tests then read health, the last damage source, the cooldown, the stack's damage
 * value and the recorded sounds to pin down damage, line of fire, range, cooldown and wear.
 */
package com.galdalix.v26_2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import standin.Scene;

/** The pistol in a player's hand: a ray-cast shot, cooldown and durability. */
class PistolTest extends ServerTest {
    static final BlockPos AT = new BlockPos(0, 64, 0);

    private ServerPlayer shooter;
    private ItemStack pistol;

    /** A player at AT looking along +z with a fresh pistol in the main hand. */
    private void arm() {
        Scene.ground(level, AT, 40);
        shooter = new ServerPlayer(level);
        // Yaw 0 and pitch 0 face straight along +z, level with the ground, so the shot runs down
        // the line where zombieAhead places its targets.
        shooter.snapTo(AT.getX() + 0.5, AT.getY(), AT.getZ() + 0.5, 0, 0);
        level.addFreshEntity(shooter);
        pistol = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.tryParse("galdalix:pistol")));
        shooter.setItemInHand(InteractionHand.MAIN_HAND, pistol);
    }

    private Zombie zombieAhead(int blocks) {
        Zombie zombie = EntityType.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
        // Yaw 180 turns the zombie toward the shooter, and the matching half-block offsets keep
        // both on one block-centre line, so a zombie at 6 is exactly 6 blocks away.
        zombie.snapTo(AT.getX() + 0.5, AT.getY(), AT.getZ() + 0.5 + blocks, 180, 0);
        level.addFreshEntity(zombie);
        return zombie;
    }

    /** The player right-clicks with what is in the main hand, as the host does. */
    private InteractionResult fire() {
        return pistol.getItem().use(level, shooter, InteractionHand.MAIN_HAND);
    }

    @Test
    void aShotHitsTheFirstLivingThingInLineThenCoolsDownAndWears() {
        arm();
        Zombie front = zombieAhead(6);
        Zombie behind = zombieAhead(10);

        InteractionResult result = fire();

        assertTrue(result.consumesAction());
        // The zombie at 6 loses 5 health, while the one at 10 must keep full health, so the shot
        // stops at the first living thing hit.
        assertEquals(front.getMaxHealth() - 5.0f, front.getHealth(), "pistol damage 5");
        assertEquals("mob_projectile", front.getLastDamageSource().getMsgId());
        assertEquals(shooter, front.getLastDamageSource().getEntity());
        assertEquals(behind.getMaxHealth(), behind.getHealth(), "the first in line takes the shot");
        assertEquals(30, shooter.getCooldowns().getRemaining(pistol));
        assertEquals(1, pistol.getDamageValue());
    }

    @Test
    void wallsAndRangeStopTheShotButAMissStillCosts() {
        arm();
        Zombie walled = zombieAhead(8);
        // A stone wall 3 wide and 4 high across z=5 stands between the shooter and the zombie at
        // z=8.
        level.fill(AT.offset(-1, 0, 5), AT.offset(1, 3, 5), Blocks.STONE.defaultBlockState());
        fire();
        assertEquals(walled.getMaxHealth(), walled.getHealth(), "no shot through a wall");
        assertEquals(1, pistol.getDamageValue());
        assertEquals(30, shooter.getCooldowns().getRemaining(pistol));

        walled.discard();
        level.fill(AT.offset(-1, 0, 5), AT.offset(1, 3, 5), Blocks.AIR.defaultBlockState());
        Zombie far = zombieAhead(30);
        // No ticks pass after the first shot, so this runs with 30 ticks of cooldown still
        // showing; the test still expects it to wear the pistol (damage 2).
        fire();
        assertEquals(far.getMaxHealth(), far.getHealth(), "beyond the 24-block range");
        assertEquals(2, pistol.getDamageValue());
        assertTrue(level.playedSounds().stream().anyMatch(s -> s.sound() == SoundEvents.FIREWORK_ROCKET_BLAST),
                "a miss still goes bang");
    }

    @Test
    void thePistolBreaksAt240Shots() {
        arm();
        // Damage 238 means 238 shots used: the next shot leaves 239 with the stack intact, and the
        // one after, the 240th, empties the hand.
        pistol.setDamageValue(238);
        fire();
        assertEquals(239, pistol.getDamageValue());
        assertTrue(!shooter.getMainHandItem().isEmpty());
        fire();
        assertTrue(shooter.getMainHandItem().isEmpty(), "the 240th shot breaks it");
    }
}
