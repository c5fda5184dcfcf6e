/*
 * Thin static wrappers around Minecraft calls, so callers reach chunk coordinates, day time,
 * damage and knockback, dye-coloured blocks, villager creation and data, and registry lookups
 * through one class. The class holds no state, and each method forwards to a single game call or a
 * fixed lookup. The villager setters never change the data in place: they build a new VillagerData
 * from the parts to keep and the parts to replace, then hand it to setVillagerData. Null
 * profession or type keys are turned into NONE and PLAINS by the private holder helpers before any
 * registry lookup.
 */
package com.galdalix.v1_21_11_mojmap.compat;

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
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

/**
 * Version-dependent Minecraft API calls, collected in one file so the rest of
 * the mod is written against this class.
 */
public final class Compat {

    /**
     * The private constructor keeps the class from being instantiated, so it is used only through
     * its static methods.
     */
    private Compat() {}

    // ---- ChunkPos -------------------------------------------------------

    public static long chunkKey(ChunkPos chunk) { return chunk.toLong(); }

    /**
     * Chunk coordinates, not block coordinates; block x of the chunk's west edge is this value
     * times 16.
     */
    public static int chunkX(ChunkPos chunk) { return chunk.x; }

    public static int chunkZ(ChunkPos chunk) { return chunk.z; }

    // ---- Level and entity calls -------------------------------------------

    public static long dayTime(Level level) { return level.getDayTime(); }

    /** {@code source} is unused in this version. */
    public static void knockback(LivingEntity target, double strength,
            double dirX, double dirZ, DamageSource source) {
        // Only strength and the horizontal direction reach the game call, so callers may pass any
        // damage source.
        target.knockback(strength, dirX, dirZ);
    }

    /** Server-side damage application. */
    public static boolean hurt(LivingEntity target, ServerLevel world,
            DamageSource source, float amount) {
        // Returns the game's own result unchanged; callers can tell from it whether the hit took
        // effect.
        return target.hurtServer(world, source, amount);
    }

    // ---- DyeColor -> block ------------------------------------------------

