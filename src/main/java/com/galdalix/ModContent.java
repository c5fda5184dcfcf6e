/*
 * Defines the mod's eight station blocks, the pistol item, one POI key per station, and the
 * professions that work at those stations. Everything is keyed under the galdalix namespace, and a
 * station's block, item and POI share the same path. BLOCKS and PROFESSIONS pair these up for
 * registration, while blockItem, poiType and profession build the objects to register. The POLICE
 * to SHOPKEEPER holders stay null until bindProfessions runs after the professions are in the
 * registry. The police post's capacity comes from config at the moment poiType is called; every
 * other post admits one villager.
 */
package com.galdalix;

import com.google.common.collect.ImmutableSet;
import com.galdalix.combat.PistolItem;

import java.util.List;

/** Custom station blocks, the items that place them, POIs, and professions. */
public final class ModContent {

    /**
     * name is the registry path, so the block's id is galdalix:<name>.
     */
    public record Entry(String name, net.minecraft.class_2248 block) {}

    /**
     * A villager's job station and the POI it provides.
     *
     * @param tickets how many villagers the post admits; a negative value uses
     *     Config.policeDeskCapacity.
     */
    public record Profession(String name, net.minecraft.class_2248 site,
                             net.minecraft.class_5321<net.minecraft.class_4158> poi,
                             net.minecraft.class_3414 workSound, int tickets) {

        /**
         * Police passes -1, so with the default config this returns 5; builder passes 1 and gets
         * 1. The config is read on each call, so the result reflects whatever Config.get() holds
         * at that time.
         */
        public int ticketCount() {
            return tickets < 0 ? Config.get().policeDeskCapacity : tickets;
        }
    }

    private ModContent() {}

    /**
     * Each station is built through block() from a name. That name must equal the one in its
     * BLOCKS entry, so the item id from blockItem matches the block id.
     */
    public static final net.minecraft.class_2248 POLICE_DESK = block("police_desk",
            net.minecraft.class_4970.class_2251.method_9630(net.minecraft.class_2246.field_23261));

    public static final net.minecraft.class_2248 BUILDER_WORKBENCH = block("builder_workbench",
            net.minecraft.class_4970.class_2251.method_9630(net.minecraft.class_2246.field_9980));

    /**
     * The extra property function returns 10 for every state of this block.
     */
    public static final net.minecraft.class_2248 LAMPLIGHTER_POST = block("lamplighter_post",
            net.minecraft.class_4970.class_2251.method_9630(net.minecraft.class_2246.field_16541)
                    .method_9631(state -> 10));

    public static final net.minecraft.class_2248 FEED_TROUGH = block("feed_trough",
            net.minecraft.class_4970.class_2251.method_9630(net.minecraft.class_2246.field_10359));

    public static final net.minecraft.class_2248 EXPEDITION_TABLE = block("expedition_table",
            net.minecraft.class_4970.class_2251.method_9630(net.minecraft.class_2246.field_16336));

    public static final net.minecraft.class_2248 TOWN_HALL_DESK = block("town_hall_desk",
            net.minecraft.class_4970.class_2251.method_9630(net.minecraft.class_2246.field_10504));

    public static final net.minecraft.class_2248 APOTHECARY_TABLE = block("apothecary_table",
            net.minecraft.class_4970.class_2251.method_9630(net.minecraft.class_2246.field_10333));

    public static final net.minecraft.class_2248 SHOP_COUNTER = block("shop_counter",
            net.minecraft.class_4970.class_2251.method_9630(net.minecraft.class_2246.field_16328));

    /**
     * The pistol's settings carry the item key galdalix:pistol, built the same way blockItem
     * builds item keys. It has no Entry and is not part of BLOCKS.
     */
    public static final net.minecraft.class_1792 PISTOL = new PistolItem(new net.minecraft.class_1792.class_1793()
                    .method_7889(1)
                    .method_7895(240)
                    .method_63686(net.minecraft.class_5321.method_29179(net.minecraft.class_7924.field_41197,
                            GaldaLix.id("pistol"))));

    /**
     * Each POI key reuses its station's path, so galdalix:police_desk names both the block and the
     * POI it provides.
     */
    public static final net.minecraft.class_5321<net.minecraft.class_4158> POLICE_POI_KEY = poiKey("police_desk");
    public static final net.minecraft.class_5321<net.minecraft.class_4158> BUILDER_POI_KEY = poiKey("builder_workbench");
    public static final net.minecraft.class_5321<net.minecraft.class_4158> SCOUT_POI_KEY = poiKey("lamplighter_post");
    public static final net.minecraft.class_5321<net.minecraft.class_4158> BREEDER_POI_KEY = poiKey("feed_trough");
    public static final net.minecraft.class_5321<net.minecraft.class_4158> EXPLORER_POI_KEY = poiKey("expedition_table");
    public static final net.minecraft.class_5321<net.minecraft.class_4158> MAYOR_POI_KEY = poiKey("town_hall_desk");
    public static final net.minecraft.class_5321<net.minecraft.class_4158> DOCTOR_POI_KEY = poiKey("apothecary_table");
    public static final net.minecraft.class_5321<net.minecraft.class_4158> SHOPKEEPER_POI_KEY = poiKey("shop_counter");

