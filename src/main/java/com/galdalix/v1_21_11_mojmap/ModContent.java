/*
 * Builds the mod's eight job-site blocks and the pistol, and creates a point-of-interest key for
 * each block in the galdalix namespace. It lists the blocks and professions in two ordered tables,
 * which registration code reads through blockItem, poiType and profession. The blocks and the item
 * are built when the class first loads, so those fields already exist before any registry call
 * uses them. verifyIds ties both tables to the plain name lists in ModContentIds and compares them
 * by position, so BLOCKS, PROFESSIONS and those lists must keep the same order. The police ticket
 * count is read from Config when poiType is called, so a value from the config file only applies
 * if Config.load has run first.
 */
package com.galdalix.v1_21_11_mojmap;

import com.google.common.collect.ImmutableSet;
import com.galdalix.v1_21_11_mojmap.combat.PistolItem;
import com.galdalix.v1_21_11_mojmap.compat.Professions;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The mod's blocks, items, point-of-interest keys and professions.
 */
public final class ModContent {
    /**
     * Job site of the police; it copies the lodestone's properties, and poiType turns its block
     * states into the police point of interest.
     */
    public static final Block POLICE_DESK =
            block("police_desk", BlockBehaviour.Properties.ofFullCopy(Blocks.LODESTONE));
    /** Job site of the builder; copies the crafting table's properties. */
    public static final Block BUILDER_WORKBENCH =
            block("builder_workbench", BlockBehaviour.Properties.ofFullCopy(Blocks.CRAFTING_TABLE));
    /** Job site of the night scout; a lantern that gives off light level 10. */
    public static final Block LAMPLIGHTER_POST =
            block("lamplighter_post", BlockBehaviour.Properties.ofFullCopy(Blocks.LANTERN).lightLevel(ignored -> 10));

    /** Job site of the breeder. */
    public static final Block FEED_TROUGH =
            block("feed_trough", BlockBehaviour.Properties.ofFullCopy(Blocks.HAY_BLOCK));
    /** Job site of the explorer. */
    public static final Block EXPEDITION_TABLE =
            block("expedition_table", BlockBehaviour.Properties.ofFullCopy(Blocks.CARTOGRAPHY_TABLE));
    /** Job site of the mayor. */
    public static final Block TOWN_HALL_DESK =
            block("town_hall_desk", BlockBehaviour.Properties.ofFullCopy(Blocks.BOOKSHELF));
    /** Job site of the doctor. */
    public static final Block APOTHECARY_TABLE =
            block("apothecary_table", BlockBehaviour.Properties.ofFullCopy(Blocks.BREWING_STAND));
    /** Job site of the shopkeeper. */
    public static final Block SHOP_COUNTER =
            block("shop_counter", BlockBehaviour.Properties.ofFullCopy(Blocks.BARREL));

    /** The police pistol: a single, non-stacking item with 240 durability. */
    public static final Item PISTOL = new PistolItem(new Item.Properties()
            .stacksTo(1)
            .durability(240)
            .setId(net.minecraft.resources.ResourceKey.create(
                    net.minecraft.core.registries.Registries.ITEM,
                    GaldaLix.id("pistol"))));

    /** Point-of-interest keys, named after their job-site blocks. */
    public static final ResourceKey<PoiType> POLICE_POI_KEY = poiKey("police_desk");
    public static final ResourceKey<PoiType> BUILDER_POI_KEY = poiKey("builder_workbench");
    public static final ResourceKey<PoiType> SCOUT_POI_KEY = poiKey("lamplighter_post");
    public static final ResourceKey<PoiType> BREEDER_POI_KEY = poiKey("feed_trough");
    public static final ResourceKey<PoiType> EXPLORER_POI_KEY = poiKey("expedition_table");
    public static final ResourceKey<PoiType> MAYOR_POI_KEY = poiKey("town_hall_desk");
    public static final ResourceKey<PoiType> DOCTOR_POI_KEY = poiKey("apothecary_table");
    public static final ResourceKey<PoiType> SHOPKEEPER_POI_KEY = poiKey("shop_counter");

    /**
     * Pairs a registry path with its block; blockItem turns the path into a galdalix item id, so
     * each item shares its block's name.
     */
    public record Entry(String name, Block block) {}

    /** What registration needs to know about one profession. */
    public record Profession(
            String name,
            Block site,
            ResourceKey<PoiType> poi,
            SoundEvent workSound,
            int tickets
    ) {
        /** This profession's ticket count; a negative value means {@link Config#policeDeskCapacity}. */
        public int ticketCount() {
            // Police is declared with -1, so it gets 5 tickets under the default config; every
            // other profession passes 1 and gets 1. Config is read on each call, and the result is
            // not stored.
            return tickets < 0 ? Config.get().policeDeskCapacity : tickets;
        }
    }

    // The names are written out again here and checked against ModContentIds by verifyIds.
    public static final java.util.List<Entry> BLOCKS = java.util.List.of(
            new Entry("police_desk", POLICE_DESK),
            new Entry("builder_workbench", BUILDER_WORKBENCH),
            new Entry("lamplighter_post", LAMPLIGHTER_POST),
            new Entry("feed_trough", FEED_TROUGH),
            new Entry("expedition_table", EXPEDITION_TABLE),
            new Entry("town_hall_desk", TOWN_HALL_DESK),
            new Entry("apothecary_table", APOTHECARY_TABLE),
            new Entry("shop_counter", SHOP_COUNTER)
    );

