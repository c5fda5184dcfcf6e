/*
 * Runs one villager's expedition one tick at a time, using the phase, rations, finds, target and
 * home stored in its RoleState. tick pins a home position, forces RETURNING when a travelling
 * explorer must turn back, then runs exactly one phase handler. prepare turns village stock into
 * rations. travel spends one ration per waypoint reached, and survey adds one find at each
 * waypoint. comeHome turns finds into village stock. rest sends the explorer back to PREPARING at
 * daylight.
 */
package com.galdalix.v1_21_8_mojmap.role;

import com.galdalix.v1_21_8_mojmap.Config;
import com.galdalix.v1_21_8_mojmap.ModContent;
import com.galdalix.v1_21_8_mojmap.village.DayPhase;
import com.galdalix.v1_21_8_mojmap.village.Priority;
import com.galdalix.v1_21_8_mojmap.village.Village;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Explorer — the expedition cycle.
 *
 * <p>The cycle is prepare (taking supplies from the village stock for rations) → walk from
 * waypoint to waypoint until rations run out or the leash is reached → return → report finds to
 * the {@link Village} → rest. Daylight pulls a travelling explorer home; dropping below 60 %
 * health does the same.
 */
public final class ExplorerController {

    /** A waypoint counts as reached within this squared distance. */
    private static final double ARRIVAL_SQ = 6.0 * 6.0;
    /** Retreat at this health fraction even if rations remain. */
    private static final float RETREAT_HEALTH_FRACTION = 0.6f;

    /**
     * Holds only static methods, so no instances are made.
     */
    private ExplorerController() {
    }

    /**
     * A sleeping villager is skipped entirely, so no phase advances while it sleeps.
     */
    public static void tick(Villager villager, ServerLevel world, RoleState state, long now) {
        Config cfg = Config.get();
        if (villager.isSleeping()) {
            return;
        }
        Village village = RoleUtil.village(villager, world, state, now);
        // Home is the stored centre if one exists, else the village centre, else the villager's
        // own position; once stored it never changes here.
        BlockPos home = state.homeCenter != null ? state.homeCenter
                : village != null ? village.center() : villager.blockPosition();
        // Written back because pickTarget reads state.homeCenter and needs the same anchor on
        // later ticks.
        state.homeCenter = home;
        DayPhase phase = DayPhase.of(world);

        // While travelling, daylight, injury, empty rations or the leash mean "come home".
        if (mustReturn(villager, state, home, phase, cfg)) {
            // Set before the switch so the same tick already runs comeHome instead of another
            // travel step.
            state.phase = RoleState.ExplorerPhase.RETURNING;
        }

        // Any phase not listed falls to the empty default and does nothing this tick.
        switch (state.phase) {
            case PREPARING -> prepare(villager, world, state, village, phase, cfg, now);
            case TRAVELLING -> travel(villager, world, state, village, cfg, now);
            case RETURNING -> comeHome(villager, world, state, village, home, cfg);
            case RESTING -> rest(villager, state, home, phase);
            default -> {
            }
        }
    }

    /**
     * Only a TRAVELLING explorer can be told to return, and the checks run in order: daylight,
     * then health, then rations, then leash.
     */
    private static boolean mustReturn(Villager v, RoleState s, BlockPos home, DayPhase phase,
                                      Config cfg) {
        if (s.phase != RoleState.ExplorerPhase.TRAVELLING) {
            return false;
        }
        if (phase.isDaylight()) {
            return true;
        }
        // With 20 max health the limit is 12, so 11.9 health turns the explorer back.
        if (v.getHealth() < v.getMaxHealth() * RETREAT_HEALTH_FRACTION) {
            return true;
        }
        if (s.rations <= 0) {
            return true;
        }
        // Compares squared distances, so a 64-block leash tests distSqr against 4096.
        return v.blockPosition().distSqr(home) > cfg.explorerMaxDistance * cfg.explorerMaxDistance;
    }

    // --- phases --------------------------------------------------------

