/*
 * Sets up an officer at a police desk, inside a village with a bell and bed or without one, then
 * ticks the server and watches zombies, a golem and the officer's position. The tests check how
 * the officer picks, reaches and damages targets, and where it stands or patrols. officer builds
 * each scene, firstHit ticks until a zombie loses health and returns what hurt it, and played
 * searches the level's recorded sounds. The damage message id tells a ranged shot
 * ("mob_projectile") from a melee blow ("mob").
 */
package com.galdalix.v26_2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import standin.Scene;

/** The police role, run by the villager mixin: kit, targets, pistol and melee, guarding and patrols. */
class PoliceTest extends ServerTest {
    static final BlockPos CENTER = new BlockPos(0, 64, 0);
    /**
     * Day-time ticks: 18000 is midnight and 6000 noon of the first day.
     */
    static final long NIGHT = 18000;
    static final long NOON = 6000;

    /** Ground, and with {@code village} a bell and a bed; a police desk at (3,64,0) with its officer beside it. */
    private Villager officer(boolean village) {
        Scene.ground(level, CENTER, 80);
        if (village) {
            level.setBlock(CENTER, Blocks.BELL.defaultBlockState(), Block.UPDATE_ALL);
            Scene.bed(level, CENTER.offset(-4, 0, 6));
        }
        BlockPos desk = CENTER.offset(3, 0, 0);
        level.setBlock(desk, Scene.block("galdalix:police_desk").defaultBlockState(), Block.UPDATE_ALL);
        // The officer starts one block north of the desk, at (3,64,-1), as a level-1 police
        // villager, and employ ties it to that desk.
        Villager officer = Scene.villager(level, desk.offset(0, 0, -1), "galdalix:police", 1);
        Scene.employ(officer, desk);
        return officer;
    }

    private Zombie zombie(BlockPos pos) {
        return Scene.spawn(level, EntityType.ZOMBIE, pos);
    }

    /** Ticks until the zombie first takes damage (at most {@code max} ticks); the source, or null. */
    private DamageSource firstHit(Zombie zombie, int max) {
        // The condition is checked before every tick, so the loop stops as soon as health drops
        // below max or after max ticks, and a zombie already hurt costs no ticks.
        for (int i = 0; i < max && zombie.getHealth() == zombie.getMaxHealth(); i++)
            server.tick();
        // Null means no damage landed within the budget; otherwise the most recent damage source,
        // which after a single hit is that hit.
        return zombie.getHealth() < zombie.getMaxHealth() ? zombie.getLastDamageSource() : null;
    }

    private boolean played(net.minecraft.sounds.SoundEvent sound) {
        return level.playedSounds().stream().anyMatch(s -> s.sound() == sound);
    }

    @Test
    void officerArmsAndShootsAHostileInTheVillageUntilItDies() {
        level.setDayTime(NIGHT);
        Villager officer = officer(true);
        // The zombie is 12 blocks north of the officer: inside pistol range, outside melee reach.
        Zombie zombie = zombie(CENTER.offset(3, 0, -13));

        DamageSource first = firstHit(zombie, 100);
        assertNotNull(first, "the officer never hit the zombie");
        assertEquals("mob_projectile", first.getMsgId(), "the first hit is a pistol shot at range");
        assertEquals(officer, first.getEntity());
        // A squared distance above 4 puts the zombie more than 2 blocks away when this is checked.
        assertTrue(officer.distanceToSqr(zombie) > 4.0, "shot from beyond melee reach");

        for (int i = 0; i < 400 && zombie.isAlive(); i++)
            server.tick();
        assertFalse(zombie.isAlive(), "the officer fights until the zombie dies");
        assertEquals(officer, zombie.getLastDamageSource().getEntity());

        assertTrue(officer.getItemBySlot(EquipmentSlot.MAINHAND).is(BuiltInRegistries.ITEM.getValue(
                Identifier.tryParse("galdalix:pistol"))), "pistol in hand");
        assertTrue(officer.getItemBySlot(EquipmentSlot.HEAD).is(Items.IRON_HELMET));
        assertTrue(officer.getItemBySlot(EquipmentSlot.CHEST).is(Items.IRON_CHESTPLATE));
        assertTrue(officer.getItemBySlot(EquipmentSlot.LEGS).is(Items.IRON_LEGGINGS));
        // A drop chance of 0 on the main hand keeps the pistol from dropping.
        assertEquals(0f, officer.getDropChance(EquipmentSlot.MAINHAND), "the kit never drops");
    }