    /**
     * Each site block sits in the same position as in BLOCKS, which the point-of-interest name
     * check in verifyIds relies on; the -1 on police defers to the config.
     */
    public static final java.util.List<Profession> PROFESSIONS = java.util.List.of(
            new Profession("police", POLICE_DESK, POLICE_POI_KEY, SoundEvents.VILLAGER_WORK_ARMORER, -1),
            new Profession("builder", BUILDER_WORKBENCH, BUILDER_POI_KEY, SoundEvents.VILLAGER_WORK_MASON, 1),
            new Profession("night_scout", LAMPLIGHTER_POST, SCOUT_POI_KEY, SoundEvents.VILLAGER_WORK_CARTOGRAPHER, 1),
            new Profession("breeder", FEED_TROUGH, BREEDER_POI_KEY, SoundEvents.VILLAGER_WORK_SHEPHERD, 1),
            new Profession("explorer", EXPEDITION_TABLE, EXPLORER_POI_KEY, SoundEvents.VILLAGER_WORK_FLETCHER, 1),
            new Profession("mayor", TOWN_HALL_DESK, MAYOR_POI_KEY, SoundEvents.VILLAGER_WORK_LIBRARIAN, 1),
            new Profession("doctor", APOTHECARY_TABLE, DOCTOR_POI_KEY, SoundEvents.VILLAGER_WORK_CLERIC, 1),
            new Profession("shopkeeper", SHOP_COUNTER, SHOPKEEPER_POI_KEY, SoundEvents.VILLAGER_WORK_BUTCHER, 1));

    /**
     * Key of the vanilla functional blocks creative tab, in the minecraft namespace rather than
     * the mod's.
     */
    public static final ResourceKey<CreativeModeTab> FUNCTIONAL_BLOCKS = ResourceKey.create(
            Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace("functional_blocks"));

    private ModContent() {}

    /**
     * Fails loading if the names in {@link ModContentIds} no longer match the blocks and
     * professions declared here.
     */
    public static void verifyIds() {
        // List.equals compares element by element, so a reordered name fails here just as a
        // renamed or missing one does.
        var blockNames = BLOCKS.stream().map(Entry::name).toList();
        if (!blockNames.equals(ModContentIds.BLOCK_NAMES)) {
            throw new IllegalStateException("ModContentIds.BLOCK_NAMES is out of step with ModContent.BLOCKS: "
                    + ModContentIds.BLOCK_NAMES + " vs " + blockNames);
        }
        var professionNames = PROFESSIONS.stream().map(Profession::name).toList();
        if (!professionNames.equals(ModContentIds.PROFESSION_NAMES)) {
            throw new IllegalStateException("ModContentIds.PROFESSION_NAMES is out of step with ModContent.PROFESSIONS: "
                    + ModContentIds.PROFESSION_NAMES + " vs " + professionNames);
        }
        // Every point of interest is named after its job-site block, in the same order.
        var poiNames = PROFESSIONS.stream().map(p -> p.poi().identifier().getPath()).toList();
        // Swapping builder and night_scout in PROFESSIONS would put lamplighter_post second among
        // the point-of-interest paths, against builder_workbench in BLOCK_NAMES, and loading stops
        // with this exception.
        if (!poiNames.equals(ModContentIds.BLOCK_NAMES)) {
            throw new IllegalStateException("point of interest names no longer match the job-site block names: "
                    + poiNames + " vs " + ModContentIds.BLOCK_NAMES);
        }
    }

    /**
     * Runs only the name checks; any IllegalStateException from verifyIds reaches the caller.
     */
    public static void bindProfessions() {
        verifyIds();
    }

    /**
     * useBlockDescriptionPrefix gives the item its block's translation key, so the item needs no
     * name of its own.
     */
    public static BlockItem blockItem(Entry entry) {
        var id = GaldaLix.id(entry.name());
        return new BlockItem(entry.block(), new Item.Properties().useBlockDescriptionPrefix()
                .setId(ResourceKey.create(Registries.ITEM, id)));
    }

    /**
     * Every possible state of the site block counts as the point of interest, so a change of state
     * does not stop the block being a job site; the last argument, 1, is the valid range.
     */
    public static PoiType poiType(Profession profession) {
        return new PoiType(ImmutableSet.copyOf(profession.site().getStateDefinition().getPossibleStates()),
                profession.ticketCount(), 1);
    }

    /**
     * Builds the key from the name alone, whether or not a profession of that name exists;
     * ModTrades.register calls it with each name in ModContentIds.
     */
    public static ResourceKey<VillagerProfession> professionKey(String name) {
        return ResourceKey.create(Registries.VILLAGER_PROFESSION, GaldaLix.id(name));
    }

    /**
     * Only passes the record on to Professions, which builds the profession.
     */
    public static VillagerProfession profession(Profession profession) {
        return Professions.profession(profession);
    }

    private static ResourceKey<PoiType> poiKey(String name) {
        return ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, GaldaLix.id(name));
    }

    /**
     * The properties must carry the registry key before the Block is constructed, so setId runs
     * inside the constructor call; the name also becomes the block's galdalix id.
     */
    private static Block block(String name, BlockBehaviour.Properties properties) {
        var key = ResourceKey.create(Registries.BLOCK, GaldaLix.id(name));
        return new Block(properties.setId(key));
    }

}
