/*
 * Runs a villager's night-exploration cycle as a four-phase state machine stored in RoleState:
 * resting near home until daylight, preparing at the expedition table, travelling between random
 * surface targets, and returning to bank finds. tick resolves and latches the home centre, lets
 * mustReturn cut a trip short, then dispatches on the phase. Each arrival at a target surveys
 * nearby blocks, logs a discovery on the village and spends one ration. Rations are drawn from
 * village stock at the bench. Finds are converted back into stock on return.
 */
package com.galdalix.v1_21_1_mojmap.role;

import com.galdalix.v1_21_1_mojmap.Config;
import com.galdalix.v1_21_1_mojmap.ModContent;
import com.galdalix.v1_21_1_mojmap.village.DayPhase;
import com.galdalix.v1_21_1_mojmap.village.Priority;
import com.galdalix.v1_21_1_mojmap.village.Village;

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
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Night explorer. On expedition it journeys out up to {@code explorerMaxDistance},
 * surveying points of interest (ores, chests, spawners, outlying villages) into the
 * village's discovery log, then returns. It turns back early on daylight, low health,
 * exhausted rations or going too far from home.
 */
public final class ExplorerController {
    /**
     * Holds static methods only and is never instantiated.
     */
    private ExplorerController() {}

    /**
     * Vanilla block tags looked up by id so that describe can match every ore variant, deepslate
     * ones included.
     */
    private static final TagKey<Block> COAL_ORES =
        TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("coal_ores"));
    private static final TagKey<Block> DIAMOND_ORES =
        TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("diamond_ores"));
    private static final TagKey<Block> REDSTONE_ORES =
        TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("redstone_ores"));

    /**
     * Squared so it can be compared with distSqr directly: a target counts as reached within 6
     * blocks, that is 36.
     */
    private static final double ARRIVAL_SQ = 6.0 * 6.0;
    /**
     * With 20 max health, a traveller below 12 health turns back.
     */
    private static final float RETREAT_HEALTH_FRACTION = 0.6F;

    /**
     * Reads and writes the shared RoleState, so the phase a villager is in carries over between
     * calls.
     */
    public static void tick(Villager villager, ServerLevel level, RoleState st, long now) {
        Config cfg = Config.get();
        // A sleeping explorer does nothing, and its phase stays as it is until it wakes.
        if (villager.isSleeping()) return;

        Village v = RoleUtil.village(villager, level, st, now);
        // Once homeCenter is set it is kept, so home stays fixed even if the village later
        // resolves to null or moves.
        BlockPos home = (st.homeCenter != null) ? st.homeCenter
                : (v != null ? v.center() : villager.blockPosition());
        st.homeCenter = home;
        DayPhase phase = DayPhase.of(level);

        // Daylight, low health, exhausted rations or overreach all force a return home.
        if (mustReturn(villager, st, home, phase, cfg)) {
            st.phase = RoleState.ExplorerPhase.RETURNING;
        }

        switch (st.phase) {
            case PREPARING -> prepare(villager, level, st, v, phase, cfg, now);
            case TRAVELLING -> travel(villager, level, st, v, cfg, now);
            case RETURNING -> comeHome(villager, level, st, v, home, cfg);
            case RESTING -> rest(villager, st, home, phase);
        }
    }

    private static boolean mustReturn(Villager villager, RoleState st, BlockPos home,
                                     DayPhase phase, Config cfg) {
        // Only a trip in progress can be cut short; the other phases handle their own transitions.
        if (st.phase != RoleState.ExplorerPhase.TRAVELLING) return false;
        if (phase.isDaylight()) return true;
        if (villager.getHealth() < villager.getMaxHealth() * RETREAT_HEALTH_FRACTION) return true;
        if (st.rations <= 0) return true;
        // Both sides are squared: with a max distance of 100, the trip ends beyond 10000 squared
        // blocks from home.
        return villager.blockPosition().distSqr(home)
            > cfg.explorerMaxDistance * cfg.explorerMaxDistance;
    }

    private static void prepare(Villager villager, ServerLevel level, RoleState st, Village v,
                                DayPhase phase, Config cfg, long now) {
        BlockPos bench = RoleUtil.jobSite(villager, ModContent.EXPEDITION_TABLE);
        // Without an expedition table the villager goes back to resting and tries again from
        // there.
        if (bench == null) { st.phase = RoleState.ExplorerPhase.RESTING; return; }

        if (villager.blockPosition().distSqr(bench) > 3.0 * 3.0) {
            RoleUtil.walkToBlock(villager, bench, 0.6F);
            return;
        }

        // Draw rations from the village stock once at the bench.
        if (st.rations <= 0) {
            // Without a village, rations are granted at no stock cost; if the village cannot pay,
            // the explorer rests and nextThinkTick is pushed 600 ticks ahead.
            if (v != null && !v.takeStock(cfg.explorerSupplyCost)) {
                st.phase = RoleState.ExplorerPhase.RESTING;
                st.nextThinkTick = now + 600L;
                return;
            }
            // Rations are drawn only when the last batch is spent, so a villager who waits at the
            // bench for nightfall is not charged again.
            st.rations = cfg.explorerRations;
        }
        // The geared flag keeps the equip sound and gear setup to a single time per villager
        // state.
        if (!st.geared) {
            equip(villager);
            st.geared = true;
            level.playSound(null, villager.blockPosition(), SoundEvents.ARMOR_EQUIP_LEATHER.value(),
                SoundSource.NEUTRAL, 0.7F, 1.0F);
        }

        // Set out at night when the village priority allows it.
        if (phase.isNightShift() && (v == null || v.priority().ordinal() >= Priority.DEVELOP.ordinal())) {
            st.exploreTarget = pickTarget(villager, level, st, cfg);
            st.phase = RoleState.ExplorerPhase.TRAVELLING;
            st.nextExploreTick = now;
        }
    }

    private static void travel(Villager villager, ServerLevel level, RoleState st, Village v,
                               Config cfg, long now) {
        // Covers a TRAVELLING state that has no target, such as one entered before a target was
        // picked.
        if (st.exploreTarget == null) st.exploreTarget = pickTarget(villager, level, st, cfg);
        BlockPos target = st.exploreTarget;

        if (villager.blockPosition().distSqr(target) <= ARRIVAL_SQ) {
            survey(level, st, v, villager.blockPosition(), now);
            // Every arrival costs one ration, whether or not the survey found anything.
            st.rations = Math.max(0, st.rations - 1);
            // Press outwards while rations last, then turn home.
            st.exploreTarget = (st.rations > 0) ? pickTarget(villager, level, st, cfg) : null;
            if (st.rations <= 0) st.phase = RoleState.ExplorerPhase.RETURNING;
            return;
        }
        RoleUtil.walkTo(villager, target, 0.65F, 4);
        RoleUtil.lookAt(villager, target);
    }

    private static void comeHome(Villager villager, ServerLevel level, RoleState st, Village v,
                                 BlockPos home, Config cfg) {
        // Keeps walking until within 8 blocks of home; only then are finds banked and the phase
        // reset.
        if (villager.blockPosition().distSqr(home) > 8.0 * 8.0) {
            RoleUtil.walkTo(villager, home, 0.7F, 4);
            return;
        }
        // Bank the finds into the village stock.
        if (st.finds > 0 && v != null) {
            // For example, 3 finds at 2 stock per find add 6 stock. Without a village the finds
            // are dropped.
            v.addStock(st.finds * cfg.explorerStockPerFind);
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                villager.getX(), villager.getY() + 1.2, villager.getZ(),
                6, 0.4, 0.4, 0.4, 0.0);
        }
        st.finds = 0;
        st.exploreTarget = null;
        st.phase = RoleState.ExplorerPhase.RESTING;
    }

    private static void rest(Villager villager, RoleState st, BlockPos home, DayPhase phase) {
        // Rests anywhere within 20 blocks of home, then starts preparing when daylight comes, and
        // goes to the bench to wait for night.
        if (villager.blockPosition().distSqr(home) > 20.0 * 20.0) {
            RoleUtil.walkTo(villager, home, 0.6F, 4);
            return;
        }
        if (phase.isDaylight()) st.phase = RoleState.ExplorerPhase.PREPARING;
    }

    // --- helpers -----------------------------------------------------------------------

    private static void equip(Villager villager) {
        RoleEquipment.equip(villager, VillageRole.EXPLORER);
    }

    /**
     * Picks a random horizontal point around the home centre, standing on the surface,
     * retrying at a halved reach when the candidates are unloaded. Falls back to home.
     */
    private static BlockPos pickTarget(Villager villager, ServerLevel level, RoleState st, Config cfg) {
        // Uses the latched home when there is one, so targets ring the village rather than the
        // villager.
        BlockPos home = (st.homeCenter != null) ? st.homeCenter : villager.blockPosition();
        RandomSource r = villager.getRandom();
        double near = cfg.explorerMinDistance;
        double far = cfg.explorerMaxDistance * 0.8; // bias inward of the hard limit
        // Reach halves each round. With a min of 32 and a max of 100, the rounds sample distances
        // 32–80, 20–40 and 10–20, then stop once reach drops below 16.
        for (double reach = far; reach >= near * 0.5; reach *= 0.5) {
            double low = Math.min(near, reach * 0.5);
            for (int i = 0; i < 6; i++) {
                double theta = r.nextDouble() * Math.PI * 2.0;
                // Math.max keeps the span at least one block when reach and low nearly meet.
                double dist = low + r.nextDouble() * Math.max(1.0, reach - low);
                int tx = home.getX() + (int) Math.round(Math.cos(theta) * dist);
                int tz = home.getZ() + (int) Math.round(Math.sin(theta) * dist);
                // Shifting by 4 turns block coordinates into chunk coordinates; candidates in
                // unloaded chunks are skipped rather than loaded.
                if (!level.hasChunk(tx >> 4, tz >> 4)) continue;
                // Takes the top solid surface, ignoring leaves, so the target sits on the ground
                // and not in a canopy.
                int ty = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, tx, tz);
                return new BlockPos(tx, ty, tz);
            }
        }
        // Reached only when every candidate in every round fell in an unloaded chunk.
        return home;
    }

    /** Scans a small volume around {@code where} for points of interest and logs the first find. */
    private static void survey(ServerLevel level, RoleState st, Village v, BlockPos where, long now) {
        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
        String found = null;
        scan:
        for (int dx = -4; dx <= 4; dx += 2) {
            for (int dz = -4; dz <= 4; dz += 2) {
                for (int dy = -2; dy <= 2; dy += 2) {
                    cur.set(where.getX() + dx, where.getY() + dy, where.getZ() + dz);
                    if (!level.hasChunk(cur.getX() >> 4, cur.getZ() >> 4)) continue;
                    String kind = describe(level.getBlockState(cur));
                    // After the labelled break, cur still holds the matching position that is
                    // logged below.
                    if (kind != null) { found = kind; break scan; }
                }
            }
        }
        if (found != null) {
            // Both branches add one find, so each survey is worth one find of stock. Only a real
            // match is recorded as a discovery.
            st.finds++;
            if (v != null) v.addDiscovery(cur.immutable(), found, now);
        } else {
            st.finds++; // an uneventful sweep still counts as work done
        }
    }

    private static String describe(BlockState state) {
        Block b = state.getBlock();
        if (state.is(COAL_ORES) || state.is(BlockTags.IRON_ORES) || state.is(BlockTags.GOLD_ORES)
                || state.is(DIAMOND_ORES) || state.is(BlockTags.COPPER_ORES) || state.is(REDSTONE_ORES)) {
            return "ore";
        }
        // Only the plain chest block counts; other chest types give no match.
        if (b == Blocks.CHEST) return "chest";
        if (b == Blocks.SPAWNER) return "spawner";
        // A bell is taken as the sign of another village.
        if (b == Blocks.BELL) return "village";
        return null;
    }
}
