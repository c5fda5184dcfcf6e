/*
 * Wraps version-specific game calls behind static helpers, so callers pass plain inputs and get
 * back blocks, entities, registry entries and villager data. The class holds no state. The
 * villager setters rebuild a whole VillagerData from a type holder, a profession holder and a
 * level. They resolve keys through the built-in registries, and a null key falls back to the
 * no-profession or plains default. Structures and template pools are looked up through the level's
 * or the server's registry access instead.
 */
package com.galdalix.v1_21_8_mojmap.compat;

import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

/**
 * Small version-specific helpers around the Mojang API. Keeping them here lets the rest of the code
 * stay independent of the exact game API.
 */
public final class Compat {
    /**
     * Private so the class stays a holder of static helpers with no instances.
     */
    private Compat() {
    }

    // --- ChunkPos ---

    /** Packed long key for a chunk. */
    public static long chunkKey(ChunkPos pos) {
        // Combines the chunk's x and z into one long, so equal positions give equal keys for use
        // in maps and sets.
        return pos.toLong();
    }

    public static int chunkX(ChunkPos pos) {
        // These are chunk coordinates, not block coordinates.
        return pos.x;
    }

    public static int chunkZ(ChunkPos pos) {
        return pos.z;
    }

    // --- Level ---

    public static long dayTime(Level level) {
        // The counter keeps growing across days, so the time within one day is this value modulo
        // 24000.
        return level.getDayTime();
    }

    // --- LivingEntity ---

    public static void knockback(LivingEntity target, double strength, double x, double z, DamageSource source) {
        target.knockback(strength, x, z);
    }

    public static boolean hurt(LivingEntity target, ServerLevel world, DamageSource source, float amount) {
        // Server-side damage needs the level; the boolean is the game's answer to whether the hit
        // took effect.
        return target.hurtServer(world, source, amount);
    }

    // --- DyeColor to block ---

    public static Block concrete(DyeColor color) {
        // The switch covers every dye color and has no default, so a new enum constant would fail
        // to compile rather than fall back silently. The bed and pane tables below follow the same
        // rule.
        return switch (color) {
            case WHITE -> Blocks.WHITE_CONCRETE;
            case ORANGE -> Blocks.ORANGE_CONCRETE;
            case MAGENTA -> Blocks.MAGENTA_CONCRETE;
            case LIGHT_BLUE -> Blocks.LIGHT_BLUE_CONCRETE;
            case YELLOW -> Blocks.YELLOW_CONCRETE;
            case LIME -> Blocks.LIME_CONCRETE;
            case PINK -> Blocks.PINK_CONCRETE;
            case GRAY -> Blocks.GRAY_CONCRETE;
            case LIGHT_GRAY -> Blocks.LIGHT_GRAY_CONCRETE;
            case CYAN -> Blocks.CYAN_CONCRETE;
            case PURPLE -> Blocks.PURPLE_CONCRETE;
            case BLUE -> Blocks.BLUE_CONCRETE;
            case BROWN -> Blocks.BROWN_CONCRETE;
            case GREEN -> Blocks.GREEN_CONCRETE;
            case RED -> Blocks.RED_CONCRETE;
            case BLACK -> Blocks.BLACK_CONCRETE;
        };
    }

    public static Block bed(DyeColor color) {
        return switch (color) {
            case WHITE -> Blocks.WHITE_BED;
            case ORANGE -> Blocks.ORANGE_BED;
            case MAGENTA -> Blocks.MAGENTA_BED;
            case LIGHT_BLUE -> Blocks.LIGHT_BLUE_BED;
            case YELLOW -> Blocks.YELLOW_BED;
            case LIME -> Blocks.LIME_BED;
            case PINK -> Blocks.PINK_BED;
            case GRAY -> Blocks.GRAY_BED;
            case LIGHT_GRAY -> Blocks.LIGHT_GRAY_BED;
            case CYAN -> Blocks.CYAN_BED;
            case PURPLE -> Blocks.PURPLE_BED;
            case BLUE -> Blocks.BLUE_BED;
            case BROWN -> Blocks.BROWN_BED;
            case GREEN -> Blocks.GREEN_BED;
            case RED -> Blocks.RED_BED;
            case BLACK -> Blocks.BLACK_BED;
        };
    }

    public static Block stainedGlassPane(DyeColor color) {
        return switch (color) {
            case WHITE -> Blocks.WHITE_STAINED_GLASS_PANE;
            case ORANGE -> Blocks.ORANGE_STAINED_GLASS_PANE;
            case MAGENTA -> Blocks.MAGENTA_STAINED_GLASS_PANE;
            case LIGHT_BLUE -> Blocks.LIGHT_BLUE_STAINED_GLASS_PANE;
            case YELLOW -> Blocks.YELLOW_STAINED_GLASS_PANE;
            case LIME -> Blocks.LIME_STAINED_GLASS_PANE;
            case PINK -> Blocks.PINK_STAINED_GLASS_PANE;
            case GRAY -> Blocks.GRAY_STAINED_GLASS_PANE;
            case LIGHT_GRAY -> Blocks.LIGHT_GRAY_STAINED_GLASS_PANE;
            case CYAN -> Blocks.CYAN_STAINED_GLASS_PANE;
            case PURPLE -> Blocks.PURPLE_STAINED_GLASS_PANE;
            case BLUE -> Blocks.BLUE_STAINED_GLASS_PANE;
            case BROWN -> Blocks.BROWN_STAINED_GLASS_PANE;
            case GREEN -> Blocks.GREEN_STAINED_GLASS_PANE;
            case RED -> Blocks.RED_STAINED_GLASS_PANE;
            case BLACK -> Blocks.BLACK_STAINED_GLASS_PANE;
        };
    }

