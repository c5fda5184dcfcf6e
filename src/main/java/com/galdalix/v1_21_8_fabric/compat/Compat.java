/*
 * Gives the rest of the mod one stable set of static calls for a game API whose spelling differs
 * between versions. It covers chunk coordinates, level time, knockback and damage, colour-to-block
 * tables, villager creation and villager-data edits, registry lookups, block-state parsing, a
 * command permission check and template pools. The class holds no state, so every call stands
 * alone. Villager data is never changed in place: each setter reads the current data, builds a new
 * record from registry holders and installs it as a whole. A null profession or type key falls
 * back to a default.
 */
package com.galdalix.v1_21_8_fabric.compat;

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
import net.minecraft.class_2170;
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
import net.minecraft.class_3730;
import net.minecraft.class_3785;
import net.minecraft.class_3850;
import net.minecraft.class_3852;
import net.minecraft.class_3854;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Narrow adapters over the Minecraft API, so callers do not depend on the
 * per-version spelling of these calls.
 */
public final class Compat {
    /**
     * A private constructor keeps the class from being instantiated, since all members are static.
     */
    private Compat() {}

    // ---- chunk positions ----

    public static long chunkKey(final class_1923 pos) {
        // Delegates to the position's own method instead of combining chunkX and chunkZ here, so
        // the key follows the game's encoding for the same chunk.
        return pos.method_8324();
    }

    public static int chunkX(final class_1923 pos) {
        return pos.field_9181;
    }

    public static int chunkZ(final class_1923 pos) {
        return pos.field_9180;
    }

    // ---- level time ----

    public static long dayTime(final class_1937 level) {
        // Returns the raw time counter with no reduction applied, so callers wanting a point
        // within the day must take the remainder themselves.
        return level.method_8532();
    }

    // ---- knockback and damage; the damage source is accepted but not passed to knockback ----

    public static void knockback(final class_1309 entity,
                                 final double kb, final double dx, final double dz,
                                 final class_1282 source) {
        // The source argument is dropped: only strength and the two direction components reach the
        // entity, so a different source does not change the push.
        entity.method_6005(kb, dx, dz);
    }

    public static boolean hurt(final class_1309 entity, final class_3218 level, final class_1282 source, final float amount) {
        // Passes back the entity's boolean result unchanged, so callers can tell whether the
        // damage went through.
        return entity.method_64397(level, source, amount);
    }

    // ---- per-colour blocks ----

