/*
 * Defines the eight job-site blocks, each copying the properties of an existing block, the pistol
 * item, one point-of-interest key per job site, and two lists that tie them together: BLOCKS pairs
 * names with blocks, and PROFESSIONS links each profession to its site block, point-of-interest
 * key, work sound and ticket count. The helpers turn those entries into block items,
 * point-of-interest types, profession keys and professions, and verifyIds checks the lists against
 * ModContentIds. Static fields initialise in textual order, so the blocks and keys must stay
 * declared above the lists that reference them or the lists would hold null.
 */
package com.galdalix.v1_21_8_fabric;

import com.google.common.collect.ImmutableSet;
import com.galdalix.v1_21_8_fabric.combat.PistolItem;
import com.galdalix.v1_21_8_fabric.compat.Professions;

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

/**
 * The mod's content: the eight job-site blocks, the pistol, and the point-of-interest keys and
 * professions that belong to the job sites.
 */
public final class ModContent {

    /**
     * Each block is constructed during class initialisation through block(), which attaches a
     * registry key built from the same name later used in BLOCKS, blockItem and poiKey.
     */
    public static final class_2248 POLICE_DESK = block("police_desk",
            class_4970.class_2251.method_9630(class_2246.field_23261));
    public static final class_2248 BUILDER_WORKBENCH = block("builder_workbench",
            class_4970.class_2251.method_9630(class_2246.field_9980));
    public static final class_2248 LAMPLIGHTER_POST = block("lamplighter_post",
            class_4970.class_2251.method_9630(class_2246.field_16541).method_9631(s -> 10));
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
     * The item key goes into the same registry as the block items made by blockItem, under the
     * name pistol, which matches ModContentIds.PISTOL.
     */
    public static final class_1792 PISTOL = new PistolItem(new class_1792.class_1793()
            .method_7889(1).method_7895(240)
            .method_63686(class_5321.method_29179(class_7924.field_41197, GaldaLix.id("pistol"))));

    /**
     * Each key is named after the job-site block, not the profession, which is what the third
     * check in verifyIds enforces.
     */
    public static final class_5321<class_4158> POLICE_POI_KEY = poiKey("police_desk");
    public static final class_5321<class_4158> BUILDER_POI_KEY = poiKey("builder_workbench");
    public static final class_5321<class_4158> SCOUT_POI_KEY = poiKey("lamplighter_post");
    public static final class_5321<class_4158> BREEDER_POI_KEY = poiKey("feed_trough");
    public static final class_5321<class_4158> EXPLORER_POI_KEY = poiKey("expedition_table");
    public static final class_5321<class_4158> MAYOR_POI_KEY = poiKey("town_hall_desk");
    public static final class_5321<class_4158> DOCTOR_POI_KEY = poiKey("apothecary_table");
    public static final class_5321<class_4158> SHOPKEEPER_POI_KEY = poiKey("shop_counter");

    public record Entry(String name, class_2248 block) {}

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
     * tickets is read through ticketCount rather than directly, so a negative value can defer to
     * configuration.
     */
    public record Profession(String name, class_2248 site, class_5321<class_4158> poi,
            class_3414 workSound, int tickets) {
        /** A negative ticket count stands for the configured police desk capacity. */
        public int ticketCount() {
            // Read at call time: police, declared with -1, gets policeDeskCapacity (5 by default),
            // while every other profession here returns its fixed 1.
            return tickets < 0 ? Config.get().policeDeskCapacity : tickets;
        }
    }

    /**
     * Order matters: verifyIds compares this list position by position with PROFESSION_NAMES and
     * BLOCK_NAMES, so the profession at index i must own the block at BLOCKS index i.
     */
    public static final List<Profession> PROFESSIONS = List.of(
            new Profession("police", POLICE_DESK, POLICE_POI_KEY, class_3417.field_20669, -1),
            new Profession("builder", BUILDER_WORKBENCH, BUILDER_POI_KEY, class_3417.field_20678, 1),
            new Profession("night_scout", LAMPLIGHTER_POST, SCOUT_POI_KEY, class_3417.field_20671, 1),
            new Profession("breeder", FEED_TROUGH, BREEDER_POI_KEY, class_3417.field_20679, 1),
            new Profession("explorer", EXPEDITION_TABLE, EXPLORER_POI_KEY, class_3417.field_20675, 1),
            new Profession("mayor", TOWN_HALL_DESK, MAYOR_POI_KEY, class_3417.field_20677, 1),
            new Profession("doctor", APOTHECARY_TABLE, DOCTOR_POI_KEY, class_3417.field_20672, 1),
            new Profession("shopkeeper", SHOP_COUNTER, SHOPKEEPER_POI_KEY, class_3417.field_20670, 1));

