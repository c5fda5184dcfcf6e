package com.galdalix.v26_2.compat;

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
import net.minecraft.world.entity.EntityTypes;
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
 * Version-specific helpers that wrap the game API used by the rest of the mod.
 */
public final class Compat {

    /**
     * Static helpers only; never instantiated.
     */
    private Compat() {}

    // ─── ChunkPos ───────────────────────────────────────────────────────────

    /** The chunk position packed into a single long. */
    public static long chunkKey(ChunkPos pos) {
        return pos.pack();
    }

    public static int chunkX(ChunkPos pos) {
        return pos.x();
    }

    public static int chunkZ(ChunkPos pos) {
        return pos.z();
    }

    // ─── Day time ───────────────────────────────────────────────────────────

    /** Day time as reported by the overworld clock. */
    public static long dayTime(Level level) {
        return level.getOverworldClockTime();
    }

    // ─── Knockback and damage ───────────────────────────────────────────────

    /** Knockback along the horizontal direction (dx, dz). */
    public static void knockback(LivingEntity target, double strength, double dx, double dz, DamageSource source) {
        // The trailing argument is always passed as 0.
        target.knockback(strength, dx, dz, source, 0.0F);
    }

    public static boolean hurt(LivingEntity target, ServerLevel world, DamageSource source, float amount) {
        return target.hurtServer(world, source, amount);
    }

    // ─── Dyed block variants ────────────────────────────────────────────────

    public static Block concrete(DyeColor color) {
        return Blocks.CONCRETE.pick(color);
    }

    public static Block bed(DyeColor color) {
        return Blocks.BED.pick(color);
    }

    public static Block stainedGlassPane(DyeColor color) {
        return Blocks.STAINED_GLASS_PANE.pick(color);
    }

    // ─── Villager data ──────────────────────────────────────────────────────
    //
    // VillagerData is rebuilt from type and profession holders and handed
    // back with setVillagerData.

    public static ResourceKey<VillagerType> defaultVillagerType() {
        return VillagerData.DEFAULT_TYPE;
    }

    public static IronGolem createIronGolem(ServerLevel world) {
        // create may return null, so callers must check before spawning.
        return EntityTypes.IRON_GOLEM.create(world, EntitySpawnReason.COMMAND);
    }

    public static Villager createVillager(ServerLevel world) {
        return EntityTypes.VILLAGER.create(world, EntitySpawnReason.COMMAND);
    }

    /** The villager's current profession by key, or null if it has none. */
    public static ResourceKey<VillagerProfession> professionKey(Villager villager) {
        // A holder bound to no registry key yields null here rather than throwing.
        return villager.getVillagerData().profession().unwrapKey().orElse(null);
    }

    public static ResourceKey<VillagerType> typeKey(Villager villager) {
        return villager.getVillagerData().type().unwrapKey().orElse(null);
    }

    public static boolean isUnemployed(Villager villager) {
        // Holder comparison, so this is true only for the registered NONE profession.
        return villager.getVillagerData().profession().is(VillagerProfession.NONE);
    }

    public static int level(Villager villager) {
        return villager.getVillagerData().level();
    }

    /** Set profession and level, keeping the villager's type. */
    public static void setProfession(
        Villager villager,
        ResourceKey<VillagerProfession> profession,
        int level) {
        VillagerData data = villager.getVillagerData();
        // Only the type is carried over; the old level is replaced by the caller's value, with no
        // range check here.
        villager.setVillagerData(new VillagerData(data.type(), professionHolder(profession), level));
    }

    /** Back to plain Villager: {@code NONE} at level 1. */
    public static void clearProfession(Villager villager) {
        VillagerData data = villager.getVillagerData();
        // Level is reset to 1 along with the profession, so earlier progress is lost.
        villager.setVillagerData(new VillagerData(data.type(), professionHolder(VillagerProfession.NONE), 1));
    }

    public static void setTypeAndProfession(
        Villager villager,
        ResourceKey<VillagerType> type,
        ResourceKey<VillagerProfession> profession,
        int level) {
        // Null keys fall back through the holder helpers, but a key missing from the registry
        // throws.
        villager.setVillagerData(new VillagerData(typeHolder(type), professionHolder(profession), level));
    }

    /** A null key falls back to {@code NONE}. */
    private static Holder<VillagerProfession> professionHolder(ResourceKey<VillagerProfession> key) {
        ResourceKey<VillagerProfession> wanted = key != null ? key : VillagerProfession.NONE;
        // getOrThrow throws for a key that is not registered, so an unknown profession fails
        // loudly instead of becoming NONE.
        return BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(wanted);
    }

    /** A null key falls back to the default villager type. */
    private static Holder<VillagerType> typeHolder(ResourceKey<VillagerType> key) {
        return BuiltInRegistries.VILLAGER_TYPE.getOrThrow(key != null ? key : defaultVillagerType());
    }

    // ─── Structure lookup: registry ─────────────────────────────────────────

    /** The structure's id in the level's structure registry. */
    public static Identifier structureId(ServerLevel world, Structure structure) {
        // getKey returns null when the structure is not in this level's registry.
        return world.registryAccess()
            .lookupOrThrow(Registries.STRUCTURE)
            .getKey(structure);
    }

    // ─── Block states ───────────────────────────────────────────────────────

    public static BlockState blockStateFromNbt(CompoundTag tag) {
        // Resolves against the built-in block registry, not the level's registry access.
        return NbtUtils.readBlockState(BuiltInRegistries.BLOCK, tag);
    }

    public static BlockState parseBlockState(String text) throws Exception {
        // The false flag rejects NBT in the text; malformed text throws a syntax exception to the
        // caller.
        return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, text, false).blockState();
    }

    // ─── Permission ─────────────────────────────────────────────────────────

    /** Command permission check for game masters. */
    public static Predicate<CommandSourceStack> gameMasterPermission() {
        return Commands.hasPermission(Commands.LEVEL_GAMEMASTERS);
    }

    // ─── Registry value lookup ──────────────────────────────────────────────

    /** The block registered under the id, or air if there is none. */
    public static Block blockByName(Identifier id) {
        // An unknown id and air look the same to callers.
        return BuiltInRegistries.BLOCK.get(id).map(Holder::value).orElse(Blocks.AIR);
    }

    // ─── Worldgen template pools ────────────────────────────────────────────

    public static Registry<StructureTemplatePool> templatePools(MinecraftServer server) {
        return server.registryAccess().lookupOrThrow(Registries.TEMPLATE_POOL);
    }

    public static StructureTemplatePool pool(Registry<StructureTemplatePool> pools, ResourceKey<StructureTemplatePool> key) {
        // Null when the key is absent from the registry.
        return pools.getValue(key);
    }
}
