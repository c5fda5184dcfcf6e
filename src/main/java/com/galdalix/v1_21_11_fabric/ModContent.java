/*
 * Creates the mod's job-site blocks, their POI keys, the pistol item and the profession table as
 * static constants, and provides factory methods that build block items, POI types, profession
 * keys and professions from those entries. Every id goes through GaldaLix.id, so all share the
 * galdalix namespace. Each name is kept twice, here and in ModContentIds, and verifyIds() throws
 * at startup if the lists drift apart or a POI key's name stops matching its block name. Static
 * fields initialise top to bottom, so the blocks and POI keys must stay declared above BLOCKS and
 * PROFESSIONS, which read them.
 */
package com.galdalix.v1_21_11_fabric;

import com.google.common.collect.ImmutableSet;
import com.galdalix.v1_21_11_fabric.combat.PistolItem;
import com.galdalix.v1_21_11_fabric.compat.Professions;

import java.util.List;

import net.minecraft.class_1747;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3852;
import net.minecraft.class_4158;
import net.minecraft.class_4970;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

public final class ModContent {
    // Job-site blocks, one per profession, each copying a vanilla block's properties.
    public static final class_2248 POLICE_DESK = block("police_desk",
            class_4970.class_2251.method_9630(class_2246.field_23261));
    public static final class_2248 BUILDER_WORKBENCH = block("builder_workbench",
            class_4970.class_2251.method_9630(class_2246.field_9980));
    public static final class_2248 LAMPLIGHTER_POST = block("lamplighter_post",
            class_4970.class_2251.method_9630(class_2246.field_16541)
                    .method_9631(state -> 10));
    public static final class_2248 FEED_TROUGH = block("feed_trough",
            class_4970.class_2251.method_9630(class_2246.field_10359));
    public static final class_2248 EXPEDITION_TABLE = block("expedition_table",
            class_4970.class_2251.method_9630(class_2246.field_16336));

    public static final class_2248 TOWN_HALL_DESK = block("town_hall_desk",
            class_4970.class_2251.method_9630(class_2246.field_10504));

    public static final class_2248 APOTHECARY_TABLE = block("apothecary_table",
            class_4970.class_2251.method_9630(class_2246.field_10333));

    public static final class_2248 SHOP_COUNTER = block("shop_counter",
            class_4970.class_2251.method_9630(class_2246.field_16328));

    /**
     * Pairs a block with the id path that blockItem() also uses for its item, so block and item
     * share one id.
     */
    public record Entry(String name, class_2248 block) {}

    /** The pistol: a single item with 240 durability. */
    public static final class_1792 PISTOL = new PistolItem(new class_1792.class_1793()
            .method_7889(1).method_7895(240)
            .method_63686(class_5321.method_29179(class_7924.field_41197, GaldaLix.id("pistol"))));

    // POI keys (the profession's home).
    public static final class_5321<class_4158> POLICE_POI_KEY = poiKey("police_desk");
    public static final class_5321<class_4158> BUILDER_POI_KEY = poiKey("builder_workbench");
    public static final class_5321<class_4158> SCOUT_POI_KEY = poiKey("lamplighter_post");
    public static final class_5321<class_4158> BREEDER_POI_KEY = poiKey("feed_trough");
    public static final class_5321<class_4158> EXPLORER_POI_KEY = poiKey("expedition_table");
    public static final class_5321<class_4158> MAYOR_POI_KEY = poiKey("town_hall_desk");
    public static final class_5321<class_4158> DOCTOR_POI_KEY = poiKey("apothecary_table");
    public static final class_5321<class_4158> SHOPKEEPER_POI_KEY = poiKey("shop_counter");

    // ModContentIds mirrors these names in this order; verifyIds() keeps the two in step.
    public static final List<Entry> BLOCKS = List.of(
            new Entry("police_desk", POLICE_DESK),
            new Entry("builder_workbench", BUILDER_WORKBENCH),
            new Entry("lamplighter_post", LAMPLIGHTER_POST),
            new Entry("feed_trough", FEED_TROUGH),
            new Entry("expedition_table", EXPEDITION_TABLE),
            new Entry("town_hall_desk", TOWN_HALL_DESK),
            new Entry("apothecary_table", APOTHECARY_TABLE),
            new Entry("shop_counter", SHOP_COUNTER));

    // Professions: each names its job-site block, its POI key, its work sound and its ticket count.
    public record Profession(String name, class_2248 site, class_5321<class_4158> poi,
                             class_3414 workSound, int tickets) {
        /** A negative ticket count falls back to the configured police desk capacity. */
        public int ticketCount() { return tickets < 0 ? Config.get().policeDeskCapacity : tickets; }
    }