    private static void prepare(Villager v, ServerLevel world, RoleState s, Village village,
                                DayPhase phase, Config cfg, long now) {
        // Without an expedition table job site there is nothing to prepare at, so the explorer
        // rests.
        BlockPos table = RoleUtil.jobSite(v, ModContent.EXPEDITION_TABLE);
        if (table == null) {
            s.phase = RoleState.ExplorerPhase.RESTING;
            return;
        }
        // It must stand within 3 blocks of the table (squared 9) before supplies are taken.
        if (v.blockPosition().distSqr(table) > 9.0) {
            RoleUtil.walkToBlock(v, table, 0.6f);
            return;
        }
        // Rations are refilled only when empty, so a trip cut short by daylight keeps its
        // remaining rations. With no village the && short-circuits and rations are granted without
        // taking any stock.
        if (s.rations <= 0) {
            if (village != null && !village.takeStock(cfg.explorerSupplyCost)) {
                // No supplies, no expedition — rest instead of walking out unsupplied.
                s.phase = RoleState.ExplorerPhase.RESTING;
                // Sets the next think time 600 ticks ahead after a failed supply draw.
                s.nextThinkTick = now + 600L;
                return;
            }
            s.rations = cfg.explorerRations;
        }
        // geared makes the equipment and the leather sound happen once, not on every preparing
        // tick.
        if (!s.geared) {
            equip(v);
            s.geared = true;
            world.playSound((Entity) null, v.blockPosition(), SoundEvents.ARMOR_EQUIP_LEATHER.value(),
                    SoundSource.NEUTRAL, 0.7f, 1.0f);
        }
        // The explorer departs only on the night shift, and only with no village or a village
        // priority whose ordinal is at or after DEVELOP. During the day it waits at the table.
        if (phase.isNightShift()
                && (village == null || village.priority().ordinal() >= Priority.DEVELOP.ordinal())) {
            s.exploreTarget = pickTarget(v, world, s, cfg);
            s.phase = RoleState.ExplorerPhase.TRAVELLING;
            s.nextExploreTick = now;
        }
    }

    private static void travel(Villager v, ServerLevel world, RoleState s, Village village,
                               Config cfg, long now) {
        // Covers a TRAVELLING state that has no target yet.
        if (s.exploreTarget == null) {
            s.exploreTarget = pickTarget(v, world, s, cfg);
        }
        BlockPos target = s.exploreTarget;
        // Arrival means within 6 blocks (squared 36).
        if (v.blockPosition().distSqr(target) <= ARRIVAL_SQ) {
            survey(world, s, village, v.blockPosition(), now);
            // Each waypoint costs one ration, never going below zero: 3 rations leave 2 and pick a
            // new target, while 1 ration leaves 0, clears the target and starts RETURNING.
            s.rations = Math.max(0, s.rations - 1);
            s.exploreTarget = s.rations > 0 ? pickTarget(v, world, s, cfg) : null;
            if (s.rations <= 0) {
                s.phase = RoleState.ExplorerPhase.RETURNING;
            }
            return;
        }
        RoleUtil.walkTo(v, target, 0.65f, 4);
        RoleUtil.lookAt(v, target);
    }

    private static void comeHome(Villager v, ServerLevel world, RoleState s, Village village,
                                 BlockPos home, Config cfg) {
        // The report is only made within 8 blocks of home (squared 64).
        if (v.blockPosition().distSqr(home) > 64.0D) {
            RoleUtil.walkTo(v, home, 0.7f, 4);
            return;
        }
        // Report finds: each one adds to the village stock.
        if (s.finds > 0 && village != null) {
            // For example, 3 finds at 2 stock per find add 6 stock.
            village.addStock(s.finds * cfg.explorerStockPerFind);
            world.sendParticles(ParticleTypes.HAPPY_VILLAGER, v.getX(), v.getY() + 1.2D, v.getZ(),
                    6, 0.4D, 0.4D, 0.4D, 0.0D);
        }
        // Finds are cleared even when there is no village, so they are never carried into the next
        // trip.
        s.finds = 0;
        s.exploreTarget = null;
        s.phase = RoleState.ExplorerPhase.RESTING;
    }

    private static void rest(Villager v, RoleState s, BlockPos home, DayPhase phase) {
        // Resting walks back inside 20 blocks of home first. Only then can daylight restart
        // preparation.
        if (v.blockPosition().distSqr(home) > 20.0D * 20.0D) {
            RoleUtil.walkTo(v, home, 0.6f, 4);
            return;
        }
        if (phase.isDaylight()) {
            s.phase = RoleState.ExplorerPhase.PREPARING;
        }
    }

    private static void equip(Villager v) {
        RoleEquipment.equip(v, VillageRole.EXPLORER);
    }

