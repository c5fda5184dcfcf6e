/*
 * Drives one explorer villager through a phase machine kept in RoleState. It prepares at its
 * expedition table by drawing rations from village stock and putting on gear, then travels to
 * random surface points and surveys each point it reaches. It then returns home to turn its finds
 * into village stock and rests until daylight. tick resolves the home position, lets mustReturn
 * force RETURNING, then dispatches on state.phase. Each arrival spends one ration, so a trip makes
 * at most as many survey stops as it was given rations.
 */
package com.galdalix.v26_2.role;

import com.galdalix.v26_2.Config;
import com.galdalix.v26_2.ModContent;
import com.galdalix.v26_2.village.DayPhase;
import com.galdalix.v26_2.village.Priority;
import com.galdalix.v26_2.village.Village;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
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
 * Explorer — the village's long-range scout. It leaves the village carrying rations drawn from the
 * stockpile.
 *
 * <p>The loop is prepare → travel → survey → return → rest. In daylight, at low health, too far from
 * home or when rations run out, the explorer comes back and turns its finds into village stock
 * ({@code explorerStockPerFind} per find).
 */
public final class ExplorerController {

    private ExplorerController() {}

    /**
     * Coal, diamond and redstone use tags built from default-namespace ids; describe checks them
     * alongside the built-in iron, gold and copper ore tags.
     */
    private static final TagKey<Block> COAL_ORES =
            TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace("coal_ores"));
    private static final TagKey<Block> DIAMOND_ORES =
            TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace("diamond_ores"));
    private static final TagKey<Block> REDSTONE_ORES =
            TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace("redstone_ores"));

    /**
     * Arrival radius of 6 blocks, kept squared so it compares directly with distSqr.
     */
    private static final double ARRIVAL_SQ = 6.0 * 6.0;

    /**
     * Below this health fraction the explorer heads home instead of surveying.
     */
    private static final float RETREAT_HEALTH_FRACTION = 0.60F;

    /**
     * Returns early while sleeping, so no phase advances at night in bed. Once homeCenter is set
     * it is kept, so a later change of village center does not move the explorer's home.
     */
    public static void tick(Villager villager, ServerLevel world, RoleState state, long time) {
        Config cfg = Config.get();
        if (villager.isSleeping()) {
            return;
        }
        Village village = RoleUtil.village(villager, world, state, time);
        BlockPos home = state.homeCenter != null ? state.homeCenter
                : (village != null ? village.center() : villager.blockPosition());
        state.homeCenter = home;

        DayPhase phase = DayPhase.of(world);

        // Hard limits override the travelling phase.
        if (mustReturn(villager, state, home, phase, cfg)) {
            state.phase = RoleState.ExplorerPhase.RETURNING;
        }

        switch (state.phase) {
            case PREPARING -> prepare(villager, world, state, village, phase, cfg, time);
            case TRAVELLING -> travel(villager, world, state, village, cfg, time);
            case RETURNING -> comeHome(villager, world, state, village, home, cfg);
            case RESTING -> rest(villager, state, home, phase);
            // Any other phase value does nothing this tick.
            default -> { }
        }
    }

    /**
     * Checks run in order: daylight, then health below 60% of max, then empty rations, then
     * squared distance. For example, with explorerMaxDistance 128, the limit is 128 × 128 = 16384,
     * so any point more than 128 blocks away triggers a return.
     */
    private static boolean mustReturn(Villager villager, RoleState state, BlockPos home, DayPhase phase, Config cfg) {
        if (state.phase != RoleState.ExplorerPhase.TRAVELLING) {
            return false;
        }
        if (phase.isDaylight()) {
            return true;
        }
        if (villager.getHealth() < villager.getMaxHealth() * RETREAT_HEALTH_FRACTION) {
            return true;
        }
        if (state.rations <= 0) {
            return true;
        }
        return villager.blockPosition().distSqr(home) > cfg.explorerMaxDistance * cfg.explorerMaxDistance;
    }

    private static void prepare(Villager villager, ServerLevel world, RoleState state, Village village,
                                DayPhase phase, Config cfg, long time) {
        // Without an expedition table the explorer rests; rest switches back to PREPARING in
        // daylight, so the table lookup is retried then.
        BlockPos table = RoleUtil.jobSite(villager, ModContent.EXPEDITION_TABLE);
        if (table == null) {
            state.phase = RoleState.ExplorerPhase.RESTING;
            return;
        }
        // The explorer must stand within 3 blocks (3² = 9) of the table before it can draw rations
        // or gear.
        if (villager.blockPosition().distSqr(table) > 9) {
            RoleUtil.walkToBlock(villager, table, 0.6F);
            return;
        }
        // Rations are refilled only when empty. With no village they are granted without drawing
        // any stock; if the village cannot pay explorerSupplyCost, the explorer rests and
        // nextThinkTick is pushed 600 ticks ahead.
        if (state.rations <= 0) {
            if (village != null && !village.takeStock(cfg.explorerSupplyCost)) {
                // Not enough stock for rations; rest and try again later.
                state.phase = RoleState.ExplorerPhase.RESTING;
                state.nextThinkTick = time + 600L;
                return;
            }
            state.rations = cfg.explorerRations;
        }
        // The geared flag keeps equip and its sound from repeating on every preparing tick.
        if (!state.geared) {
            equip(villager);
            state.geared = true;
            world.playSound(null, villager.blockPosition(), SoundEvents.ARMOR_EQUIP_LEATHER.value(),
                    SoundSource.NEUTRAL, 0.7F, 1.0F);
        }
        // Only set out during the night shift and when the village priority allows it.
        if (phase.isNightShift() && (village == null || village.priority().ordinal() >= Priority.DEVELOP.ordinal())) {
            state.exploreTarget = pickTarget(villager, world, state, cfg);
            state.phase = RoleState.ExplorerPhase.TRAVELLING;
            // Otherwise the explorer stays in PREPARING at the table until a night shift with a
            // suitable priority.
            state.nextExploreTick = time;
        }
    }

    private static void travel(Villager villager, ServerLevel world, RoleState state, Village village,
                               Config cfg, long time) {
        if (state.exploreTarget == null) {
            state.exploreTarget = pickTarget(villager, world, state, cfg);
        }
        BlockPos target = state.exploreTarget;
        // On arrival the current position is surveyed, one ration is spent and a new target is
        // drawn while rations remain. For example, a trip that starts with 3 rations makes three
        // survey stops and then turns to RETURNING.
        if (villager.blockPosition().distSqr(target) <= ARRIVAL_SQ) {
            survey(world, state, village, villager.blockPosition(), time);
            state.rations = Math.max(0, state.rations - 1);
            state.exploreTarget = state.rations > 0 ? pickTarget(villager, world, state, cfg) : null;
            if (state.rations <= 0) {
                state.phase = RoleState.ExplorerPhase.RETURNING;
            }
            return;
        }
        RoleUtil.walkTo(villager, target, 0.65F, 4);
        RoleUtil.lookAt(villager, target);
    }

    private static void comeHome(Villager villager, ServerLevel world, RoleState state, Village village,
                                 BlockPos home, Config cfg) {
        // Finds are only cashed in within 8 blocks of home (8² = 64). For example, 4 finds with
        // explorerStockPerFind 5 add 20 stock. Without a village the finds are dropped, because
        // the counter is reset regardless.
        if (villager.blockPosition().distSqr(home) > 64) {
            RoleUtil.walkTo(villager, home, 0.7F, 4);
            return;
        }
        // Turn the finds into village stock.
        if (state.finds > 0 && village != null) {
            village.addStock(state.finds * cfg.explorerStockPerFind);
            world.sendParticles(ParticleTypes.HAPPY_VILLAGER, villager.getX(), villager.getY() + 1.2,
                    villager.getZ(), 6, 0.4, 0.4, 0.4, 0.0);
        }
        state.finds = 0;
        state.exploreTarget = null;
        state.phase = RoleState.ExplorerPhase.RESTING;
    }

    private static void rest(Villager villager, RoleState state, BlockPos home, DayPhase phase) {
        // Resting only requires being within 20 blocks of home (20² = 400). Daylight sends the
        // explorer back to PREPARING, where it waits at the table until the night shift.
        if (villager.blockPosition().distSqr(home) > 400) {
            RoleUtil.walkTo(villager, home, 0.6F, 4);
            return;
        }
        if (phase.isDaylight()) {
            state.phase = RoleState.ExplorerPhase.PREPARING;
        }
    }

    private static void equip(Villager villager) {
        RoleEquipment.equip(villager, VillageRole.EXPLORER);
    }

    /**
     * A random point within the configured distance band around home, in a loaded chunk, at surface
     * height. The range is halved when no loaded chunk is hit; falls back to home.
     */
    private static BlockPos pickTarget(Villager villager, ServerLevel world, RoleState state, Config cfg) {
        // Tries up to six random angles per distance band and halves the band's outer edge after
        // each failed band. For example, with min 32 and max distance 100, the first band spans
        // 32–80 (0.8 × 100). The second spans 20–40, because inner becomes min(32, 20). The third
        // spans 10–20, after which 10 falls below 16 (half of min) and the loop stops.
        // Math.max(1.0, …) keeps the spread positive when the band collapses. x >> 4 converts a
        // block coordinate to its chunk coordinate, and only positions in loaded chunks are
        // accepted; the height comes from the MOTION_BLOCKING_NO_LEAVES heightmap.
        BlockPos home = state.homeCenter != null ? state.homeCenter : villager.blockPosition();
        RandomSource random = villager.getRandom();
        double min = cfg.explorerMinDistance;
        double max = cfg.explorerMaxDistance * 0.8;
        for (double attemptMax = max; attemptMax >= min * 0.5; attemptMax *= 0.5) {
            double inner = Math.min(min, attemptMax * 0.5);
            for (int placed = 0; placed < 6; placed++) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                double distance = inner + random.nextDouble() * Math.max(1.0, attemptMax - inner);
                int x = home.getX() + (int) Math.round(Math.cos(angle) * distance);
                int z = home.getZ() + (int) Math.round(Math.sin(angle) * distance);
                if (!world.hasChunk(x >> 4, z >> 4)) {
                    continue;
                }
                int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                return new BlockPos(x, y, z);
            }
        }
        return home;
    }

    /**
     * Scan a small cube around the explorer for the things the village wants to remember. Reports at
     * most one find per visit.
     */
    private static void survey(ServerLevel world, RoleState state, Village village, BlockPos where, long time) {
        // Samples every second block: 5 × 5 × 3 = 75 positions across a 9 × 9 × 5 volume. The
        // first match in x-then-z-then-y order is recorded, and positions in unloaded chunks are
        // skipped.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -4; dx <= 4; dx += 2) {
            for (int dz = -4; dz <= 4; dz += 2) {
                for (int dy = -2; dy <= 2; dy += 2) {
                    cursor.set(where.getX() + dx, where.getY() + dy, where.getZ() + dz);
                    if (!world.hasChunk(cursor.getX() >> 4, cursor.getZ() >> 4)) {
                        continue;
                    }
                    BlockState block = world.getBlockState(cursor);
                    String kind = describe(block);
                    if (kind != null) {
                        state.finds++;
                        if (village != null) {
                            village.addDiscovery(cursor.immutable(), kind, time);
                        }
                        // Returning here skips the trailing increment, so every survey visit adds
                        // exactly one find, whether or not a notable block was found.
                        return;
                    }
                }
            }
        }
        // Nothing notable, but the walk still counts as a survey.
        state.finds++;
    }

    /**
     * The discovery category for a block, or {@code null} if it is not worth reporting: ores, chests,
     * spawners and village bells.
     */
    private static String describe(BlockState state) {
        // Ore tags are tested first; chest, spawner and bell are matched by block identity, so
        // only those exact blocks count.
        Block block = state.getBlock();
        if (state.is(COAL_ORES) || state.is(BlockTags.IRON_ORES) || state.is(BlockTags.GOLD_ORES)
                || state.is(DIAMOND_ORES) || state.is(BlockTags.COPPER_ORES) || state.is(REDSTONE_ORES)) {
            return "ore";
        }
        if (block == Blocks.CHEST) {
            return "chest";
        }
        if (block == Blocks.SPAWNER) {
            return "spawner";
        }
        if (block == Blocks.BELL) {
            return "village";
        }
        return null;
    }
}
