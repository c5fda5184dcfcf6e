/*
 * Drives one explorer villager through a cycle kept in its RoleState: PREPARING at the table,
 * TRAVELLING between random stops at night, RETURNING home, then RESTING until daylight. Each tick
 * fixes the home point once in state.homeCenter, forces RETURNING when mustReturn holds, and then
 * runs only the handler for the current phase, so a phase change set by a handler takes effect on
 * the next tick. Rations drawn from the store in prepare are spent one per stop in travel. The
 * finds counted by survey are paid into the store by comeHome.
 */
package com.galdalix.v1_21_11_mojmap.role;

import com.galdalix.v1_21_11_mojmap.Config;
import com.galdalix.v1_21_11_mojmap.ModContent;
import com.galdalix.v1_21_11_mojmap.village.DayPhase;
import com.galdalix.v1_21_11_mojmap.village.Priority;
import com.galdalix.v1_21_11_mojmap.village.Village;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Explorer behaviour.
 *
 * <p>An explorer gears up at its expedition table, draws a supply charge from the village store
 * for rations, and sets out on the night shift. At each stop it surveys the ground nearby and
 * records what it finds as a village discovery. It turns back at daylight, when hurt, when out of
 * rations or when too far from home; back home, its finds are counted into the store.
 */
public final class ExplorerController {