    // --- VillagerData: Holder-based profession/type ---

    public static ResourceKey<VillagerType> defaultVillagerType() {
        // Used by typeHolder whenever a caller passes a null type key.
        return VillagerType.PLAINS;
    }

    // --- Entity factories ---

    public static IronGolem createIronGolem(ServerLevel world) {
        // create only builds the entity; it is not placed or added to the level here, and the game
        // may return null.
        return EntityType.IRON_GOLEM.create(world, EntitySpawnReason.COMMAND);
    }

    public static Villager createVillager(ServerLevel world) {
        return EntityType.VILLAGER.create(world, EntitySpawnReason.COMMAND);
    }

    public static ResourceKey<VillagerProfession> professionKey(Villager villager) {
        // unwrapKey is empty for a holder with no registry key, so this returns null in that case
        // rather than throwing.
        return villager.getVillagerData().profession().unwrapKey().orElse(null);
    }

    public static ResourceKey<VillagerType> typeKey(Villager villager) {
        return villager.getVillagerData().type().unwrapKey().orElse(null);
    }

    public static boolean isUnemployed(Villager villager) {
        // Compares the profession holder against the built-in no-profession key.
        return villager.getVillagerData().profession().is(VillagerProfession.NONE);
    }

    public static int level(Villager villager) {
        // This is the trade level stored in the villager data; clearProfession resets it to 1.
        return villager.getVillagerData().level();
    }

    /** Sets (or promotes) a villager's profession, keeping its current type. */
    public static void setProfession(Villager villager, ResourceKey<VillagerProfession> profession, int level) {
        // The current data is read first so its type holder can be reused. The level is taken as
        // given, with no range check. A null profession becomes the no-profession entry, so
        // setProfession(v, null, 2) gives an unemployed villager at level 2.
        VillagerData data = villager.getVillagerData();
        villager.setVillagerData(new VillagerData(data.type(), professionHolder(profession), level));
    }

    /** Strips a villager's profession (demotion) but keeps its biome type. */
    public static void clearProfession(Villager villager) {
        VillagerData data = villager.getVillagerData();
        // Demotion also resets the level to 1.
        villager.setVillagerData(new VillagerData(data.type(), professionHolder(VillagerProfession.NONE), 1));
    }

    public static void setTypeAndProfession(Villager villager, ResourceKey<VillagerType> type,
            ResourceKey<VillagerProfession> profession, int level) {
        // Both holders are replaced: a null type becomes plains and a null profession becomes no
        // profession.
        villager.setVillagerData(new VillagerData(typeHolder(type), professionHolder(profession), level));
    }

    private static Holder<VillagerProfession> professionHolder(ResourceKey<VillagerProfession> key) {
        ResourceKey<VillagerProfession> wanted = key != null ? key : VillagerProfession.NONE;
        // getOrThrow throws when the key is not in the registry, for example a mod profession
        // whose registration has not run.
        return BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(wanted);
    }

    private static Holder<VillagerType> typeHolder(ResourceKey<VillagerType> key) {
        // Same fallback pattern as professionHolder, and it throws the same way for an
        // unregistered type key.
        return BuiltInRegistries.VILLAGER_TYPE.getOrThrow(key != null ? key : defaultVillagerType());
    }

    // --- Registries/lookups ---

    public static ResourceLocation structureId(ServerLevel world, Structure structure) {
        // getKey yields null when this structure instance is not an entry of the level's structure
        // registry.
        return world.registryAccess().lookupOrThrow(Registries.STRUCTURE).getKey(structure);
    }

    public static BlockState blockStateFromNbt(CompoundTag tag) {
        // Block names in the tag are resolved against the built-in block registry.
        return NbtUtils.readBlockState(BuiltInRegistries.BLOCK, tag);
    }

    /** Parses a {@code /setblock}-style block state string ("minecraft:oak_stairs[facing=north]"). */
    public static BlockState parseBlockState(String text) throws Exception {
        // The false argument disallows block-entity NBT, so input such as a chest with braces
        // fails. Parse errors surface as the declared Exception.
        return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, text, false).blockState();
    }

    /** Command permission requirement equivalent to vanilla op level 2. */
    public static Predicate<CommandSourceStack> gameMasterPermission() {
        return Commands.hasPermission(2);
    }

    public static net.minecraft.world.level.block.Block blockByName(ResourceLocation id) {
        // An unknown or misspelled id yields air instead of throwing, so callers must treat air as
        // possibly meaning "not found".
        return BuiltInRegistries.BLOCK.get(id).map(Holder::value).orElse(Blocks.AIR);
    }

    /** The server's jigsaw template pool registry. */
    public static Registry<StructureTemplatePool> templatePools(MinecraftServer server) {
        // Throws if the server has no template pool registry.
        return server.registryAccess().lookupOrThrow(Registries.TEMPLATE_POOL);
    }

    public static StructureTemplatePool pool(Registry<StructureTemplatePool> pools,
            ResourceKey<StructureTemplatePool> key) {
        // getValue returns null for a key that is not registered, so callers must check the
        // result.
        return pools.getValue(key);
    }
}
