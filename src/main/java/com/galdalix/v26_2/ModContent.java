/*
 * Creates the mod's eight job-site blocks, the pistol item and the point-of-interest keys as
 * static constants when the class loads. All IDs are under the galdalix namespace. The PROFESSIONS
 * table ties each profession name to its site block, PoI key, work sound and ticket count.
 * blockItem, poiType and profession turn those entries into registrable objects. verifyIds checks
 * that the block, profession and PoI names match, in order, the plain string lists in
 * ModContentIds, and throws on any mismatch.
 */
package com.galdalix.v26_2;

import com.google.common.collect.ImmutableSet;
import com.galdalix.v26_2.combat.PistolItem;
import com.galdalix.v26_2.compat.Professions;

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

/*
 * Job-site blocks, the pistol and the point-of-interest keys of the mod's professions.
 */
public final class ModContent {

	/**
	 * block() attaches the registry key before the Block is constructed, and the behaviour is a
	 * full copy of the named vanilla block.
	 */
	public static final Block POLICE_DESK = block("police_desk",
			BlockBehaviour.Properties.ofFullCopy(Blocks.LODESTONE));
	public static final Block BUILDER_WORKBENCH = block("builder_workbench",
			BlockBehaviour.Properties.ofFullCopy(Blocks.CRAFTING_TABLE));
	/**
	 * Every state of the post gives light level 10, regardless of the lantern's own value.
	 */
	public static final Block LAMPLIGHTER_POST = block("lamplighter_post",
			BlockBehaviour.Properties.ofFullCopy(Blocks.LANTERN).lightLevel(s -> 10));
	public static final Block FEED_TROUGH = block("feed_trough",
			BlockBehaviour.Properties.ofFullCopy(Blocks.HAY_BLOCK));

	public static final Block EXPEDITION_TABLE = block("expedition_table",
			BlockBehaviour.Properties.ofFullCopy(Blocks.CARTOGRAPHY_TABLE));

	public static final Block TOWN_HALL_DESK = block("town_hall_desk",
			BlockBehaviour.Properties.ofFullCopy(Blocks.BOOKSHELF));
	public static final Block APOTHECARY_TABLE = block("apothecary_table",
			BlockBehaviour.Properties.ofFullCopy(Blocks.BREWING_STAND));
	public static final Block SHOP_COUNTER = block("shop_counter",
			BlockBehaviour.Properties.ofFullCopy(Blocks.BARREL));

	/**
	 * A single-item stack with 240 durability; the item's behaviour is in PistolItem.
	 */
	public static final Item PISTOL = new PistolItem(new Item.Properties()
			.stacksTo(1)
			.durability(240)
			.setId(ResourceKey.create(Registries.ITEM, GaldaLix.id("pistol"))));

	public static final ResourceKey<PoiType> POLICE_POI_KEY = poiKey("police_desk");
	public static final ResourceKey<PoiType> BUILDER_POI_KEY = poiKey("builder_workbench");
	public static final ResourceKey<PoiType> SCOUT_POI_KEY = poiKey("lamplighter_post");
	public static final ResourceKey<PoiType> BREEDER_POI_KEY = poiKey("feed_trough");
	public static final ResourceKey<PoiType> EXPLORER_POI_KEY = poiKey("expedition_table");
	public static final ResourceKey<PoiType> MAYOR_POI_KEY = poiKey("town_hall_desk");
	public static final ResourceKey<PoiType> DOCTOR_POI_KEY = poiKey("apothecary_table");
	public static final ResourceKey<PoiType> SHOPKEEPER_POI_KEY = poiKey("shop_counter");

	/** A job-site block and its registry name. */
	public record Entry(String name, Block block) {
	}

	/**
	 * Order matters: verifyIds compares this list with ModContentIds.BLOCK_NAMES using
	 * List.equals.
	 */
	public static final List<Entry> BLOCKS = List.of(
			new Entry("police_desk", POLICE_DESK),
			new Entry("builder_workbench", BUILDER_WORKBENCH),
			new Entry("lamplighter_post", LAMPLIGHTER_POST),
			new Entry("feed_trough", FEED_TROUGH),
			new Entry("expedition_table", EXPEDITION_TABLE),
			new Entry("town_hall_desk", TOWN_HALL_DESK),
			new Entry("apothecary_table", APOTHECARY_TABLE),
			new Entry("shop_counter", SHOP_COUNTER));

	/**
	 * tickets is the PoI's maximum ticket count; the police entry uses -1 to defer to Config.
	 */
	public record Profession(String name, Block site, ResourceKey<PoiType> poi, SoundEvent workSound, int tickets) {
		// A negative ticket count means the configured police desk capacity.
		public int ticketCount() {
			// For example, police (-1) gives policeDeskCapacity, which defaults to 5, while every
			// other profession gives 1. The value is read when called, so the config must be
			// loaded before poiType runs.
			return tickets < 0 ? Config.get().policeDeskCapacity : tickets;
		}
	}

