/*
 * Gathers stateless static helpers that route game API calls through one set of signatures: chunk
 * coordinates, day time, knockback and damage, colour-to-block lookups, villager data, registry
 * lookups and block-state parsing. No member keeps shared state, so callers may use them in any
 * order. The villager setters never edit VillagerData in place; they build a new VillagerData from
 * registry keys, and two private helpers turn null keys into the unemployed profession and the
 * plains type.
 */
package com.galdalix.v1_21_1_mojmap.compat;

import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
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

/** Version-portability shim. */
public final class Compat {

    /**
     * Private so the class is used only through its static members.
     */
    private Compat() {}

    /**
     * ChunkPos.toLong packs both chunk coordinates into one long, so each chunk gets a distinct
     * key usable in maps.
     */
    public static long chunkKey(ChunkPos pos) { return pos.toLong(); }
    public static int chunkX(ChunkPos pos) { return pos.x; }
    public static int chunkZ(ChunkPos pos) { return pos.z; }

    public static long dayTime(Level world) { return world.getDayTime(); }

    /**
     * Delegates to the entity's own knockback with the strength and the horizontal x/z direction;
     * the damage source is part of the signature only.
     */
    public static void knockback(LivingEntity entity, double strength, double x, double z, DamageSource source) {
        entity.knockback(strength, x, z);
    }

    /**
     * Returns the entity's hurt result, which is true when the damage was applied.
     */
    public static boolean hurt(LivingEntity entity, ServerLevel world, DamageSource source, float amount) {
        return entity.hurt(source, amount);
    }

    /**
     * A switch expression over an enum must be exhaustive, so all sixteen dye colours are listed
     * and no default branch is needed.
     */
    public static Block concrete(DyeColor color) {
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

    /**
     * Builds the key for the plains villager type; type() falls back to it when a caller passes a
     * null type key.
     */
    public static ResourceKey<VillagerType> defaultVillagerType() {
        return ResourceKey.create(Registries.VILLAGER_TYPE, ResourceLocation.withDefaultNamespace("plains"));
    }

    // --- villager / registry helpers ----------------------------------------

    public static IronGolem createIronGolem(ServerLevel world) {
        return EntityType.IRON_GOLEM.create(world);
    }

    public static Villager createVillager(ServerLevel world) {
        return EntityType.VILLAGER.create(world);
    }

    /** The villager's current profession as a registry key, or null if unknown. */
    public static ResourceKey<VillagerProfession> professionKey(Villager villager) {
        // getResourceKey yields an empty Optional when the profession object is not registered,
        // which becomes null here.
        return BuiltInRegistries.VILLAGER_PROFESSION
                .getResourceKey(villager.getVillagerData().getProfession())
                .orElse(null);
    }

    /** The villager's current biome type as a registry key, or null if unknown. */
    public static ResourceKey<VillagerType> typeKey(Villager villager) {
        return BuiltInRegistries.VILLAGER_TYPE
                .getResourceKey(villager.getVillagerData().getType())
                .orElse(null);
    }

    public static boolean isUnemployed(Villager villager) {
        // Uses reference equality, which works because registry entries such as NONE are single
        // shared instances.
        return villager.getVillagerData().getProfession() == VillagerProfession.NONE;
    }

    public static int level(Villager villager) {
        return villager.getVillagerData().getLevel();
    }

    /**
     * Keeps the villager's current type and replaces only the profession and level; a null
     * profession key becomes NONE through profession().
     */
    public static void setProfession(Villager villager,
            ResourceKey<VillagerProfession> profession, int level) {
        VillagerData data = villager.getVillagerData();
        // VillagerData is replaced as a whole, so the new data must be set back on the villager
        // for the change to apply.
        villager.setVillagerData(new VillagerData(data.getType(), profession(profession), level));
    }

    /**
     * Resets the level to 1 along with the profession, so an unemployed villager never keeps a
     * trade level from an earlier job.
     */
    public static void clearProfession(Villager villager) {
        VillagerData data = villager.getVillagerData();
        villager.setVillagerData(new VillagerData(data.getType(), VillagerProfession.NONE, 1));
    }

    /**
     * Replaces all three fields at once; for example, null type and null profession with level 3
     * give a plains villager with profession NONE at level 3.
     */
    public static void setTypeAndProfession(Villager villager, ResourceKey<VillagerType> type,
            ResourceKey<VillagerProfession> profession, int level) {
        villager.setVillagerData(new VillagerData(type(type), profession(profession), level));
    }

    /**
     * getOrThrow throws when a non-null key is not registered, so callers must pass keys that
     * exist in the profession registry.
     */
    private static VillagerProfession profession(ResourceKey<VillagerProfession> key) {
        return key == null
                ? VillagerProfession.NONE
                : BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(key);
    }

    /**
     * A null key falls back to plains; a non-null key that is not registered throws.
     */
    private static VillagerType type(ResourceKey<VillagerType> key) {
        return BuiltInRegistries.VILLAGER_TYPE.getOrThrow(key != null ? key : defaultVillagerType());
    }

    public static ResourceLocation structureId(ServerLevel world, Structure structure) {
        // Reads the structure registry from the world's dynamic registries, because structures can
        // come from data packs rather than the built-in registries.
        return world.registryAccess().registryOrThrow(Registries.STRUCTURE).getKey(structure);
    }

    public static BlockState blockStateFromNbt(CompoundTag tag) {
        // Resolves the block named in the tag through the block lookup and applies any stored
        // property values to its state.
        return NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), tag);
    }

    public static BlockState parseBlockState(String text) throws Exception {
        // Passing false rejects NBT in the text; malformed input throws a command syntax
        // exception, which the broad throws clause lets callers handle.
        return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK.asLookup(), text, false)
                .blockState();
    }

    public static Predicate<CommandSourceStack> gameMasterPermission() {
        // Level 2 is the game's game-master permission level, used to gate commands such as /give
        // and /setblock.
        return source -> source.hasPermission(2);
    }

    public static Block blockByName(ResourceLocation id) {
        // The block registry has a default entry, so an unknown id returns that default block
        // rather than null.
        return BuiltInRegistries.BLOCK.get(id);
    }

    /**
     * Template pools are loaded from data packs, so they are read from the server's registry
     * access and not from BuiltInRegistries.
     */
    public static Registry<StructureTemplatePool> templatePools(MinecraftServer server) {
        return server.registryAccess().registryOrThrow(Registries.TEMPLATE_POOL);
    }

    public static StructureTemplatePool pool(Registry<StructureTemplatePool> pools,
            ResourceKey<StructureTemplatePool> key) {
        // Returns null when no pool is registered under the key, so callers must check the result.
        return pools.get(key);
    }
}
