/*
 * Registers the trade offers of all eight professions in ModContent.PROFESSIONS by building one
 * Table per profession and handing its offers to the vanilla trade map. A Table keeps one list of
 * offers per level, filled through buys and sells. install turns levels 1 to MAX_LEVEL into
 * arrays, keyed by level, under the profession's registry key. The names given to install must
 * match those in PROFESSIONS, since the key is built from them. Level 0 exists only so the level
 * number can serve as the list index, and it is never installed.
 */
package com.galdalix;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Trade offers for the mod's professions, in two levels. Every offer grants 2 experience.
 */
public final class ModTrades {

    /**
     * Table allocates MAX_LEVEL + 1 lists (indices 0 to 2), and install copies only levels 1 to
     * MAX_LEVEL.
     */
    public static final int MAX_LEVEL = 2;

    private ModTrades() {}

    /** Builds each profession's table and installs it into the vanilla trade map. */
    public static void register() {
        // Offers within a level keep the order in which they are added.
        Table police = new Table();
        police.buys(1, net.minecraft.class_1802.field_8620, 4, 12);
        police.sells(1, net.minecraft.class_1802.field_8255, 5, 1, 8);
        police.sells(2, net.minecraft.class_1802.field_8371, 7, 1, 6);
        police.install("police");

        Table builder = new Table();
        builder.buys(1, net.minecraft.class_1802.field_20412, 20, 12);
        builder.buys(1, net.minecraft.class_1802.field_8583, 8, 12);
        builder.sells(2, net.minecraft.class_1802.field_20395, 1, 8, 10);
        builder.sells(2, net.minecraft.class_1802.field_16482, 1, 6, 10);
        builder.install("builder");

        Table scout = new Table();
        scout.buys(1, net.minecraft.class_1802.field_8713, 15, 12);
        scout.sells(1, net.minecraft.class_1802.field_8810, 1, 8, 12);
        scout.sells(2, net.minecraft.class_1802.field_16539, 4, 1, 8);
        scout.install("night_scout");

        Table breeder = new Table();
        breeder.buys(1, net.minecraft.class_1802.field_8861, 20, 12);
        breeder.sells(1, net.minecraft.class_1802.field_8803, 1, 6, 12);
        breeder.sells(2, net.minecraft.class_1802.field_8745, 2, 2, 10);
        breeder.install("breeder");

        Table explorer = new Table();
        explorer.buys(1, net.minecraft.class_1802.field_8600, 32, 12);
        explorer.sells(1, net.minecraft.class_1802.field_8895, 3, 1, 8);
        explorer.sells(2, net.minecraft.class_1802.field_8251, 6, 1, 6);
        explorer.install("explorer");

        Table mayor = new Table();
        mayor.buys(1, net.minecraft.class_1802.field_8407, 24, 12);
        mayor.sells(1, net.minecraft.class_1802.field_16315, 24, 1, 4);
        mayor.sells(2, net.minecraft.class_1802.field_8529, 2, 1, 10);
        mayor.install("mayor");

        Table shopkeeper = new Table();
        // The shopkeeper has three level-1 and two level-2 offers. Its use limits reach 16, above
        // the highest limit of 12 in every other table.
        shopkeeper.buys(1, net.minecraft.class_1802.field_8861, 20, 16);
        shopkeeper.sells(1, net.minecraft.class_1802.field_8229, 1, 6, 16);
        shopkeeper.sells(1, net.minecraft.class_1802.field_8810, 1, 12, 16);
        shopkeeper.sells(2, net.minecraft.class_1802.field_16539, 3, 1, 12);
        shopkeeper.sells(2, net.minecraft.class_1802.field_17534, 6, 1, 4);
        shopkeeper.install("shopkeeper");

        Table doctor = new Table();
        doctor.buys(1, net.minecraft.class_1802.field_8071, 6, 12);
        doctor.sells(1, net.minecraft.class_1802.field_8597, 4, 1, 8);
        doctor.sells(2, net.minecraft.class_1802.field_8463, 12, 1, 4);
        doctor.install("doctor");
    }

    private static final class Table {
        private final List<List<net.minecraft.class_3853.class_1652>> levels = new ArrayList<>();

        Table() {
            for (int level = 0; level <= MAX_LEVEL; level++) levels.add(new ArrayList<>());
        }

        /**
         * A level outside 0 to MAX_LEVEL throws from ArrayList.get, and an offer added at level 0
         * is kept but never installed.
         */
        void buys(int level, net.minecraft.class_1935 item, int count, int maxUses) {
            levels.get(level).add(new net.minecraft.class_3853.class_4161(item, count, maxUses, 2));
        }

        /**
         * Same level bounds as buys; the price comes before the count in both this method's
         * parameters and the offer's constructor.
         */
        void sells(int level, net.minecraft.class_1792 item, int price, int count, int maxUses) {
            levels.get(level).add(new net.minecraft.class_3853.class_4165(
                    item, price, count, maxUses, 2));
        }

        void install(String profession) {
            var key = ModContent.professionKey(profession);
            // The map is built fresh on each call, and every level from 1 to MAX_LEVEL gets an
            // entry, as an empty array when that level has no offers.
            var leveled = new Int2ObjectOpenHashMap<net.minecraft.class_3853.class_1652[]>();
            for (int level = 1; level <= MAX_LEVEL; level++) {
                leveled.put(level, levels.get(level).toArray(new net.minecraft.class_3853.class_1652[0]));
            }
            net.minecraft.class_3853.field_17067.put(key, leveled);
        }
    }
}