    /** Set by bindProfessions once the professions are registered. */
    public static net.minecraft.class_6880<net.minecraft.class_3852> POLICE;
    public static net.minecraft.class_6880<net.minecraft.class_3852> BUILDER;
    public static net.minecraft.class_6880<net.minecraft.class_3852> NIGHT_SCOUT;
    public static net.minecraft.class_6880<net.minecraft.class_3852> BREEDER;
    public static net.minecraft.class_6880<net.minecraft.class_3852> EXPLORER;
    public static net.minecraft.class_6880<net.minecraft.class_3852> MAYOR;
    public static net.minecraft.class_6880<net.minecraft.class_3852> DOCTOR;
    public static net.minecraft.class_6880<net.minecraft.class_3852> SHOPKEEPER;

    /** Every station block. */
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
     * Each name feeds professionKey and the translation key entity.minecraft.villager.<name>. It
     * must equal the name passed to professionHolder in bindProfessions and to ModTrades install,
     * or those look up a different key.
     */
    public static final List<Profession> PROFESSIONS = List.of(
            new Profession("police", POLICE_DESK, POLICE_POI_KEY,
                    net.minecraft.class_3417.field_20669, -1),
            new Profession("builder", BUILDER_WORKBENCH, BUILDER_POI_KEY,
                    net.minecraft.class_3417.field_20678, 1),
            new Profession("night_scout", LAMPLIGHTER_POST, SCOUT_POI_KEY,
                    net.minecraft.class_3417.field_20671, 1),
            new Profession("breeder", FEED_TROUGH, BREEDER_POI_KEY,
                    net.minecraft.class_3417.field_20679, 1),
            new Profession("explorer", EXPEDITION_TABLE, EXPLORER_POI_KEY,
                    net.minecraft.class_3417.field_20675, 1),
            new Profession("mayor", TOWN_HALL_DESK, MAYOR_POI_KEY,
                    net.minecraft.class_3417.field_20677, 1),
            new Profession("doctor", APOTHECARY_TABLE, DOCTOR_POI_KEY,
                    net.minecraft.class_3417.field_20672, 1),
            new Profession("shopkeeper", SHOP_COUNTER, SHOPKEEPER_POI_KEY,
                    net.minecraft.class_3417.field_20670, 1));

    /**
     * Builds a key in the block registry from galdalix:<name> and sets it on the properties before
     * construction. The block is only created here, not registered.
     */
    private static net.minecraft.class_2248 block(String name, net.minecraft.class_4970.class_2251 properties) {
        net.minecraft.class_5321<net.minecraft.class_2248> key = net.minecraft.class_5321.method_29179(net.minecraft.class_7924.field_41254, GaldaLix.id(name));
        return new net.minecraft.class_2248(properties.method_63500(key));
    }

    /** Builds the item that places the entry's block. */
    public static net.minecraft.class_1747 blockItem(Entry entry) {
        // The item gets the same galdalix:<name> path as the block, but in the item registry's key
        // space.
        net.minecraft.class_2960 id = GaldaLix.id(entry.name());
        return new net.minecraft.class_1747(entry.block(),
                        new net.minecraft.class_1792.class_1793().method_63685()
                                .method_63686(net.minecraft.class_5321.method_29179(net.minecraft.class_7924.field_41197, id)));
    }

    /** The POI a post provides: every state of the station block, capacity is the ticket count. */
    public static net.minecraft.class_4158 poiType(Profession profession) {
        // All states of the site block are copied into an immutable set, so any state of a station
        // counts as that POI. The capacity is taken once, at this call, from ticketCount.
        return new net.minecraft.class_4158(ImmutableSet.copyOf(profession.site().method_9595().method_11662()),
                profession.ticketCount(), 1);
    }

    public static net.minecraft.class_5321<net.minecraft.class_3852> professionKey(String name) {
        return net.minecraft.class_5321.method_29179(net.minecraft.class_7924.field_41234, GaldaLix.id(name));
    }

    /**
     * Both predicates match only entries whose key is this profession's own POI key; the two sets
     * passed after them are empty.
     */
    public static net.minecraft.class_3852 profession(Profession profession) {
        return new net.minecraft.class_3852(
                net.minecraft.class_2561.method_43471("entity.minecraft.villager." + profession.name()),
                entry -> entry.method_40225(profession.poi()),
                entry -> entry.method_40225(profession.poi()),
                ImmutableSet.of(), ImmutableSet.of(), profession.workSound());
    }

    private static net.minecraft.class_6880<net.minecraft.class_3852> professionHolder(String name) {
        // Fetches the holder from the profession registry by galdalix:<name>, so it relies on that
        // profession already being registered.
        return net.minecraft.class_7923.field_41195.method_46747(professionKey(name));
    }

    private static net.minecraft.class_5321<net.minecraft.class_4158> poiKey(String name) {
        return net.minecraft.class_5321.method_29179(net.minecraft.class_7924.field_41212, GaldaLix.id(name));
    }

    /** Looks up the registered profession holders. */
    public static void bindProfessions() {
        // Must run after the PROFESSIONS entries are registered; until then each of these fields
        // is null.
        POLICE = professionHolder("police");
        BUILDER = professionHolder("builder");
        NIGHT_SCOUT = professionHolder("night_scout");
        BREEDER = professionHolder("breeder");
        EXPLORER = professionHolder("explorer");
        MAYOR = professionHolder("mayor");
        DOCTOR = professionHolder("doctor");
        SHOPKEEPER = professionHolder("shopkeeper");
    }

    /** For the creative Functional blocks tab. */
    public static final net.minecraft.class_5321<net.minecraft.class_1761> FUNCTIONAL_BLOCKS = net.minecraft.class_5321.method_29179(
            net.minecraft.class_7924.field_44688,
            net.minecraft.class_2960.method_60656("functional_blocks"));
}
