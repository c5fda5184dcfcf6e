/*
 * Spawns iron golems on flat ground, with a bell at the origin when a village is wanted, and ticks
 * the server to check what the golem mixin does. It covers the variant a golem rolls on its first
 * tick, with that variant's attributes and name. It also covers how the variant persists through a
 * save and is reapplied, which hostiles a golem targets, and that golems stay vanilla when village
 * defence is off in the config. variant reads the mixin state through GolemHolder, and golemOf
 * respawns golems until one rolls the variant a test needs.
 */
package com.galdalix.v26_2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import com.galdalix.v26_2.role.GolemHolder;
import com.galdalix.v26_2.role.GolemVariant;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Scene;

/** Iron golems, run by the golem mixin: variants, village defence, escorts and the leash home. */
class GolemTest extends ServerTest {
    static final BlockPos CENTER = new BlockPos(0, 64, 0);

    /** Ground and, with {@code village}, a bell at the centre. */
    private void ground(boolean village) {
        // A radius of 80 leaves room for the zombie at 72 blocks and the stray golem at 58.
        Scene.ground(level, CENTER, 80);
        if (village)
            level.setBlock(CENTER, Blocks.BELL.defaultBlockState(), Block.UPDATE_ALL);
    }

    private IronGolem golem(BlockPos pos) {
        return Scene.spawn(level, EntityType.IRON_GOLEM, pos);
    }

    private static GolemVariant variant(IronGolem golem) {
        // A null result means no variant was ever assigned, as happens when defence is turned off.
        return ((GolemHolder) golem).galdalix$golemState().variant;
    }

    /** A golem at {@code pos} that rolled {@code wanted} on its first tick (others that rolled otherwise are removed). */
    private IronGolem golemOf(GolemVariant wanted, BlockPos pos) {
        // Each try spawns a golem and ticks once so it rolls; a golem with the wrong variant is
        // discarded so it cannot stay in the scene and affect later checks.
        for (int i = 0; i < 200; i++) {
            IronGolem golem = golem(pos);
            server.tick();
            if (variant(golem) == wanted)
                return golem;
            golem.discard();
        }
        throw new AssertionError("no " + wanted + " golem in 200");
    }

    private Zombie zombie(BlockPos pos) {
        return Scene.spawn(level, EntityType.ZOMBIE, pos);
    }

    @Test
    void golemsRollVariantsByWeightWithTheirModifiersAndNames() {
        ground(true);
        List<IronGolem> golems = new ArrayList<>();
        for (int i = 0; i < 300; i++)
            golems.add(golem(CENTER.offset(i % 20 - 10, 0, i / 20 - 10)));
        // A single tick is enough for every golem to roll its variant.
        server.tick();

        Map<GolemVariant, Integer> counts = new EnumMap<>(GolemVariant.class);
        // Each array holds max health, movement speed and attack damage. Against standard, swift's
        // speed 0.4125 is 1.65 times 0.25, and guardian's damage 12.75 is 0.85 times 15.
        Map<GolemVariant, double[]> expected = Map.of(
                GolemVariant.STANDARD, new double[] {100, 0.25, 15},
                GolemVariant.HEAVY, new double[] {150, 0.15, 24},
                GolemVariant.SWIFT, new double[] {80, 0.4125, 9},
                GolemVariant.GUARDIAN, new double[] {135, 0.275, 12.75});
        for (IronGolem golem : golems) {
            GolemVariant variant = variant(golem);
            counts.merge(variant, 1, Integer::sum);
            double[] want = expected.get(variant);
            assertEquals(want[0], golem.getMaxHealth(), 1e-4, variant + " max health");
            // Health must match the raised or lowered maximum, not stay at a vanilla 100.
            assertEquals(golem.getMaxHealth(), golem.getHealth(), 1e-4, variant + " starts at full health");
            assertEquals(want[1], golem.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-6, variant + " speed");
            assertEquals(want[2], golem.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-6, variant + " damage");
            if (variant == GolemVariant.STANDARD) {
                assertNull(golem.getCustomName());
            } else {
                assertEquals(Component.translatable("golem.galdalix." + variant.id()).getString(),
                        golem.getCustomName().getString());
                // If no translation resolves, getString returns the key itself, which would start
                // with "golem.".
                assertFalse(golem.getCustomName().getString().startsWith("golem."), "an English name");
                assertFalse(golem.isCustomNameVisible());
            }
        }
        // Weights 6:3:3:3 of 15 over 300 golems: about 120 standard and 60 of each other.
        assertTrue(counts.get(GolemVariant.STANDARD) > 90 && counts.get(GolemVariant.STANDARD) < 150, counts.toString());
        // The bounds around the expected 60 are wide, so chance alone rarely fails the test.
        for (GolemVariant variant : List.of(GolemVariant.HEAVY, GolemVariant.SWIFT, GolemVariant.GUARDIAN))
            assertTrue(counts.get(variant) > 35 && counts.get(variant) < 85, counts.toString());
    }