    /** Key of the vanilla "functional_blocks" creative tab. */
    public static final class_5321<class_1761> FUNCTIONAL_BLOCKS =
            class_5321.method_29179(class_7924.field_44688,
                    class_2960.method_60656("functional_blocks"));

    private ModContent() {}

    /**
     * Throws if the name lists in {@link ModContentIds} no longer match the blocks, professions and
     * point-of-interest keys declared here.
     */
    public static void verifyIds() {
        // List equality is order-sensitive, so reordering either side fails the check even when
        // the same names are present.
        List<String> blockNames = BLOCKS.stream().map(Entry::name).toList();
        if (!blockNames.equals(ModContentIds.BLOCK_NAMES)) {
            throw new IllegalStateException("ModContentIds.BLOCK_NAMES is out of step with ModContent.BLOCKS: "
                    + ModContentIds.BLOCK_NAMES + " vs " + blockNames);
        }
        List<String> professionNames = PROFESSIONS.stream().map(Profession::name).toList();
        if (!professionNames.equals(ModContentIds.PROFESSION_NAMES)) {
            throw new IllegalStateException("ModContentIds.PROFESSION_NAMES is out of step with ModContent.PROFESSIONS: "
                    + ModContentIds.PROFESSION_NAMES + " vs " + professionNames);
        }
        // Only the name part of each key's identifier is compared; for example the third entry,
        // night_scout, must carry lamplighter_post to match BLOCK_NAMES at index 2.
        List<String> poiNames = PROFESSIONS.stream().map(p -> p.poi().method_29177().method_12832()).toList();
        if (!poiNames.equals(ModContentIds.BLOCK_NAMES)) {
            throw new IllegalStateException("point of interest names no longer match the job-site block names: "
                    + poiNames + " vs " + ModContentIds.BLOCK_NAMES);
        }
    }

    public static void bindProfessions() {
        // Performs only the consistency check, throwing IllegalStateException before any caller
        // goes on to use mismatched lists.
        verifyIds();
    }

    public static class_1747 blockItem(Entry entry) {
        class_2960 id = GaldaLix.id(entry.name());
        // The item's registry key reuses the block's name, so each block and its item share an
        // identifier in the mod namespace.
        return new class_1747(entry.block(), new class_1792.class_1793().method_63685()
                .method_63686(class_5321.method_29179(class_7924.field_41197, id)));
    }

    public static class_4158 poiType(Profession profession) {
        // The set copies every value listed by the site block's method_9595().method_11662(), and
        // ticketCount() is read once here, so a later change to policeDeskCapacity does not alter
        // a type already built.
        return new class_4158(ImmutableSet.copyOf(profession.site().method_9595().method_11662()),
                profession.ticketCount(), 1);
    }

    public static class_5321<class_3852> professionKey(String name) {
        return class_5321.method_29179(class_7924.field_41234, GaldaLix.id(name));
    }

    /** Creates the villager profession for the given entry through {@link Professions}. */
    public static class_3852 profession(Profession p) {
        return Professions.profession(p);
    }

    private static class_5321<class_4158> poiKey(String name) {
        return class_5321.method_29179(class_7924.field_41212, GaldaLix.id(name));
    }

    private static class_2248 block(String name, class_4970.class_2251 properties) {
        // The key must be attached to the properties before the block is constructed, because the
        // constructor receives only the properties object.
        class_5321<class_2248> key = class_5321.method_29179(class_7924.field_41254, GaldaLix.id(name));
        return new class_2248(properties.method_63500(key));
    }
}
