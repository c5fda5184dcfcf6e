/*
 * Collects stateless static adapters over Minecraft calls: chunk position fields, world time,
 * knockback and damage, dye-color-to-block tables, villager creation and villager-data edits,
 * registry key lookups, block-state parsing and a command permission predicate. Villager edits
 * never mutate the data in place; each builds a new class_3850 from the current data plus the
 * changed parts and hands it to method_7195. Null profession and type keys are turned into
 * field_17051 and the plains type by the private profession() and type() helpers, so professionKey
 * and typeKey results can be passed straight back into the setters.
 */
package com.galdalix.v1_21_1_fabric.compat;

import java.util.function.Predicate;

import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1439;
import net.minecraft.class_1646;
import net.minecraft.class_1767;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2259;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2512;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_3785;
import net.minecraft.class_3850;
import net.minecraft.class_3852;
import net.minecraft.class_3854;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Wrappers around the Minecraft API calls used by the mod, so callers don't touch them directly.
 */
public final class Compat {
    private Compat() {}

    public static long chunkKey(class_1923 pos) { return pos.method_8324(); }
    public static int chunkX(class_1923 pos) { return pos.field_9181; }
    public static int chunkZ(class_1923 pos) { return pos.field_9180; }
    public static long dayTime(class_1937 level) { return level.method_8532(); }

    // The damage source is accepted for callers but not passed on.
    public static void knockback(class_1309 target, double strength, double xRatio, double zRatio, class_1282 source) {
        target.method_6005(strength, xRatio, zRatio);
    }

    public static boolean hurt(class_1309 target, class_3218 world, class_1282 source, float amount) {
        return target.method_5643(source, amount);
    }

    // --- Exhaustive dye color mappings ---
    // No default branch: an unknown color throws MatchException.
    public static class_2248 concrete(class_1767 color) {
        // Each of the sixteen class_1767 constants maps to exactly one block; bed and
        // stainedGlassPane list the cases in the same order, so adding a color means adding a case
        // to all three tables.
        return switch (color) {
            case field_7952 -> class_2246.field_10107;
            case field_7946 -> class_2246.field_10210;
            case field_7958 -> class_2246.field_10585;
            case field_7951 -> class_2246.field_10242;
            case field_7947 -> class_2246.field_10542;
            case field_7961 -> class_2246.field_10421;
            case field_7954 -> class_2246.field_10434;
            case field_7944 -> class_2246.field_10038;
            case field_7967 -> class_2246.field_10172;
            case field_7955 -> class_2246.field_10308;
            case field_7945 -> class_2246.field_10206;
            case field_7966 -> class_2246.field_10011;
            case field_7957 -> class_2246.field_10439;
            case field_7942 -> class_2246.field_10367;
            case field_7964 -> class_2246.field_10058;
            case field_7963 -> class_2246.field_10458;
        };
    }

    /**
     * Same case order as concrete(); a color missing here fails at runtime rather than falling
     * back to a default bed.
     */
    public static class_2248 bed(class_1767 color) {
        return switch (color) {
            case field_7952 -> class_2246.field_10120;
            case field_7946 -> class_2246.field_10410;
            case field_7958 -> class_2246.field_10230;
            case field_7951 -> class_2246.field_10621;
            case field_7947 -> class_2246.field_10356;
            case field_7961 -> class_2246.field_10180;
            case field_7954 -> class_2246.field_10610;
            case field_7944 -> class_2246.field_10141;
            case field_7967 -> class_2246.field_10326;
            case field_7955 -> class_2246.field_10109;
            case field_7945 -> class_2246.field_10019;
            case field_7966 -> class_2246.field_10527;
            case field_7957 -> class_2246.field_10288;
            case field_7942 -> class_2246.field_10561;
            case field_7964 -> class_2246.field_10069;
            case field_7963 -> class_2246.field_10461;
        };
    }

    public static class_2248 stainedGlassPane(class_1767 color) {
        return switch (color) {
            case field_7952 -> class_2246.field_9991;
            case field_7946 -> class_2246.field_10496;
            case field_7958 -> class_2246.field_10469;
            case field_7951 -> class_2246.field_10193;
            case field_7947 -> class_2246.field_10578;
            case field_7961 -> class_2246.field_10305;
            case field_7954 -> class_2246.field_10565;
            case field_7944 -> class_2246.field_10077;
            case field_7967 -> class_2246.field_10129;
            case field_7955 -> class_2246.field_10355;
            case field_7945 -> class_2246.field_10152;
            case field_7966 -> class_2246.field_9982;
            case field_7957 -> class_2246.field_10163;
            case field_7942 -> class_2246.field_10419;
            case field_7964 -> class_2246.field_10118;
            case field_7963 -> class_2246.field_10070;
        };
    }