	/**
	 * Must list professions in the same order as PROFESSION_NAMES. Each PoI path must also equal
	 * the block name at the same index, so police pairs with police_desk.
	 */
	public static final List<Profession> PROFESSIONS = List.of(
			new Profession("police", POLICE_DESK, POLICE_POI_KEY, SoundEvents.VILLAGER_WORK_ARMORER, -1),
			new Profession("builder", BUILDER_WORKBENCH, BUILDER_POI_KEY, SoundEvents.VILLAGER_WORK_MASON, 1),
			new Profession("night_scout", LAMPLIGHTER_POST, SCOUT_POI_KEY, SoundEvents.VILLAGER_WORK_CARTOGRAPHER, 1),
			new Profession("breeder", FEED_TROUGH, BREEDER_POI_KEY, SoundEvents.VILLAGER_WORK_SHEPHERD, 1),
			new Profession("explorer", EXPEDITION_TABLE, EXPLORER_POI_KEY, SoundEvents.VILLAGER_WORK_FLETCHER, 1),
			new Profession("mayor", TOWN_HALL_DESK, MAYOR_POI_KEY, SoundEvents.VILLAGER_WORK_LIBRARIAN, 1),
			new Profession("doctor", APOTHECARY_TABLE, DOCTOR_POI_KEY, SoundEvents.VILLAGER_WORK_CLERIC, 1),
			new Profession("shopkeeper", SHOP_COUNTER, SHOPKEEPER_POI_KEY, SoundEvents.VILLAGER_WORK_BUTCHER, 1));

	// The vanilla functional blocks creative tab.
	public static final ResourceKey<CreativeModeTab> FUNCTIONAL_BLOCKS = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
			Identifier.withDefaultNamespace("functional_blocks"));

	private ModContent() {
	}

	/**
	 * Runs three order-sensitive checks and throws IllegalStateException with both lists in the
	 * message, so a reordering or rename stops startup.
	 */
	public static void verifyIds() {
		List<String> blockNames = BLOCKS.stream().map(Entry::name).toList();
		if (!blockNames.equals(ModContentIds.BLOCK_NAMES))
			throw new IllegalStateException("ModContentIds.BLOCK_NAMES is out of step with ModContent.BLOCKS: "
					+ ModContentIds.BLOCK_NAMES + " vs " + blockNames);
		List<String> professionNames = PROFESSIONS.stream().map(Profession::name).toList();
		if (!professionNames.equals(ModContentIds.PROFESSION_NAMES))
			throw new IllegalStateException("ModContentIds.PROFESSION_NAMES is out of step with ModContent.PROFESSIONS: "
					+ ModContentIds.PROFESSION_NAMES + " vs " + professionNames);
		// PoI and job-site block share one path; keep that invariant explicit.
		List<String> poiNames = PROFESSIONS.stream()
				.map(p -> p.poi().identifier().getPath()).toList();
		// Example: if POLICE_POI_KEY used "police" as its path, poiNames would start with "police"
		// against "police_desk" and this check would throw.
		if (!poiNames.equals(ModContentIds.BLOCK_NAMES))
			throw new IllegalStateException("point of interest names no longer match the job-site block names: "
					+ poiNames + " vs " + ModContentIds.BLOCK_NAMES);
	}

	/**
	 * Currently does nothing beyond verifyIds; the professions themselves are built through
	 * profession(Profession).
	 */
	public static void bindProfessions() {
		verifyIds();
	}

	public static BlockItem blockItem(Entry entry) {
		Identifier id = GaldaLix.id(entry.name());
		// The item takes its name from the block's description key, and its ID comes from the
		// entry name.
		return new BlockItem(entry.block(),
				new Item.Properties().useBlockDescriptionPrefix().setId(ResourceKey.create(Registries.ITEM, id)));
	}

	public static PoiType poiType(Profession profession) {
		// Every possible state of the site block counts as this PoI, so orientation or other
		// properties never prevent a match. The final argument is a valid range of 1.
		return new PoiType(ImmutableSet.copyOf(profession.site().getStateDefinition().getPossibleStates()),
				profession.ticketCount(), 1);
	}

    /**
     * professionKey("police") gives galdalix:police in the villager profession registry.
     */
    public static ResourceKey<VillagerProfession> professionKey(String name) {
        return ResourceKey.create(Registries.VILLAGER_PROFESSION, GaldaLix.id(name));
    }

	public static VillagerProfession profession(Profession job) {
		return Professions.profession(job);
	}

	/**
	 * poiKey("police_desk") gives galdalix:police_desk, the same path as the block; verifyIds
	 * relies on this.
	 */
	private static ResourceKey<PoiType> poiKey(String name) {
		return ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, GaldaLix.id(name));
	}

	private static Block block(String name, BlockBehaviour.Properties properties) {
		ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, GaldaLix.id(name));
		return new Block(properties.setId(key));
	}
}