    @Test
    void theVariantSurvivesASaveAndReapplyingDoesNotStack() {
        ground(true);
        IronGolem heavy = golemOf(GolemVariant.HEAVY, CENTER.offset(4, 0, 4));
        CompoundTag saved = heavy.saveWithoutId();
        heavy.discard();

        // The golem is created, not spawned, so the saved tag is loaded before its first tick
        // could roll a new variant.
        IronGolem loaded = EntityType.IRON_GOLEM.create(level, EntitySpawnReason.COMMAND);
        loaded.load(saved);
        level.addFreshEntity(loaded);
        server.tick(50);
        assertEquals(GolemVariant.HEAVY, variant(loaded), "not re-rolled");
        assertEquals(150.0, loaded.getMaxHealth(), 1e-4);
        // Applying HEAVY again to a golem that is already HEAVY must keep 150 health and leave one
        // max-health modifier, not two.
        GolemVariant.HEAVY.apply(loaded);
        assertEquals(150.0, loaded.getMaxHealth(), 1e-4, "re-applying replaces the modifiers");
        assertEquals(1, loaded.getAttribute(Attributes.MAX_HEALTH).getModifiers().size());

        // A save naming an unknown variant loads as a standard golem and keeps it.
        IronGolem fresh = EntityType.IRON_GOLEM.create(level, EntitySpawnReason.COMMAND);
        CompoundTag unknown = fresh.saveWithoutId();
        // The variant is stored under GaldaLixGolemVariant; "colossal" names no GolemVariant.
        unknown.putString("GaldaLixGolemVariant", "colossal");
        IronGolem odd = EntityType.IRON_GOLEM.create(level, EntitySpawnReason.COMMAND);
        odd.load(unknown);
        level.addFreshEntity(odd);
        server.tick(50);
        assertEquals(GolemVariant.STANDARD, variant(odd));
        assertEquals(100.0, odd.getMaxHealth(), 1e-4);
    }

    @Test
    void aGolemTargetsHostilesInsideItsVillageOnly() {
        ground(true);
        IronGolem golem = golemOf(GolemVariant.STANDARD, CENTER.offset(5, 0, 0));
        // At 72 blocks this zombie is outside the village around the bell, while the ground still
        // reaches it.
        Zombie outside = zombie(CENTER.offset(72, 0, 0));
        server.tick(100);
        assertNull(golem.getTarget(), "a zombie 72 blocks from the bell is outside the village");

        Zombie idle = zombie(CENTER.offset(5, 0, 10));
        Zombie hunter = zombie(CENTER.offset(5, 0, -16));
        // The hunter chases a villager 20 blocks from the bell, while the idle zombie is closer to
        // the golem, so the target shows that the chase wins over distance.
        hunter.setTarget(Scene.villager(level, CENTER.offset(5, 0, -20), null, 1));
        server.tick(100);
        assertEquals(hunter, golem.getTarget(), "a hostile chasing a villager comes first");
        // The golem is expected to pick only a target; neither the zombie outside nor the idle one
        // is killed.
        assertTrue(outside.isAlive() && idle.isAlive());
    }

    @Test
    void aGolemOutsideAnyVillageOrWithDefenceOffIsLeftAlone() throws IOException {
        ground(false);
        // Without a bell there is no village, so the golem rolls a variant but has nothing to
        // defend.
        IronGolem golem = golem(CENTER);
        zombie(CENTER.offset(0, 0, 5));
        server.tick(100);
        assertTrue(variant(golem) != null, "every golem gets a variant");
        assertNull(golem.getTarget(), "no village, nothing to defend");

        // The bell makes a village, so turning defence off is the only reason left for a vanilla
        // golem.
        level.setBlock(CENTER.offset(0, 0, -3), Blocks.BELL.defaultBlockState(), Block.UPDATE_ALL);
        // The whole file is replaced; the finally block writes an empty object and reloads, so the
        // setting does not carry over into later tests.
        Files.writeString(Host.configDir().resolve("galdalix.json"), "{\"golemVillageDefence\": false}");
        try {
            run(server.createCommandSourceStack(), "galdalix reload");
            IronGolem plain = golem(CENTER.offset(2, 0, 0));
            server.tick(100);
            assertNull(variant(plain), "defence off: vanilla golems");
            assertNull(plain.getTarget());
            assertEquals(100.0, plain.getMaxHealth(), 1e-4);
        } finally {
            Files.writeString(Host.configDir().resolve("galdalix.json"), "{}");
            run(server.createCommandSourceStack(), "galdalix reload");
        }
    }

    @Test
    void aGuardianEscortsVillagersAndAStrayGolemIsLedHome() {
        ground(true);
        IronGolem guardian = golemOf(GolemVariant.GUARDIAN, CENTER.offset(2, 0, 0));
        IronGolem standard = golemOf(GolemVariant.STANDARD, CENTER.offset(-2, 0, 0));
        // 58 blocks from the bell is past the 48-block leash, so this golem must walk back.
        IronGolem stray = golemOf(GolemVariant.STANDARD, CENTER.offset(0, 0, 58));
        // A villager 20 blocks away gives the guardian someone to escort.
        Villager walker = Scene.villager(level, CENTER.offset(20, 0, 0), null, 1);

        server.tick(400);
        assertTrue(guardian.distanceToSqr(walker) < 4.0 * 4.0,
                "the guardian walked to the villager: " + Math.sqrt(guardian.distanceToSqr(walker)));
        // The standard golem was spawned at offset -2, 0, 0, whose block centre is x -1.5, z 0.5,
        // so a squared distance under 0.01 means it did not move.
        assertTrue(standard.distanceToSqr(CENTER.getX() - 1.5, CENTER.getY(), CENTER.getZ() + 0.5) < 0.01,
                "a standard golem inside its leash stays put");
        assertTrue(stray.blockPosition().distSqr(CENTER) <= 48 * 48, "the stray walked back inside the 48-block leash");
    }
}