    public static class_5321<class_3854> defaultVillagerType() {
        // Builds the key for "plains" in registry field_41235; type() resolves this key through
        // field_41194 whenever it is given a null key.
        return class_5321.method_29179(class_7924.field_41235, class_2960.method_60656("plains"));
    }

    // --- Entity factories + ResourceKey-returning registry lookups ---
    public static class_1439 createIronGolem(class_3218 world) {
        return class_1299.field_6147.method_5883(world);
    }

    public static class_1646 createVillager(class_3218 world) {
        return class_1299.field_6077.method_5883(world);
    }

    public static class_5321<class_3852> professionKey(class_1646 villager) {
        // Reverse lookup from the villager's current profession object to its registry key; if the
        // registry has no key for it the result is null, which setProfession and
        // setTypeAndProfession read back as field_17051.
        return class_7923.field_41195.method_29113(villager.method_7231().method_16924()).orElse(null);
    }

    public static class_5321<class_3854> typeKey(class_1646 villager) {
        // Same reverse lookup for the villager type; a null result fed back into
        // setTypeAndProfession becomes the plains type.
        return class_7923.field_41194.method_29113(villager.method_7231().method_16919()).orElse(null);
    }

    // --- Villager data accessors ---
    public static boolean isUnemployed(class_1646 villager) {
        // Compares by reference against field_17051, the same constant profession() substitutes
        // for a null key and clearProfession writes.
        return villager.method_7231().method_16924() == class_3852.field_17051;
    }

    public static int level(class_1646 villager) {
        return villager.method_7231().method_16925();
    }

    public static void setProfession(class_1646 villager, class_5321<class_3852> profession, int level) {
        class_3850 data = villager.method_7231();
        // Keeps the villager's current type and replaces only the profession and level.
        villager.method_7195(new class_3850(data.method_16919(), profession(profession), level));
    }

    public static void clearProfession(class_1646 villager) {
        class_3850 data = villager.method_7231();
        // Resets to field_17051 at level 1, keeping the current type.
        villager.method_7195(new class_3850(data.method_16919(), class_3852.field_17051, 1));
    }

    public static void setTypeAndProfession(
            class_1646 villager, class_5321<class_3854> type, class_5321<class_3852> profession, int level) {
        // Replaces type, profession and level together; passing null for both yields a plains
        // villager with profession field_17051.
        villager.method_7195(new class_3850(type(type), profession(profession), level));
    }

    // A null key means no profession.
    private static class_3852 profession(class_5321<class_3852> key) {
        return key == null ? class_3852.field_17051 : class_7923.field_41195.method_31140(key);
    }

    // A null key falls back to the plains type.
    private static class_3854 type(class_5321<class_3854> key) {
        return class_7923.field_41194.method_31140(key != null ? key : defaultVillagerType());
    }

    // --- Commands, block-state NBT, and registry lookups ---
    public static class_2960 structureId(class_3218 world, class_3195 structure) {
        // Structures are looked up through the world's own registry access (method_30349) rather
        // than the static class_7923 registries used by the other lookups.
        return world.method_30349().method_30530(class_7924.field_41246).method_10221(structure);
    }

    public static class_2680 blockStateFromNbt(class_2487 tag) {
        // The block registry's method_46771 result supplies the block lookup that method_10681
        // needs to decode the tag.
        return class_2512.method_10681(class_7923.field_41175.method_46771(), tag);
    }

    public static class_2680 parseBlockState(String text) throws Exception {
        // Parse failures surface as the declared Exception, so callers must handle them; comp_622
        // takes the block state out of the parse result.
        return class_2259.method_41957(class_7923.field_41175.method_46771(), text, false).comp_622();
    }

    // Permission level 2 (game master).
    public static Predicate<class_2168> gameMasterPermission() {
        return source -> source.method_9259(2);
    }

    public static class_2248 blockByName(class_2960 id) {
        return class_7923.field_41175.method_10223(id);
    }

    public static class_2378<class_3785> templatePools(MinecraftServer server) {
        // Template pools, like structures, come from the server's registry access (method_30611),
        // not from a static registry.
        return server.method_30611().method_30530(class_7924.field_41249);
    }

    public static class_3785 pool(class_2378<class_3785> pools, class_5321<class_3785> key) {
        return pools.method_29107(key);
    }
}
