package com.galdalix.v1_21_11_fabric.compat;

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
 * Version-compat shim.
 *
 * <p>Wraps the Minecraft calls whose names or signatures differ between game versions.
 */
public final class Compat {

  /**
   * This class holds only static helpers and is never instantiated.
   */
  private Compat() {}

  // ---- world ----

  public static long chunkKey(class_1923 pos) {
    return pos.method_8324(); // ChunkPos.toLong()
  }

  public static int chunkX(class_1923 pos) {
    return pos.field_9181;
  }

  public static int chunkZ(class_1923 pos) {
    return pos.field_9180;
  }

  /** In-world time of day — what the day/night cycle drives. */
  public static long dayTime(class_1937 level) {
    return level.method_8532(); // Level.getDayTime
  }

  /** Knock {@code target} back; {@code source} is not used in this version. */
  public static void knockback(
      class_1309 target, double strength, double dx, double dz, class_1282 source) {
    target.method_6005(strength, dx, dz); // LivingEntity.knockback(strength, dx, dz)
  }

  /** Apply {@code amount} damage (reduced by armor/effects); true if it landed. */
  public static boolean hurt(class_1309 target, class_3218 world, class_1282 source, float amount) {
    return target.method_64397(world, source, amount); // LivingEntity.hurtServer
  }

  // ---- blocks / registries ----

  /** Concrete of the given dye colour. */
  public static class_2248 concrete(class_1767 color) {
    // The switch has no default, so all sixteen colour constants must be listed; the compiler
    // rejects a missing case.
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

  /** Bed of the given colour. */
  public static class_2248 bed(class_1767 color) {
    // This switch must list the colours in the same rows as concrete(), with each row returning
    // the bed of that colour.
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

  /** Stained-glass pane of the given dye colour. */
  public static class_2248 stainedGlassPane(class_1767 color) {
    // This switch follows the same row order as concrete(), and every constant is still required.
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

  /** The default villager biome type ("plains"). */
  public static class_5321<class_3854> defaultVillagerType() {
    return class_3854.field_17073; // VillagerType.PLAINS
  }

  /** A freshly created iron golem. */
  public static class_1439 createIronGolem(class_3218 world) {
    // The cast relies on this entity type producing this class; the result is not null-checked
    // here.
    return (class_1439)
        class_1299.field_6147
            .method_5883(world, class_3730.field_16462); // IRON_GOLEM
  }

  /** A freshly created villager. */
  public static class_1646 createVillager(class_3218 world) {
    // This follows the same rule as createIronGolem, and a null result passes straight to the
    // caller.
    return (class_1646)
        class_1299.field_6077
            .method_5883(world, class_3730.field_16462); // VILLAGER
  }

  // ---- villager ----

  /** Profession key, or null when the profession holder has no key. */
  public static class_5321<class_3852> professionKey(class_1646 villager) {
    // A holder without a registry key gives null here, so callers must handle null before using
    // the key.
    return villager.method_7231().comp_3521().method_40230().orElse(null);
  }

  /** Biome villager type key, or null. */
  public static class_5321<class_3854> typeKey(class_1646 villager) {
    // The null case is the same as in professionKey; typeHolder maps a null key back to the
    // default type.
    return villager.method_7231().comp_3520().method_40230().orElse(null);
  }

  /** True when the villager holds no profession. */
  public static boolean isUnemployed(class_1646 villager) {
    // Compares against the same key that clearProfession writes and that professionHolder falls
    // back to.
    return villager.method_7231().comp_3521().method_40225(class_3852.field_17051_2);
  }

  /** Labour level (1-5). */
  public static int level(class_1646 villager) {
    // The level is returned as stored, and no clamping happens here.
    return villager.method_7231().comp_3522();
  }

  public static void setProfession(
      class_1646 villager, class_5321<class_3852> profession, int level) {
    // The data record is replaced whole rather than mutated; the biome type is carried over so
    // only profession and level change.
    class_3850 data = villager.method_7231();
    villager.method_7195(
        new class_3850(data.comp_3520(), professionHolder(profession), level));
  }

  public static void clearProfession(class_1646 villager) {
    // Clearing always resets the level to 1 and keeps the current biome type.
    class_3850 data = villager.method_7231();
    villager.method_7195(
        new class_3850(
            data.comp_3520(), professionHolder(class_3852.field_17051_2), 1));
  }

  public static void setTypeAndProfession(
      class_1646 villager,
      class_5321<class_3854> type,
      class_5321<class_3852> profession,
      int level) {
    // Both keys may be null; the holder helpers then fall back to no profession and the plains
    // type.
    villager.method_7195(
        new class_3850(typeHolder(type), professionHolder(profession), level));
  }

  private static class_6880<class_3852> professionHolder(class_5321<class_3852> key) {
    // A null key means no profession, not an error.
    var wanted = key != null ? key : class_3852.field_17051_2;
    return class_7923.field_41195.method_46747(wanted); // method_46747 = registry entry for key
  }

  private static class_6880<class_3854> typeHolder(
      class_5321<class_3854> key) {
    // A null type falls back to the plains type from defaultVillagerType().
    return class_7923.field_41194.method_46747(key != null ? key : defaultVillagerType());
  }

  // ---- structures ----

  /** Id of a structure within the server's structure registry. */
  public static class_2960 structureId(class_3218 world, class_3195 structure) {
    // Resolved through the world's registry access by key, not from a static registry field.
    return world.method_30349()
        .method_30530(class_7924.field_41246)
        .method_10221(structure);
  }

  // ---- blocks / commands ----

  /** Resolves an NBT block-state compound back to a block state. */
  public static class_2680 blockStateFromNbt(class_2487 tag) {
    return class_2512.method_10681(class_7923.field_41175, tag); // BLOCK
  }

  /** Parses a block-state string; throws if malformed. */
  public static class_2680 parseBlockState(String text) throws Exception {
    // Only the block state is kept from the parse result, and any other parsed parts are dropped.
    return class_2259.method_41957(class_7923.field_41175, text, false).comp_622(); // BLOCK, STATE
  }

  /** Game-master permission requirement for commands. */
  public static Predicate<class_2168> gameMasterPermission() {
    return class_2170.method_71774(class_2170.field_31839);
  }

  // ---- registries ----

  /** A block by id, or air when it isn't registered. */
  public static class_2248 blockByName(class_2960 id) {
    // Unregistered ids come back as air rather than null, so a caller cannot tell a missing block
    // from real air.
    return (class_2248)
        class_7923.field_41175
            .method_10223(id)
            .map(class_6880::comp_349) // Holder -> value
            .orElse(class_2246.field_10124);
  }

  /** The structure-template pool registry. */
  public static class_2378<class_3785> templatePools(
      MinecraftServer server) {
    return server
        .method_30611() // registryAccess
        .method_30530(class_7924.field_41249); // TEMPLATE_POOL
  }

  public static class_3785 pool(
      class_2378<class_3785> pools, class_5321<class_3785> key) {
    // The key is passed straight through, with no fallback for an absent pool.
    return pools.method_29107(key); // get(key)
  }
}