    /**
     * Police passes -1, so its ticket count is read from Config when ticketCount() runs, not fixed
     * here. With the default policeDeskCapacity of 5, police gets 5 and every other profession
     * gets 1. Order here must match the order of BLOCKS, which verifyIds() checks.
     */
    public static final List<Profession> PROFESSIONS = List.of(
            new Profession("police", POLICE_DESK, POLICE_POI_KEY,
                    class_3417.field_20669, -1),     // uses policeDeskCapacity
            new Profession("builder", BUILDER_WORKBENCH, BUILDER_POI_KEY,
                    class_3417.field_20678, 1),
            new Profession("night_scout", LAMPLIGHTER_POST, SCOUT_POI_KEY,
                    class_3417.field_20671, 1),
            new Profession("breeder", FEED_TROUGH, BREEDER_POI_KEY,
                    class_3417.field_20679, 1),
            new Profession("explorer", EXPEDITION_TABLE, EXPLORER_POI_KEY,
                    class_3417.field_20675, 1),
            new Profession("mayor", TOWN_HALL_DESK, MAYOR_POI_KEY,
                    class_3417.field_20677, 1),
            new Profession("doctor", APOTHECARY_TABLE, DOCTOR_POI_KEY,
                    class_3417.field_20672, 1),
            new Profession("shopkeeper", SHOP_COUNTER, SHOPKEEPER_POI_KEY,
                    class_3417.field_20670, 1));

    public static final class_5321<class_1761> FUNCTIONAL_BLOCKS =
            class_5321.method_29179(class_7924.field_44688,
                    class_2960.method_60656("functional_blocks"));

    private ModContent() {}

    /**
     * The block and profession names are recorded twice: once here, with the real
     * objects, and once as the flat name lists in {@link ModContentIds}. This checks
     * that both agree exactly, in order, and that every POI key is named after its
     * job-site block.
     */
    public static void verifyIds() {
        // List equality is element by element and order-sensitive, so swapping two names fails
        // just as a missing or extra name does.
        List<String> blockNames = BLOCKS.stream().map(Entry::name).toList();
        if (!blockNames.equals(ModContentIds.BLOCK_NAMES)) {
            throw new IllegalStateException(
                    "ModContentIds.BLOCK_NAMES is out of step with ModContent.BLOCKS: "
                            + ModContentIds.BLOCK_NAMES + " vs " + blockNames);
        }
        List<String> professionNames = PROFESSIONS.stream().map(Profession::name).toList();
        if (!professionNames.equals(ModContentIds.PROFESSION_NAMES)) {
            throw new IllegalStateException(
                    "ModContentIds.PROFESSION_NAMES is out of step with ModContent.PROFESSIONS: "
                            + ModContentIds.PROFESSION_NAMES + " vs " + professionNames);
        }
        // Takes the name from each POI key in profession order and compares it with the block
        // names. For example, police comes first, so its key name police_desk must equal
        // BLOCK_NAMES at index 0.
        List<String> poiNames = PROFESSIONS.stream()
                .map(p -> p.poi().method_29177().method_12832()).toList();
        if (!poiNames.equals(ModContentIds.BLOCK_NAMES)) {
            throw new IllegalStateException(
                    "point of interest names no longer match the job-site block names: "
                            + poiNames + " vs " + ModContentIds.BLOCK_NAMES);
        }
    }

    /** Nothing to bind here beyond checking the ids. */
    public static void bindProfessions() {
        verifyIds();
    }

    /** Block item for a block, registered under the same id. */
    public static class_1747 blockItem(Entry entry) {
        class_2960 id = GaldaLix.id(entry.name());
        return new class_1747(entry.block(), new class_1792.class_1793()
                .method_63685()
                .method_63686(class_5321.method_29179(class_7924.field_41197, id)));
    }

    /**
     * Builds the POI type from the full set returned for the site block, copied into an immutable
     * set, and a final argument fixed at 1. The ticket count comes from ticketCount() at call
     * time, so Config must already be loaded for a configured police capacity to apply.
     */
    public static class_4158 poiType(Profession profession) {
        return new class_4158(ImmutableSet.copyOf(profession.site().method_9595().method_11662()),
                profession.ticketCount(), 1);
    }

    /**
     * The same helper register() in ModTrades uses to key trades, so the profession and its trades
     * share one id.
     */
    public static class_5321<class_3852> professionKey(String name) {
        return class_5321.method_29179(class_7924.field_41234, GaldaLix.id(name));
    }

    /** Built by the version-specific compat code. */
    public static class_3852 profession(Profession profession) {
        // Delegates to the per-version compat class.
        return Professions.profession(profession);
    }

    private static class_5321<class_4158> poiKey(String name) {
        return class_5321.method_29179(class_7924.field_41212, GaldaLix.id(name));
    }

    /**
     * The registry key is attached to the properties before the block is constructed, so the block
     * carries its id from the start. This method only creates the block; it does not register it.
     */
    private static class_2248 block(String name, class_4970.class_2251 properties) {
        class_5321<class_2248> key = class_5321.method_29179(class_7924.field_41254, GaldaLix.id(name));
        return new class_2248(properties.method_63500(key));
    }
}