    @Test
    void noShotThroughAWallOrBeyondPistolRange() {
        level.setDayTime(NIGHT);
        Villager officer = officer(true);
        // A wall right in front of the zombie: no line of sight until the officer is in melee reach.
        Zombie hidden = zombie(CENTER.offset(3, 0, -12));
        // Stone across z=-11, from x 1 to 5 and 4 blocks high, blocks the straight line between
        // the officer at z=-1 and the zombie at z=-12.
        level.fill(CENTER.offset(1, 0, -11), CENTER.offset(5, 3, -11), Blocks.STONE.defaultBlockState());

        DamageSource first = firstHit(hidden, 200);
        assertNotNull(first, "the officer reached the hidden zombie");
        assertEquals("mob", first.getMsgId(), "hit in melee, not shot through the wall");
        // No firework blast was recorded, so no pistol shot was fired even though the officer
        // fought.
        assertFalse(played(SoundEvents.FIREWORK_ROCKET_BLAST), "no shot was fired");
        for (int i = 0; i < 300 && hidden.isAlive(); i++)
            server.tick();
        assertFalse(hidden.isAlive());
        level.fill(CENTER.offset(1, 0, -11), CENTER.offset(5, 3, -11), Blocks.AIR.defaultBlockState());

        // 40 blocks out (inside the village): the officer closes in and shoots once within 24 blocks.
        Zombie far = zombie(CENTER.offset(3, 0, -52));
        // Keeps the officer's position from before each tick; when the hit lands, that spot must
        // be within 24.5 blocks, the 24-block range plus half a block of slack.
        for (int i = 0; i < 200 && far.getHealth() == far.getMaxHealth(); i++) {
            Vec3 before = officer.position();
            server.tick();
            if (far.getHealth() < far.getMaxHealth())
                assertTrue(before.distanceToSqr(far.position()) <= 24.5 * 24.5,
                        "shot from " + Math.sqrt(before.distanceToSqr(far.position())) + " blocks");
        }
        assertEquals("mob_projectile", far.getLastDamageSource().getMsgId());
    }

    @Test
    void aMonsterChasingAVillagerIsTakenFirst() {
        level.setDayTime(NIGHT);
        Villager officer = officer(true);
        Zombie idle = zombie(officer.blockPosition().offset(0, 0, -8));
        Zombie hunter = zombie(officer.blockPosition().offset(0, 0, 14));
        // The hunter, 14 blocks south, targets a jobless villager 20 blocks south, while the idle
        // zombie is nearer at 8 blocks north; hitting the hunter first shows that a villager's
        // attacker outranks distance.
        hunter.setTarget(Scene.villager(level, officer.blockPosition().offset(0, 0, 20), null, 1));

        DamageSource first = firstHit(hunter, 100);
        assertNotNull(first, "the zombie chasing a villager was hit first");
        assertEquals(idle.getMaxHealth(), idle.getHealth());
    }

    @Test
    void guardsTheCentreOrAGolemAtNightAndStandsDownByDayUntilThreatened() {
        level.setDayTime(NOON);
        Villager officer = officer(true);
        Vec3 start = officer.position();
        // 300 ticks at noon with no hostile: the position must not change at all.
        server.tick(300);
        assertEquals(start, officer.position(), "by day with no threat the officer stands down");

        level.setDayTime(NIGHT);
        // Moves the officer 25 blocks east of the bell; 300 night ticks must bring it within 13.5
        // blocks (9 × 1.5) of the bell.
        officer.snapTo(CENTER.getX() + 25.5, CENTER.getY(), CENTER.getZ() + 0.5, 0, 0);
        server.tick(300);
        assertTrue(officer.position().distanceTo(Vec3.atBottomCenterOf(CENTER)) <= 9 * 1.5,
                "at night without a golem the officer patrols round the village centre");

        BlockPos golemPos = CENTER.offset(-40, 0, 0);
        // A golem 40 blocks west of the bell; after 500 ticks the officer must be within 13.5
        // blocks of the golem instead.
        IronGolem golem = Scene.spawn(level, EntityType.IRON_GOLEM, golemPos);
        server.tick(500);
        assertTrue(officer.position().distanceTo(golem.position()) <= 9 * 1.5,
                "with a golem the officer patrols the golem's ring, is " + officer.position().distanceTo(golem.position()));

        // Next day: a threat in the village; after it is dealt with the officer still patrols for a while.
        level.setDayTime(24000 + NOON);
        Zombie zombie = zombie(golemPos.offset(0, 0, 10));
        for (int i = 0; i < 400 && zombie.isAlive(); i++)
            server.tick();
        assertFalse(zombie.isAlive());
        Vec3 after = officer.position();
        server.tick(150);
        // Any change of position during the 150 ticks after the kill counts as a daytime patrol.
        assertFalse(after.equals(officer.position()), "a threatened village is patrolled by day");
    }

    @Test
    void aTargetWakesASleepingOfficer() {
        level.setDayTime(NIGHT);
        Villager officer = officer(true);
        // The officer sleeps on the spot with no bed there; 100 ticks with no target must leave it
        // asleep.
        officer.startSleeping(officer.blockPosition());
        server.tick(100);
        assertTrue(officer.isSleeping(), "no target: sleep is left alone");

        Zombie zombie = zombie(officer.blockPosition().offset(0, 0, -10));
        assertNotNull(firstHit(zombie, 100));
        assertFalse(officer.isSleeping());
    }

    @Test
    void withoutAVillageTheOfficerWatchesItsSightRadiusOnly() {
        level.setDayTime(NIGHT);
        // Only the desk and ground here: no bell, no bed.
        Villager officer = officer(false);
        Zombie far = zombie(officer.blockPosition().offset(0, 0, -20));
        server.tick(200);
        // At 20 blocks the zombie is outside the 16-block sight box; the one at 10 blocks below is
        // inside it.
        assertEquals(far.getMaxHealth(), far.getHealth(), "20 blocks is beyond the 16-block sight box");

        Zombie near = zombie(officer.blockPosition().offset(0, 0, 10));
        assertNotNull(firstHit(near, 100));
    }
}