    /**
     * These three tags are built from their names in the default namespace. The iron, gold and
     * copper ore tags used in describe come from BlockTags instead.
     */
    private static final TagKey<Block> COAL_ORES = TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace("coal_ores"));
    private static final TagKey<Block> DIAMOND_ORES = TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace("diamond_ores"));
    private static final TagKey<Block> REDSTONE_ORES = TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace("redstone_ores"));


    /**
     * Squared arrival distance, so an explorer has reached a stop within 6 blocks of it.
     */
    private static final double ARRIVAL_SQ = 36.0;
    /** Below this fraction of max health an explorer turns back early. */
    private static final float RETREAT_HEALTH_FRACTION = 0.6f;

    private ExplorerController() {}

    /**
     * Sleeping explorers skip the whole tick, including the return check.
     */
    public static void tick(final Villager villager, final ServerLevel world, final RoleState state, final long time) {
        final Config cfg = Config.get();
        if (villager.isSleeping()) return;

        final Village village = RoleUtil.village(villager, world, state, time);
        // Once homeCenter is set it is kept for good. It falls back to the village centre, and
        // then to the villager's own position, so an explorer with no village treats the spot of
        // its first tick as home.
        final BlockPos home = state.homeCenter != null ? state.homeCenter
                : village != null ? village.center() : villager.blockPosition();
        state.homeCenter = home;
        final DayPhase phase = DayPhase.of(world);

        // Returning is decided off the current state so a daybreak catches travelers mid-trip.
        if (mustReturn(villager, state, home, phase, cfg)) {
            state.phase = RoleState.ExplorerPhase.RETURNING;
        }

        // Only one phase handler runs per tick.
        switch (state.phase) {
            case PREPARING -> prepare(villager, world, state, village, phase, cfg, time);
            case TRAVELLING -> travel(villager, world, state, village, cfg, time);
            case RETURNING -> comeHome(villager, world, state, village, home, cfg);
            case RESTING -> rest(villager, state, home, phase);
        }
    }

    /**
     * Applies only while TRAVELLING, so an explorer that is preparing or resting is never sent
     * home by this check.
     */
    private static boolean mustReturn(final Villager villager, final RoleState state, final BlockPos home,
                                      final DayPhase phase, final Config cfg) {
        if (state.phase != RoleState.ExplorerPhase.TRAVELLING) return false;
        if (phase.isDaylight()) return true;
        // With a max health of 20 the explorer turns back once its health is below 12.
        if (villager.getHealth() < villager.getMaxHealth() * RETREAT_HEALTH_FRACTION) return true;
        if (state.rations <= 0) return true;
        // Distance cap is a backstop against wandering off indefinitely.
        return villager.blockPosition().distSqr(home) > cfg.explorerMaxDistance * cfg.explorerMaxDistance;
    }

    private static void prepare(final Villager villager, final ServerLevel world, final RoleState state,
                                final Village village, final DayPhase phase, final Config cfg, final long time) {
        final BlockPos table = RoleUtil.jobSite(villager, ModContent.EXPEDITION_TABLE);
        // Without an expedition table the explorer rests, and rest moves it back to PREPARING at
        // the next daylight, so it tries again each day.
        if (table == null) {
            state.phase = RoleState.ExplorerPhase.RESTING;
            return;
        }
        // 9.0 is the squared distance, so the villager must be within 3 blocks of the table before
        // it can draw supplies or gear up.
        if (villager.blockPosition().distSqr(table) > 9.0) {
            RoleUtil.walkToBlock(villager, table, 0.6f);
            return;
        }
        // Draw supplies from the store when out of rations.
        if (state.rations <= 0) {
            // With no village, rations are granted without cost. When the store cannot cover
            // explorerSupplyCost the explorer rests instead of leaving.
            if (village != null && !village.takeStock(cfg.explorerSupplyCost)) {
                state.phase = RoleState.ExplorerPhase.RESTING;
                state.nextThinkTick = time + 600L;
                return;
            }
            state.rations = cfg.explorerRations;
        }
        // geared is not cleared anywhere in this class, so the gear and the equip sound are
        // applied once per RoleState.
        if (!state.geared) {
            equip(villager);
            state.geared = true;
            world.playSound((Entity) null, villager.blockPosition(), SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.NEUTRAL, 0.7f, 1.0f);
        }
        // This compares declaration order in Priority, so the explorer leaves when the priority is
        // DEVELOP or any value declared after it. An explorer with no village leaves on every
        // night shift.
        if (phase.isNightShift() && (village == null || village.priority().ordinal() >= Priority.DEVELOP.ordinal())) {
            state.exploreTarget = pickTarget(villager, world, state, cfg);
            state.phase = RoleState.ExplorerPhase.TRAVELLING;
            state.nextExploreTick = time;
        }
    }

    private static void travel(final Villager villager, final ServerLevel world, final RoleState state,
                               final Village village, final Config cfg, final long time) {
        // The target can be null after an earlier trip ended, so one is picked on demand.
        if (state.exploreTarget == null) {
            state.exploreTarget = pickTarget(villager, world, state, cfg);
        }
        final BlockPos target = state.exploreTarget;
        // Each stop costs one ration. Starting with 3 rations, the explorer surveys three stops
        // and then switches to RETURNING itself.
        if (villager.blockPosition().distSqr(target) <= ARRIVAL_SQ) {
            survey(world, state, village, villager.blockPosition(), time);
            state.rations = Math.max(0, state.rations - 1);
            // No new target is picked after the last ration is spent, so comeHome starts with a
            // cleared target.
            state.exploreTarget = state.rations > 0 ? pickTarget(villager, world, state, cfg) : null;
            if (state.rations <= 0) state.phase = RoleState.ExplorerPhase.RETURNING;
            return;
        }
        RoleUtil.walkTo(villager, target, 0.65f, 4);
        RoleUtil.lookAt(villager, target);
    }

    private static void comeHome(final Villager villager, final ServerLevel world, final RoleState state,
                                 final Village village, final BlockPos home, final Config cfg) {
        // The haul is counted once the explorer is within 8 blocks of home (64 squared).
        if (villager.blockPosition().distSqr(home) > 64.0) {
            RoleUtil.walkTo(villager, home, 0.7f, 4);
            return;
        }
        // Count the haul into the store so the mayor has something to weigh.
        if (state.finds > 0 && village != null) {
            // For example, 3 finds with explorerStockPerFind of 2 add 6 to the store.
            village.addStock(state.finds * cfg.explorerStockPerFind);
            world.sendParticles(ParticleTypes.HAPPY_VILLAGER, villager.getX(), villager.getY() + 1.2, villager.getZ(), 6, 0.4, 0.4, 0.4, 0.0);
        }
        // finds is reset even when there is no village, so a haul brought back without a village
        // is dropped.
        state.finds = 0;
        state.exploreTarget = null;
        state.phase = RoleState.ExplorerPhase.RESTING;
    }

    private static void rest(final Villager villager, final RoleState state, final BlockPos home, final DayPhase phase) {
        // A resting explorer drifts back to within 20 blocks of home (400 squared) before it waits
        // for daylight.
        if (villager.blockPosition().distSqr(home) > 400.0) {
            RoleUtil.walkTo(villager, home, 0.6f, 4);
            return;
        }
        // At night a resting explorer stays RESTING, so it prepares during the day and leaves at
        // the next night shift.
        if (phase.isDaylight()) state.phase = RoleState.ExplorerPhase.PREPARING;
    }

    private static void equip(final Villager villager) {
        RoleEquipment.equip(villager, VillageRole.EXPLORER);
    }

    /** Picks a random point in the expedition ring around home, avoiding the inner radius. */
    private static BlockPos pickTarget(final Villager villager, final ServerLevel world, final RoleState state, final Config cfg) {
        final BlockPos home = state.homeCenter != null ? state.homeCenter : villager.blockPosition();
        final RandomSource random = villager.getRandom();
        final double min = cfg.explorerMinDistance;
        // The outer radius is 80% of the distance cap in mustReturn, so a chosen stop lies inside
        // the range that would force a return.
        final double max = cfg.explorerMaxDistance * 0.8;
        // Shrink the outer radius when no loaded chunk is found.
        for (double reach = max; reach >= min * 0.5; reach *= 0.5) {
            // With min 32 and max 80, the rounds are reach 80 with low 32, then reach 40 with low
            // 20, then reach 20 with low 10. Reach 10 falls below 16 and ends the search after 18
            // tries.
            final double low = Math.min(min, reach * 0.5);
            for (int i = 0; i < 6; i++) {
                final double angle = random.nextDouble() * Math.PI * 2.0;
                // The Math.max keeps the sampled band at least 1 block wide when reach is not
                // above low.
                final double radius = low + random.nextDouble() * Math.max(1.0, reach - low);
                final int x = home.getX() + (int) Math.round(Math.cos(angle) * radius);
                final int z = home.getZ() + (int) Math.round(Math.sin(angle) * radius);
                // Shifting by 4 turns block coordinates into chunk coordinates. Points in unloaded
                // chunks are skipped, so picking a target never loads a chunk.
                if (!world.hasChunk(x >> 4, z >> 4)) continue;
                // The target's y is the surface height, ignoring leaves.
                final int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                return new BlockPos(x, y, z);
            }
        }
        // If no sampled point lands in a loaded chunk, home itself becomes the stop. The explorer
        // then surveys there on arrival.
        return home;
    }

    /**
     * Samples a small neighbourhood for the first noteworthy block. It reads loaded chunks only,
     * so it never forces chunk loads.
     */
    private static void survey(final ServerLevel world, final RoleState state, final Village village,
                               final BlockPos where, final long time) {
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The grid steps by 2, giving 5 × 5 × 3 = 75 sample points around the stop. The method
        // returns on the first hit, so each stop records at most one discovery.
        for (int dx = -4; dx <= 4; dx += 2) {
            for (int dz = -4; dz <= 4; dz += 2) {
                for (int dy = -2; dy <= 2; dy += 2) {
                    cursor.set(where.getX() + dx, where.getY() + dy, where.getZ() + dz);
                    if (!world.hasChunk(cursor.getX() >> 4, cursor.getZ() >> 4)) continue;
                    final String what = describe(world.getBlockState(cursor));
                    if (what != null) {
                        state.finds++;
                        if (village != null) village.addDiscovery(cursor.immutable(), what, time);
                        return;
                    }
                }
            }
        }
        // Even with nothing notable, the stop still counts as a find.
        state.finds++;
    }

    /**
     * The ore tags are checked before the single-block matches. Any block that matches nothing
     * returns null, and survey takes null to mean keep searching.
     */
    private static String describe(final BlockState state) {
        final Block block = state.getBlock();
        if (state.is(COAL_ORES) || state.is(BlockTags.IRON_ORES) ||
                state.is(BlockTags.GOLD_ORES) || state.is(DIAMOND_ORES) ||
                state.is(BlockTags.COPPER_ORES) || state.is(REDSTONE_ORES)) {
            return "ore";
        }
        if (block == Blocks.CHEST) return "chest";
        if (block == Blocks.SPAWNER) return "spawner";
        if (block == Blocks.BELL) return "village";
        return null;
    }
}
