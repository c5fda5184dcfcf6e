package com.galdalix.v1_21_8_mojmap;

import com.galdalix.v1_21_8_mojmap.combat.PistolItem;
import com.galdalix.v1_21_8_mojmap.compat.Professions;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The registered content: the job-site blocks, the pistol item, and the eight role professions
 * (each a villager job bound to its own workstation). Profession ids and block ids must match
 * {@link ModContentIds}; {@link #verifyIds()} guards that.
 */
public final class ModContent {

    /** One job-site block and its registry name. */
    public record Entry(String name, Block block) {}

    /** One role: its job-site block, the point_of_interest type that claims it, and its work sound. tickets is the seat count: -1 means the configurable {@link Config#policeDeskCapacity}, any other value is fixed for that job. */
    public record Profession(String name, Block site, ResourceKey<PoiType> poi,
                             net.minecraft.sounds.SoundEvent workSound, int tickets) {
        /** The effective max occupancy: -1 resolves to the configurable desk capacity. */
        public int ticketCount() {
            // Any negative value, not only -1, means "use the config". Example: police has -1 and
            // the default desk capacity is 5, so police gets 5 tickets; builder has 1 and gets 1.
            return tickets < 0 ? Config.get().policeDeskCapacity : tickets;
        }
    }

    // ---- blocks ----

    /** The role job-site blocks, in a stable order. */
    public static final Block POLICE_DESK = block("police_desk", BlockBehaviour.Properties.ofFullCopy(Blocks.LODESTONE));
    public static final Block BUILDER_WORKBENCH = block("builder_workbench", BlockBehaviour.Properties.ofFullCopy(Blocks.CRAFTING_TABLE));
    /**
     * Every state of this block gives off light level 10.
     */
    public static final Block LAMPLIGHTER_POST = block("lamplighter_post", BlockBehaviour.Properties.ofFullCopy(Blocks.LANTERN).lightLevel(s -> 10));
    public static final Block FEED_TROUGH = block("feed_trough", BlockBehaviour.Properties.ofFullCopy(Blocks.HAY_BLOCK));
    public static final Block EXPEDITION_TABLE = block("expedition_table", BlockBehaviour.Properties.ofFullCopy(Blocks.CARTOGRAPHY_TABLE));
    public static final Block TOWN_HALL_DESK = block("town_hall_desk", BlockBehaviour.Properties.ofFullCopy(Blocks.BOOKSHELF));
    public static final Block APOTHECARY_TABLE = block("apothecary_table", BlockBehaviour.Properties.ofFullCopy(Blocks.BREWING_STAND));
    public static final Block SHOP_COUNTER = block("shop_counter", BlockBehaviour.Properties.ofFullCopy(Blocks.BARREL));

    /** The pistol item: non-stackable, with durability. */
    public static final Item PISTOL = new PistolItem(
            new Item.Properties()
                    .stacksTo(1). // one in hand
                    durability(240)
                    .setId(ResourceKey.create(Registries.ITEM, GaldaLix.id("pistol"))));

    // ---- point_of_interest keys, named after their job-site blocks ----

    public static final ResourceKey<PoiType> POLICE_POI_KEY = poiKey("police_desk");
    public static final ResourceKey<PoiType> BUILDER_POI_KEY = poiKey("builder_workbench");
    public static final ResourceKey<PoiType> SCOUT_POI_KEY = poiKey("lamplighter_post");
    public static final ResourceKey<PoiType> BREEDER_POI_KEY = poiKey("feed_trough");
    public static final ResourceKey<PoiType> EXPLORER_POI_KEY = poiKey("expedition_table");
    public static final ResourceKey<PoiType> MAYOR_POI_KEY = poiKey("town_hall_desk");
    public static final ResourceKey<PoiType> DOCTOR_POI_KEY = poiKey("apothecary_table");
    public static final ResourceKey<PoiType> SHOPKEEPER_POI_KEY = poiKey("shop_counter");

    /**
     * The order must equal ModContentIds.BLOCK_NAMES exactly. verifyIds compares the lists by
     * position, not as sets.
     */
    public static final java.util.List<Entry> BLOCKS = java.util.List.of(
            new Entry("police_desk", POLICE_DESK),
            new Entry("builder_workbench", BUILDER_WORKBENCH),
            new Entry("lamplighter_post", LAMPLIGHTER_POST),
            new Entry("feed_trough", FEED_TROUGH),
            new Entry("expedition_table", EXPEDITION_TABLE),
            new Entry("town_hall_desk", TOWN_HALL_DESK),
            new Entry("apothecary_table", APOTHECARY_TABLE),
            new Entry("shop_counter", SHOP_COUNTER));

    /**
     * Entry i must use the job block at BLOCK_NAMES index i. verifyIds checks each POI path
     * against BLOCK_NAMES in order, so reordering only one of these lists fails startup.
     */
    public static final java.util.List<Profession> PROFESSIONS = java.util.List.of(
            new Profession("police", POLICE_DESK, POLICE_POI_KEY, net.minecraft.sounds.SoundEvents.VILLAGER_WORK_ARMORER, -1),
            new Profession("builder", BUILDER_WORKBENCH, BUILDER_POI_KEY, net.minecraft.sounds.SoundEvents.VILLAGER_WORK_MASON, 1),
            new Profession("night_scout", LAMPLIGHTER_POST, SCOUT_POI_KEY, net.minecraft.sounds.SoundEvents.VILLAGER_WORK_CARTOGRAPHER, 1),
            new Profession("breeder", FEED_TROUGH, BREEDER_POI_KEY, net.minecraft.sounds.SoundEvents.VILLAGER_WORK_SHEPHERD, 1),
            new Profession("explorer", EXPEDITION_TABLE, EXPLORER_POI_KEY, net.minecraft.sounds.SoundEvents.VILLAGER_WORK_FLETCHER, 1),
            new Profession("mayor", TOWN_HALL_DESK, MAYOR_POI_KEY, net.minecraft.sounds.SoundEvents.VILLAGER_WORK_LIBRARIAN, 1),
            new Profession("doctor", APOTHECARY_TABLE, DOCTOR_POI_KEY, net.minecraft.sounds.SoundEvents.VILLAGER_WORK_CLERIC, 1),
            new Profession("shopkeeper", SHOP_COUNTER, SHOPKEEPER_POI_KEY, net.minecraft.sounds.SoundEvents.VILLAGER_WORK_BUTCHER, 1));

    /** Vanilla's functional blocks creative tab. */
    public static final ResourceKey<net.minecraft.world.item.CreativeModeTab> FUNCTIONAL_BLOCKS = ResourceKey.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.withDefaultNamespace("functional_blocks"));

    private ModContent() {
    }

    /** Fail fast if the content names drift from {@link ModContentIds}. */
    public static void verifyIds() {
        // Any mismatch throws IllegalStateException and stops startup. It does not just log.
        java.util.List<String> blockNames = BLOCKS.stream().map(Entry::name).toList();
        if (!blockNames.equals(ModContentIds.BLOCK_NAMES)) {
            throw new IllegalStateException("ModContentIds.BLOCK_NAMES is out of step with ModContent.BLOCKS: "
                    + ModContentIds.BLOCK_NAMES + " vs " + blockNames);
        }
        java.util.List<String> professionNames = PROFESSIONS.stream().map(Profession::name).toList();
        if (!professionNames.equals(ModContentIds.PROFESSION_NAMES)) {
            throw new IllegalStateException("ModContentIds.PROFESSION_NAMES is out of step with ModContent.PROFESSIONS: "
                    + ModContentIds.PROFESSION_NAMES + " vs " + professionNames);
        }
        // Only the path is compared; the namespace is not checked.
        java.util.List<String> poiNames = PROFESSIONS.stream().map(p -> p.poi().location().getPath()).toList();
        if (!poiNames.equals(ModContentIds.BLOCK_NAMES)) { // POI key matches the block id on purpose
            throw new IllegalStateException("point of interest names no longer match the job-site block names: "
                    + poiNames + " vs " + ModContentIds.BLOCK_NAMES);
        }
    }

    /** Startup gate: just verifyIds. */
    public static void bindProfessions() {
        // Throws if the ids have drifted, so it must run before any registration that depends on
        // them.
        verifyIds();
    }

    /** A BlockItem for {@code entry}, id set through Item.Properties.setId. */
    public static net.minecraft.world.item.BlockItem blockItem(Entry entry) {
        net.minecraft.resources.ResourceLocation id = GaldaLix.id(entry.name());
        return new net.minecraft.world.item.BlockItem(entry.block(),
                new net.minecraft.world.item.Item.Properties()
                        .useBlockDescriptionPrefix()
                        .setId(net.minecraft.resources.ResourceKey
                                .create(net.minecraft.core.registries.Registries.ITEM, id)));
    }

    /** The point_of_interest type a role's job block claims: every block state of the block. */
    public static net.minecraft.world.entity.ai.village.poi.PoiType poiType(Profession profession) {
        // Includes every possible state, so a variant state of the block still counts as the job
        // site. The ticket count is fixed here. The last argument is PoiType's validRange of 1.
        return new net.minecraft.world.entity.ai.village.poi.PoiType(
                com.google.common.collect.ImmutableSet.copyOf(profession.site().getStateDefinition().getPossibleStates()),
                profession.ticketCount(),
                1);
    }

    /** The villager_profession registry key for a role. */
    public static net.minecraft.resources.ResourceKey<net.minecraft.world.entity.npc.VillagerProfession> professionKey(String name) {
        // Also the key under which ModTrades files this role's trade book.
        return net.minecraft.resources.ResourceKey.create(
                net.minecraft.core.registries.Registries.VILLAGER_PROFESSION,
                GaldaLix.id(name));
    }

    /** The role's villager profession. */
    public static net.minecraft.world.entity.npc.VillagerProfession profession(Profession role) {
        return Professions.profession(role);
    }

    /** A point_of_interest registry key for {@code name}. */
    private static net.minecraft.resources.ResourceKey<net.minecraft.world.entity.ai.village.poi.PoiType> poiKey(String name) {
        return net.minecraft.resources.ResourceKey.create(
                net.minecraft.core.registries.Registries.POINT_OF_INTEREST_TYPE,
                GaldaLix.id(name));
    }

    /** A block with a namespaced key. */
    private static Block block(String name, BlockBehaviour.Properties props) {
        // The id has to be on the properties before the Block is constructed, because the
        // constructor requires it.
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, GaldaLix.id(name));
        return new Block(props.setId(key));
    }
}
