/*
 * Declares the job-site blocks, the pistol item and the point-of-interest keys, and pairs each
 * profession with its site block, key, work sound and ticket count. Registration happens
 * elsewhere: callers use blockItem, poiType, professionKey and profession to build registry
 * entries from these lists. verifyIds checks that both name lists match ModContentIds in content
 * and in order, and that each profession's point-of-interest path equals the block name at the
 * same index. It throws IllegalStateException on any mismatch, and bindProfessions does nothing
 * but run that check. Index i in BLOCKS, PROFESSIONS and ModContentIds.BLOCK_NAMES must therefore
 * all describe the same profession.
 */
package com.galdalix.v1_21_1_mojmap;

import com.google.common.collect.ImmutableSet;
import com.galdalix.v1_21_1_mojmap.combat.PistolItem;
import com.galdalix.v1_21_1_mojmap.compat.Professions;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class ModContent {

    private ModContent() {}

    // ---- blocks -------------------------------------------------------------
    // Eight job sites, one per profession. Each block's name is also the path of its point of interest.
    //
    // Functional blocks are vanilla-shaped stand-ins, each copying the properties of a vanilla block.

    public static final Block POLICE_DESK = block("police_desk", BlockBehaviour.Properties.ofFullCopy(Blocks.LODESTONE));
    public static final Block BUILDER_WORKBENCH = block("builder_workbench", BlockBehaviour.Properties.ofFullCopy(Blocks.CRAFTING_TABLE));
    /**
     * Every state of this block gives light level 10, whatever the copied lantern properties say.
     */
    public static final Block LAMPLIGHTER_POST = block("lamplighter_post", BlockBehaviour.Properties.ofFullCopy(Blocks.LANTERN).lightLevel(state -> 10));
    public static final Block FEED_TROUGH = block("feed_trough", BlockBehaviour.Properties.ofFullCopy(Blocks.HAY_BLOCK));
    public static final Block EXPEDITION_TABLE = block("expedition_table", BlockBehaviour.Properties.ofFullCopy(Blocks.CARTOGRAPHY_TABLE));

    public static final Block TOWN_HALL_DESK = block("town_hall_desk", BlockBehaviour.Properties.ofFullCopy(Blocks.BOOKSHELF));

    public static final Block APOTHECARY_TABLE = block("apothecary_table", BlockBehaviour.Properties.ofFullCopy(Blocks.BREWING_STAND));
    public static final Block SHOP_COUNTER = block("shop_counter", BlockBehaviour.Properties.ofFullCopy(Blocks.BARREL));

    // ---- items --------------------------------------------------------------

    public static final Item PISTOL = new PistolItem(new Item.Properties().stacksTo(1).durability(240));

    // ---- point-of-interest types -------------------------------------------
    // Keys only; the types themselves are built by poiType().
    public static final ResourceKey<PoiType> POLICE_POI_KEY = poiKey("police_desk");
    public static final ResourceKey<PoiType> BUILDER_POI_KEY = poiKey("builder_workbench");
    public static final ResourceKey<PoiType> SCOUT_POI_KEY = poiKey("lamplighter_post");
    public static final ResourceKey<PoiType> BREEDER_POI_KEY = poiKey("feed_trough");
    public static final ResourceKey<PoiType> EXPLORER_POI_KEY = poiKey("expedition_table");
    public static final ResourceKey<PoiType> MAYOR_POI_KEY = poiKey("town_hall_desk");
    public static final ResourceKey<PoiType> DOCTOR_POI_KEY = poiKey("apothecary_table");
    public static final ResourceKey<PoiType> SHOPKEEPER_POI_KEY = poiKey("shop_counter");

    // ---- registration model ------------------------------------------------
    public record Entry(String name, Block block) {}
    /**
     * tickets is the number of villagers one site block can hold; a negative value means the count
     * is read from the config.
     */
    public record Profession(String name, Block site, ResourceKey<PoiType> poi, SoundEvent workSound, int tickets) {
        /** <0 means "follow the config knob" (police only). */
        public int ticketCount() {
            // The police entry stores -1, so its count comes from policeDeskCapacity (default 5),
            // while every other profession gets 1. The knob is read at call time, so a poiType
            // built after Config.load uses the file's value.
            return tickets < 0 ? Config.get().policeDeskCapacity : tickets;
        }
    }

    /**
     * The order of this list is checked against ModContentIds.BLOCK_NAMES and must stay in step
     * with PROFESSIONS.
     */
    public static final List<Entry> BLOCKS = List.of(
        new Entry("police_desk", POLICE_DESK),
        new Entry("builder_workbench", BUILDER_WORKBENCH),
        new Entry("lamplighter_post", LAMPLIGHTER_POST),
        new Entry("feed_trough", FEED_TROUGH),
        new Entry("expedition_table", EXPEDITION_TABLE),
        new Entry("town_hall_desk", TOWN_HALL_DESK),
        new Entry("apothecary_table", APOTHECARY_TABLE),
        new Entry("shop_counter", SHOP_COUNTER)
    ); // block id == point-of-interest path

    /** Profession definitions, in {@link ModContentIds#PROFESSION_NAMES} order. */
    public static final List<Profession> PROFESSIONS = List.of(
        new Profession("police", POLICE_DESK, POLICE_POI_KEY, SoundEvents.VILLAGER_WORK_ARMORER, -1),
        new Profession("builder", BUILDER_WORKBENCH, BUILDER_POI_KEY, SoundEvents.VILLAGER_WORK_MASON, 1),
        new Profession("night_scout", LAMPLIGHTER_POST, SCOUT_POI_KEY, SoundEvents.VILLAGER_WORK_CARTOGRAPHER, 1),
        new Profession("breeder", FEED_TROUGH, BREEDER_POI_KEY, SoundEvents.VILLAGER_WORK_SHEPHERD, 1),
        new Profession("explorer", EXPEDITION_TABLE, EXPLORER_POI_KEY, SoundEvents.VILLAGER_WORK_FLETCHER, 1),
        new Profession("mayor", TOWN_HALL_DESK, MAYOR_POI_KEY, SoundEvents.VILLAGER_WORK_LIBRARIAN, 1),
        new Profession("doctor", APOTHECARY_TABLE, DOCTOR_POI_KEY, SoundEvents.VILLAGER_WORK_CLERIC, 1),
        new Profession("shopkeeper", SHOP_COUNTER, SHOPKEEPER_POI_KEY, SoundEvents.VILLAGER_WORK_BUTCHER, 1));

    /** The vanilla functional-blocks creative tab. */
    public static final ResourceKey<CreativeModeTab> FUNCTIONAL_BLOCKS = ResourceKey.create(
        Registries.CREATIVE_MODE_TAB, ResourceLocation.withDefaultNamespace("functional_blocks"));

    /**
     * Checked against {@link ModContentIds} instead of trusted to match.
     */
    public static void verifyIds() {
        // List.equals compares element by element, so the same names in a different order also
        // fail.
        List<String> blocks = BLOCKS.stream().map(Entry::name).toList();
        if (!blocks.equals(ModContentIds.BLOCK_NAMES)) {
            throw new IllegalStateException("ModContentIds.BLOCK_NAMES is out of step with ModContent.BLOCKS: "
                + ModContentIds.BLOCK_NAMES + " vs " + blocks);
        }
        List<String> professions = PROFESSIONS.stream().map(Profession::name).toList();
        if (!professions.equals(ModContentIds.PROFESSION_NAMES)) {
            throw new IllegalStateException("ModContentIds.PROFESSION_NAMES is out of step with ModContent.PROFESSIONS: "
                + ModContentIds.PROFESSION_NAMES + " vs " + professions);
        }
        // the POI each profession watches must carry the name of its job-site block
        List<String> pois = PROFESSIONS.stream().map(p -> p.poi().location().getPath()).toList();
        // For example, POLICE_POI_KEY has the path police_desk, which must equal BLOCK_NAMES[0].
        // This ties each profession's point of interest to the block at the same index.
        if (!pois.equals(ModContentIds.BLOCK_NAMES)) {
            throw new IllegalStateException("point of interest names no longer match the job-site block names: "
                + pois + " vs " + ModContentIds.BLOCK_NAMES);
        }
    }

    /**
     * Does nothing but run verifyIds, so it throws if the lists have drifted apart.
     */
    public static void bindProfessions() {
        verifyIds();
    }

    // ---- construction ------------------------------------------------------

    public static BlockItem blockItem(Entry entry) {
        GaldaLix.id(entry.name());
        // Wraps the entry's block in an item with default properties.
        return new BlockItem(entry.block(), new Item.Properties());
    }

    public static PoiType poiType(Profession profession) {
        // Every possible state of the site block counts as the point of interest, so a block that
        // has several states still matches; the ticket count comes from ticketCount and the valid
        // range is 1.
        return new PoiType(ImmutableSet.copyOf(profession.site().getStateDefinition().getPossibleStates()),
            profession.ticketCount(), 1);
    }

    /**
     * Builds the key under which ModTrades looks up the registered profession.
     */
    public static ResourceKey<VillagerProfession> professionKey(String professionName) {
        // Profession ids sit in this mod's namespace, for example galdalix:police.
        return ResourceKey.create(Registries.VILLAGER_PROFESSION, GaldaLix.id(professionName));
    }

    public static VillagerProfession profession(Profession profession) {
        // Forwards construction of the vanilla profession object to Professions.
        return Professions.profession(profession);
    }

    private static ResourceKey<PoiType> poiKey(String name) {
        // This gives ids such as galdalix:police_desk, which must match the block name for
        // verifyIds() to pass.
        return ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, GaldaLix.id(name));
    }

    private static Block block(String name, BlockBehaviour.Properties props) {
        return new Block(props);
    }
}