    public static Block concrete(DyeColor color) {
        // The switch names all sixteen DyeColor constants without a default, so it is exhaustive,
        // and a new constant would fail to compile rather than return a wrong block.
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

    /**
     * Same exhaustive colour-to-block mapping as concrete, giving the bed block of each colour.
     */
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

    /**
     * Same exhaustive mapping, giving the stained glass pane of each colour.
     */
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

    // ---- Villager types and data ------------------------------------------

    public static ResourceKey<VillagerType> defaultVillagerType() {
        // Also the fallback that typeHolder uses when it is given a null type key.
        return VillagerType.PLAINS;
    }

    public static IronGolem createIronGolem(ServerLevel world) {
        // The golem is only constructed, not added to the world, so the caller must position it
        // and add it itself.
        return EntityType.IRON_GOLEM.create(world, EntitySpawnReason.COMMAND);
    }

    public static Villager createVillager(ServerLevel world) {
        return EntityType.VILLAGER.create(world, EntitySpawnReason.COMMAND);
    }

    public static ResourceKey<VillagerProfession> professionKey(Villager villager) {
        // unwrapKey is empty for a holder that is not bound to a registry key, and this method
        // then returns null rather than throwing.
        return villager.getVillagerData().profession().unwrapKey().orElse(null);
    }

    public static ResourceKey<VillagerType> typeKey(Villager villager) {
        return villager.getVillagerData().type().unwrapKey().orElse(null);
    }

    public static boolean isUnemployed(Villager villager) {
        // Compares the holder against the NONE key, so a villager whose profession was cleared
        // through clearProfession counts as unemployed.
        return villager.getVillagerData().profession().is(VillagerProfession.NONE);
    }

    public static int level(Villager villager) {
        return villager.getVillagerData().level();
    }

    public static void setProfession(Villager villager,
            ResourceKey<VillagerProfession> profession, int level) {
        // The current data is read first so that the villager keeps its type while the profession
        // and level are replaced.
        VillagerData data = villager.getVillagerData();
        villager.setVillagerData(new VillagerData(data.type(),
                professionHolder(profession), level));
    }

    public static void clearProfession(Villager villager) {
        VillagerData data = villager.getVillagerData();
        // Resetting to NONE also puts the level back to 1, so a later setProfession starts from
        // the level it is given and not from an old one.
        villager.setVillagerData(new VillagerData(data.type(),
                professionHolder(VillagerProfession.NONE), 1));
    }

    public static void setTypeAndProfession(Villager villager,
            ResourceKey<VillagerType> type, ResourceKey<VillagerProfession> profession,
            int level) {
        // Both parts are replaced; a null type becomes PLAINS and a null profession becomes NONE
        // through the helpers below.
        villager.setVillagerData(new VillagerData(typeHolder(type),
                professionHolder(profession), level));
    }

    // ---- Registry lookups ------------------------------------------------

    /** A null key falls back to {@link VillagerProfession#NONE}. */
    private static Holder<VillagerProfession> professionHolder(
            ResourceKey<VillagerProfession> key) {
        ResourceKey<VillagerProfession> wanted = key != null ? key : VillagerProfession.NONE;
        // getOrThrow throws when the key is not registered, so an unknown profession key fails
        // here rather than producing a villager with broken data.
        return BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(wanted);
    }

    private static Holder<VillagerType> typeHolder(ResourceKey<VillagerType> key) {
        // A null key falls back to PLAINS; any other key that is not registered makes getOrThrow
        // throw.
        return BuiltInRegistries.VILLAGER_TYPE.getOrThrow(
                key != null ? key : defaultVillagerType());
    }

    // ---- Structures -------------------------------------------------------

    public static Identifier structureId(ServerLevel world, Structure structure) {
        // Structures are looked up in the level's registry access rather than a built-in registry,
        // and the id comes from the registry's reverse lookup of that structure instance.
        return world.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                .getKey(structure);
    }

    // ---- NBT / blocks -----------------------------------------------------

    public static BlockState blockStateFromNbt(CompoundTag tag) {
        return NbtUtils.readBlockState(BuiltInRegistries.BLOCK, tag);
    }

    /** Parses a block id with optional block-state properties, e.g.
     *  {@code minecraft:oak_door[facing=north]}. Never allows block entities. */
    public static BlockState parseBlockState(String text) throws Exception {
        // The false flag turns off NBT in the text; parse errors come out as exceptions.
        // Properties not listed keep the block's defaults, so for example oak_door with
        // facing=north still has its default half and hinge.
        return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, text, false)
                .blockState();
    }

    /** Game-master permission level. */
    public static Predicate<CommandSourceStack> gameMasterPermission() {
        // The returned predicate is meant for a command's requirement check and passes only
        // sources with at least game-master permission.
        return Commands.hasPermission(Commands.LEVEL_GAMEMASTERS);
    }

    /** Resolves a block by id, treating an unknown id as air. */
    public static Block blockByName(Identifier id) {
        // get gives an Optional holder reference; map unwraps it to the block, and an empty result
        // becomes AIR.
        return BuiltInRegistries.BLOCK.get(id).map(Holder.Reference::value).orElse(Blocks.AIR);
    }

    // ---- Registry access ---------------------------------------------------

    public static Registry<StructureTemplatePool> templatePools(MinecraftServer server) {
        // lookupOrThrow throws if the server has no template pool registry.
        return server.registryAccess().lookupOrThrow(Registries.TEMPLATE_POOL);
    }

    public static StructureTemplatePool pool(Registry<StructureTemplatePool> pools,
            ResourceKey<StructureTemplatePool> key) {
        // getValue returns null when the key has no pool in the registry, so callers must check
        // the result.
        return pools.getValue(key);
    }

}