    /** Chooses a random waypoint around home in a loaded chunk, halving the reach when none is found. */
    private static BlockPos pickTarget(Villager v, ServerLevel world, RoleState s, Config cfg) {
        // Falls back to the villager's own position when no home has been stored.
        BlockPos home = s.homeCenter != null ? s.homeCenter : v.blockPosition();
        RandomSource rng = v.getRandom();
        double min = cfg.explorerMinDistance;
        double max = cfg.explorerMaxDistance * 0.8D;
        // For example, with min 16 and max distance 64, max is 51.2. Reach then tries 51.2, 25.6
        // and 12.8 and stops before 6.4, below the 8 floor, giving 18 samples at most.
        for (double reach = max; reach >= min * 0.5D; reach *= 0.5D) {
            // The inner bound shrinks with reach: at reach 12.8, low becomes 6.4, not 16.
            double low = Math.min(min, reach * 0.5D);
            for (int attempt = 0; attempt < 6; attempt++) {
                double angle = rng.nextDouble() * Math.PI * 2.0D;
                // The radius is drawn from low to low plus at least one block, so the span never
                // collapses to zero.
                double radius = low + rng.nextDouble() * Math.max(1.0D, reach - low);
                int x = home.getX() + (int) Math.round(Math.cos(angle) * radius);
                int z = home.getZ() + (int) Math.round(Math.sin(angle) * radius);
                // Shifting block coordinates right by 4 gives chunk coordinates. Unloaded chunks
                // are skipped so no chunk load is forced.
                if (world.hasChunk(x >> 4, z >> 4)) {
                    // Y is the surface height that ignores leaves, so waypoints land on ground
                    // rather than treetops.
                    int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                    return new BlockPos(x, y, z);
                }
            }
        }
        return home; // no loaded chunk found: stay at home
    }

    /**
     * Scans a small volume around the explorer for notable blocks. Each find is worth
     * {@code explorerStockPerFind} stock on the way home.
     */
    private static void survey(ServerLevel world, RoleState s, Village village, BlockPos where, long now) {
        // Checks every second block across 9×9 horizontally and 5 vertically, 75 positions, in dx,
        // dz, dy order, and stops at the first match.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Report at most one find per stop.
        for (int dx = -4; dx <= 4; dx += 2) {
            for (int dz = -4; dz <= 4; dz += 2) {
                for (int dy = -2; dy <= 2; dy += 2) {
                    cursor.set(where.getX() + dx, where.getY() + dy, where.getZ() + dz);
                    if (!world.hasChunk(cursor.getX() >> 4, cursor.getZ() >> 4)) {
                        continue;
                    }
                    String what = describe(world.getBlockState(cursor));
                    if (what != null) {
                        s.finds++;
                        if (village != null) {
                            village.addDiscovery(cursor.immutable(), what, now);
                        }
                        return;
                    }
                }
            }
        }
        // Both exits add exactly one find, so finds always equals the number of waypoints reached.
        // Only a described block also records a discovery.
        s.finds++; // an empty stop still counts as a find
    }

    private static String describe(BlockState state) {
        Block b = state.getBlock();
        // Ores are matched by tag, so any block in those tags counts. Chests, spawners and bells
        // are matched by exact block.
        if (state.is(COAL_ORES) || state.is(BlockTags.IRON_ORES) || state.is(BlockTags.GOLD_ORES)
                || state.is(DIAMOND_ORES) || state.is(BlockTags.COPPER_ORES)
                || state.is(REDSTONE_ORES)) {
            return "ore";
        }
        if (b == Blocks.CHEST) {
            return "chest";
        }
        if (b == Blocks.SPAWNER) {
            return "spawner";
        }
        if (b == Blocks.BELL) {
            return "village";
        }
        return null;
    }

    /**
     * Block tags in the default namespace, looked up by name for the ore kinds tested in describe.
     */
    private static final TagKey<Block> COAL_ORES = TagKey.create(Registries.BLOCK,
            ResourceLocation.withDefaultNamespace("coal_ores"));
    private static final TagKey<Block> DIAMOND_ORES = TagKey.create(Registries.BLOCK,
            ResourceLocation.withDefaultNamespace("diamond_ores"));
    private static final TagKey<Block> REDSTONE_ORES = TagKey.create(Registries.BLOCK,
            ResourceLocation.withDefaultNamespace("redstone_ores"));
}