    public static class_2248 concrete(final class_1767 color) {
        // A switch expression over every colour constant with no default branch. A null colour
        // throws NullPointerException, and a constant missing from the cases would fail to compile
        // or throw at run time.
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
     * Lists the cases in the same colour order as concrete, so a new colour needs a case added in
     * all three tables.
     */
    public static class_2248 bed(final class_1767 color) {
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

    /**
     * Follows the same exhaustive pattern as the two tables above, with no default, so a missing
     * colour surfaces as an error rather than a silent fallback.
     */
    public static class_2248 stainedGlassPane(final class_1767 color) {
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

    // ---- default villager type key ----

    public static class_5321<class_3854> defaultVillagerType() {
        // Returns a registry key, not a holder; typeHolder turns it into a holder when villager
        // data is rebuilt.
        return class_3854.field_17073;
    }

    // ---- entity creation ----

    public static class_1439 createIronGolem(final class_3218 level) {
        // Both creation helpers pass the same spawn-reason constant and cast the created entity to
        // the expected class.
        return (class_1439) class_1299.field_6147.method_5883(level, class_3730.field_16462);
    }

    public static class_1646 createVillager(final class_3218 level) {
        return (class_1646) class_1299.field_6077.method_5883(level, class_3730.field_16462);
    }

    // ---- villager data: profession and type are registry keys ----

    public static class_5321<class_3852> professionKey(final class_1646 villager) {
        // profession holder -> its registry key, or null when unbound
        return villager.method_7231().comp_3521().method_40230().orElse(null);
    }

    public static class_5321<class_3854> typeKey(final class_1646 villager) {
        // type holder -> its registry key, or null when unbound
        return villager.method_7231().comp_3520().method_40230().orElse(null);
    }

    /**
     * Tests the profession holder against the NONE key, the same key professionHolder uses for a
     * null profession.
     */
    public static boolean isUnemployed(final class_1646 villager) {
        // profession is NONE
        return villager.method_7231().comp_3521().method_40225(class_3852.field_17051_2);
    }

    public static int level(final class_1646 villager) {
        return villager.method_7231().comp_3522(); // villager level
    }

    public static void setProfession(
            final class_1646 villager,
            final class_5321<class_3852> profession,
            final int level) {
        // Reads the current data first so that the villager's type is carried into the new record;
        // only profession and level change.
        final class_3850 data = villager.method_7231();
        villager.method_7195(new class_3850(
                data.comp_3520(), professionHolder(profession), level));
    }

    public static void clearProfession(final class_1646 villager) {
        // Resets the level to 1 along with the profession, keeping the type from the current data.
        final class_3850 data = villager.method_7231();
        villager.method_7195(new class_3850(
                data.comp_3520(), professionHolder(class_3852.field_17051_2),
                1));
    }

    public static void setTypeAndProfession(
            final class_1646 villager,
            final class_5321<class_3854> type,
            final class_5321<class_3852> profession,
            final int level) {
        // Unlike setProfession, this replaces the type as well, so nothing from the villager's
        // current data survives.
        villager.method_7195(new class_3850(
                typeHolder(type), professionHolder(profession), level));
    }

    private static class_6880<class_3852> professionHolder(
            final class_5321<class_3852> key) {
        // A null key maps to NONE, so a caller can clear the profession through setProfession; for
        // example, setProfession(v, null, 3) yields NONE at level 3.
        final class_5321<class_3852> wanted =
                key != null ? key : class_3852.field_17051_2;
        return class_7923.field_41195.method_46747(wanted);
    }

    private static class_6880<class_3854> typeHolder(
            final class_5321<class_3854> key) {
        // A null type falls back to defaultVillagerType, mirroring the profession fallback above.
        return class_7923.field_41194.method_46747(
                key != null ? key : defaultVillagerType());
    }

    // ---- structure id from the level's structure registry ----

    public static class_2960 structureId(
            final class_3218 level,
            final class_3195 structure) {
        // Reads the structure registry from the level's registry access, not from the static
        // registries used elsewhere in this class.
        return level.method_30349().method_30530(class_7924.field_41246).method_10221(structure);
    }

    // ---- block states and command permissions ----

    public static class_2680 blockStateFromNbt(final class_2487 t) {
        return class_2512.method_10681(class_7923.field_41175, t);
    }

    public static class_2680 parseBlockState(final String text) throws Exception {
        // Any parse failure propagates through the throws clause; comp_622 picks the block state
        // out of the parse result.
        return class_2259.method_41957(class_7923.field_41175, text, false).comp_622();
    }

    public static Predicate<class_2168> gameMasterPermission() {
        // Builds the predicate by passing level 2 to the game's permission-predicate factory.
        return class_2170.method_71774(2);
    }

    // ---- name-based block lookup; a missing block falls back to air ----

    public static class_2248 blockByName(final class_2960 name) {
        // An unknown name maps to the air block, so callers get a block back and need no null
        // check.
        return class_7923.field_41175
                .method_10223(name).map(class_6880::comp_349)
                .orElse(class_2246.field_10124);
    }

    // ---- template pools from the server's pool registry ----

    public static class_2378<class_3785> templatePools(
            final MinecraftServer server) {
        return server.method_30611().method_30530(class_7924.field_41249);
    }

    public static class_3785 pool(
            final class_2378<class_3785> registry,
            final class_5321<class_3785> key) {
        // Takes the registry as an argument, so a caller can fetch it once through templatePools
        // and reuse it for many keys.
        return registry.method_29107(key);
    }

}
