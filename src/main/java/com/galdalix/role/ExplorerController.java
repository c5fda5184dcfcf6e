/*
 * Drives an explorer villager through a cycle held in RoleState.phase: it prepares at its
 * expedition table, travels to random points around home at night, comes home to hand in what it
 * found, and rests until daylight. Each travel stop surveys nearby blocks and counts one find.
 * Finds become village stock on return, at a configured amount per find. Rations, bought from
 * village stock before leaving, limit the number of stops. A trip is cut short by daylight, low
 * health, empty rations or straying too far. Home is fixed the first time it is known and kept in
 * the state.
 */
package com.galdalix.role;

import com.galdalix.Config;
import com.galdalix.ModContent;
import com.galdalix.village.DayPhase;
import com.galdalix.village.Priority;
import com.galdalix.village.Village;

import net.minecraft.class_1646;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_5819;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

public final class ExplorerController {
    /**
     * Block tags looked up by name for coal, diamond and redstone ores, checked in describe
     * alongside tags the library already provides.
     */
    private static final class_6862<class_2248> COAL_ORES =
            class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("coal_ores"));
    private static final class_6862<class_2248> DIAMOND_ORES =
            class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("diamond_ores"));
    private static final class_6862<class_2248> REDSTONE_ORES =
            class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("redstone_ores"));

    /**
     * A travel target counts as reached within 6 blocks (36 squared).
     */
    private static final double ARRIVAL_SQ = 6.0 * 6.0;
    /**
     * A travelling explorer below 60% of its maximum health turns back, for example under 12 HP
     * when the maximum is 20.
     */
    private static final float RETREAT_HEALTH_FRACTION = 0.6F;

    private ExplorerController() {}

    public static void tick(class_1646 villager, class_3218 world, RoleState state, long now) {
        Config config = Config.get();
        if (villager.method_6113()) {
            return;
        }
        Village village = RoleUtil.village(villager, world, state, now);
        // Home is the stored centre if set, else the village centre, else where the villager
        // stands now; storing it keeps that first choice on later ticks even if the village
        // changes or is gone.
        class_2338 home = state.homeCenter != null ? state.homeCenter
                : village != null ? village.center() : villager.method_24515();
        state.homeCenter = home;

        DayPhase phase = DayPhase.of(world);
        // Checked before the switch so a trip that must end is handled as returning on this same
        // tick.
        if (mustReturn(villager, state, home, phase, config)) {
            state.phase = RoleState.ExplorerPhase.RETURNING;
        }

        switch (state.phase) {
            case PREPARING -> prepare(villager, world, state, village, phase, config, now);
            case TRAVELLING -> travel(villager, world, state, village, config, now);
            case RETURNING -> comeHome(villager, world, state, village, home, config);
            case RESTING -> rest(villager, state, home, phase);
        }
    }

    /**
     * Only a travelling explorer is recalled. It returns in daylight, below the health fraction,
     * out of rations, or once farther from home than the configured maximum distance, compared as
     * squared block distances.
     */
    private static boolean mustReturn(class_1646 villager, RoleState state, class_2338 home, DayPhase phase, Config config) {
        if (state.phase != RoleState.ExplorerPhase.TRAVELLING) {
            return false;
        }
        if (phase.isDaylight()) {
            return true;
        }
        if (villager.method_6032() < villager.method_6063() * RETREAT_HEALTH_FRACTION) {
            return true;
        }
        if (state.rations <= 0) {
            return true;
        }
        return villager.method_24515().method_10262(home) > config.explorerMaxDistance * config.explorerMaxDistance;
    }

    private static void prepare(class_1646 villager, class_3218 world, RoleState state,
                                Village village, DayPhase phase, Config config, long now) {
        class_2338 table = RoleUtil.jobSite(villager, ModContent.EXPEDITION_TABLE);
        // Without an expedition table the explorer just rests.
        if (table == null) {
            state.phase = RoleState.ExplorerPhase.RESTING;
            return;
        }

        // Walks until within 3 blocks (9 squared) of the table before buying rations or gear.
        if (villager.method_24515().method_10262(table) > 9.0) {
            RoleUtil.walkToBlock(villager, table, 0.6F);
            return;
        }

        // Rations are bought only when empty, so leftovers from a cut-short trip carry over. With
        // no village they cost nothing; a village that cannot pay sends the explorer to rest with
        // nextThinkTick set 600 ticks ahead.
        if (state.rations <= 0) {
            if (village != null && !village.takeStock(config.explorerSupplyCost)) {
                state.phase = RoleState.ExplorerPhase.RESTING;
                state.nextThinkTick = now + 600;
                return;
            }
            state.rations = config.explorerRations;
        }
        // The geared flag keeps equipping to once, so later trips skip it.
        if (!state.geared) {
            equip(villager);
            state.geared = true;
            world.method_8396(null, villager.method_24515(), class_3417.field_14581.comp_349(),
                    class_3419.field_15254, 0.7F, 1.0F);
        }

        // Leaves only in the night shift, and only when there is no village or its priority is at
        // or after DEVELOP in the Priority order.
        if (phase.isNightShift() && (village == null || village.priority().ordinal() >= Priority.DEVELOP.ordinal())) {
            state.exploreTarget = pickTarget(villager, world, state, config);
            state.phase = RoleState.ExplorerPhase.TRAVELLING;
            state.nextExploreTick = now;
        }
    }

    private static void travel(class_1646 villager, class_3218 world, RoleState state,
                               Village village, Config config, long now) {
        // A target may be missing on entering travel, so one is picked lazily.
        if (state.exploreTarget == null) {
            state.exploreTarget = pickTarget(villager, world, state, config);
        }
        class_2338 target = state.exploreTarget;

        // Each arrival surveys the spot and costs one ration, and a new target is picked only
        // while rations remain; otherwise the trip turns home. For example, 3 rations give 3
        // stops.
        if (villager.method_24515().method_10262(target) <= ARRIVAL_SQ) {
            survey(world, state, village, villager.method_24515(), now);
            state.rations = Math.max(0, state.rations - 1);
            state.exploreTarget = state.rations > 0 ? pickTarget(villager, world, state, config) : null;
            if (state.rations <= 0) {
                state.phase = RoleState.ExplorerPhase.RETURNING;
            }
            return;
        }
        RoleUtil.walkTo(villager, target, 0.65F, 4);
        RoleUtil.lookAt(villager, target);
    }

    private static void comeHome(class_1646 villager, class_3218 world, RoleState state,
                                 Village village, class_2338 home, Config config) {
        // Walks until within 8 blocks of home. Finds are converted to stock only when there is a
        // village to receive them, but the count is cleared either way.
        if (villager.method_24515().method_10262(home) > 8.0 * 8.0) {
            RoleUtil.walkTo(villager, home, 0.7F, 4);
            return;
        }
        if (state.finds > 0 && village != null) {
            village.addStock(state.finds * config.explorerStockPerFind);
            world.method_65096(class_2398.field_11211, villager.method_23317(), villager.method_23318() + 1.2,
                    villager.method_23321(), 6, 0.4, 0.4, 0.4, 0.0);
        }
        state.finds = 0;
        state.exploreTarget = null;
        state.phase = RoleState.ExplorerPhase.RESTING;
    }

    private static void rest(class_1646 villager, RoleState state, class_2338 home, DayPhase phase) {
        // A resting explorer drifts back within 20 blocks of home, and only once close does
        // daylight start preparation for the next trip.
        if (villager.method_24515().method_10262(home) > 20.0 * 20.0) {
            RoleUtil.walkTo(villager, home, 0.6F, 4);
            return;
        }
        if (phase.isDaylight()) {
            state.phase = RoleState.ExplorerPhase.PREPARING;
        }
    }

    private static void equip(class_1646 villager) {
        RoleEquipment.equip(villager, VillageRole.EXPLORER);
    }

    /**
     * Picks a random surface point around home in a ring from the minimum distance out to 80% of
     * the maximum, keeping targets inside the recall distance. It tries 6 random points per
     * radius, then halves the outer radius, and falls back to home when no tried point lies in a
     * loaded chunk.
     */
    private static class_2338 pickTarget(class_1646 villager, class_3218 world, RoleState state, Config config) {
        class_2338 home = state.homeCenter != null ? state.homeCenter : villager.method_24515();
        class_5819 random = villager.method_59922();
        double min = config.explorerMinDistance;
        double max = config.explorerMaxDistance * 0.8;

        // Halve the search radius until a point in a loaded chunk is found
        for (double reach = max; reach >= min * 0.5; reach *= 0.5) {
            // With min 32 and max 100 the rings are 32 to 80, then 20 to 40, then 10 to 20, and
            // the loop stops at reach 10 since 10 is below 16; shrinking the inner edge keeps each
            // ring non-empty.
            double low = Math.min(min, reach * 0.5);
            for (int i = 0; i < 6; i++) {
                double angle = random.method_43058() * Math.PI * 2;
                // Math.max keeps the ring at least 1 block wide when the outer radius gets very
                // small.
                double radius = low + random.method_43058() * Math.max(1.0, reach - low);
                int x = home.method_10263() + (int) Math.round(Math.cos(angle) * radius);
                int z = home.method_10260() + (int) Math.round(Math.sin(angle) * radius);
                // Points in unloaded chunks are skipped because their height cannot be read; x >>
                // 4 gives the chunk even for negatives, for example x = -1 is chunk -1.
                if (!world.method_8393(x >> 4, z >> 4)) {
                    continue;
                }
                // y is the heightmap's top at that column, so the target sits on the surface
                // rather than at home's height.
                int y = world.method_8624(class_2902.class_2903.field_13203, x, z);
                return new class_2338(x, y, z);
            }
        }
        return home;
    }

    /**
     * Samples a sparse 5 by 5 by 3 grid, every second block within 4 sideways and 2 up or down, 75
     * positions in all. The first recognised block is recorded as a discovery and ends the survey.
     * A stop with no recognised block still counts one find.
     */
    private static void survey(class_3218 world, RoleState state, Village village, class_2338 where, long now) {
        class_2338.class_2339 cursor = new class_2338.class_2339();
        for (int dx = -4; dx <= 4; dx += 2) {
            for (int dz = -4; dz <= 4; dz += 2) {
                for (int dy = -2; dy <= 2; dy += 2) {
                    cursor.method_10103(where.method_10263() + dx, where.method_10264() + dy, where.method_10260() + dz);
                    if (!world.method_8393(cursor.method_10263() >> 4, cursor.method_10260() >> 4)) {
                        continue;
                    }
                    String what = describe(world.method_8320(cursor));
                    if (what != null) {
                        state.finds++;
                        if (village != null) {
                            // cursor is mutable, so an immutable copy is stored with the
                            // discovery.
                            village.addDiscovery(cursor.method_10062(), what, now);
                        }
                        return;
                    }
                }
            }
        }
        state.finds++;
    }

    /**
     * Maps a block state to a discovery label: every listed ore tag gives "ore", and three
     * specific blocks give "chest", "spawner" and "village". Anything else gives null, meaning
     * nothing worth recording.
     */
    private static String describe(class_2680 state) {
        class_2248 block = state.method_26204();
        if (state.method_26164(COAL_ORES) || state.method_26164(class_3481.field_28988)
                || state.method_26164(class_3481.field_23062)) {
            return "ore";
        }
        if (state.method_26164(DIAMOND_ORES) || state.method_26164(class_3481.field_29195)
                || state.method_26164(REDSTONE_ORES)) {
            return "ore";
        }
        if (block == class_2246.field_10034) {
            return "chest";
        }
        if (block == class_2246.field_10260) {
            return "spawner";
        }
        if (block == class_2246.field_16332) {
            return "village";
        }
        return null;
    }
}
