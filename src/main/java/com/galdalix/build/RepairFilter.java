/*
 * Decides repairability through checks run in a fixed order: reject null, air or fluid-holding
 * states, then four block classes, then the mod's job blocks, then a set of excluded tags, and
 * only after that accept on any tag in TAGS or any block in BLOCKS. Because every rejection runs
 * first, a block that both matches an excluded tag and appears in TAGS or BLOCKS is still
 * rejected. The class holds only static members.
 */
package com.galdalix.build;

import com.galdalix.ModContent;

import java.util.List;
import java.util.Set;

import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2320;
import net.minecraft.class_2323;
import net.minecraft.class_2343;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3481;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

/**
 * Decides which block states may be queued for repair: blocks from a set
 * of tags or a fixed block list, never the mod's own job blocks or
 * excluded tags.
 */
public final class RepairFilter {
    /** The vanilla sapling block tag. */
    public static final class_6862<class_2248> SAPLINGS =
        class_6862.method_40092(class_7924.field_41254,
            class_2960.method_60656("saplings"));

    /**
     * Any single match accepts the state; reached only after every exclusion has passed.
     */
    private static final List<class_6862<class_2248>> TAGS = List.of(
        class_3481.field_15471,
        class_3481.field_15475,
        class_3481.field_15459,
        class_3481.field_15469,
        class_3481.field_16584,
        class_3481.field_25147,
        class_3481.field_15504,
        class_3481.field_15481,
        class_3481.field_15479,
        class_3481.field_15487);

    /**
     * Fallback list used when no tag in TAGS matched. Set.of throws on duplicate elements, so
     * adding a block twice fails class initialization.
     */
    private static final Set<class_2248> BLOCKS = Set.of(
        class_2246.field_10445, class_2246.field_9989, class_2246.field_10340,
        class_2246.field_10056, class_2246.field_10065, class_2246.field_10360,
        class_2246.field_10115, class_2246.field_10474, class_2246.field_10508,
        class_2246.field_10104, class_2246.field_10033, class_2246.field_10285,
        class_2246.field_9991, class_2246.field_10504, class_2246.field_16541,
        class_2246.field_10336, class_2246.field_10099, class_2246.field_10596,
        class_2246.field_9983, class_2246.field_10194, class_2246.field_10359,
        class_2246.field_16492);

    /**
     * Not instantiable; callers use isRepairable directly.
     */
    private RepairFilter() {
    }

    /** True for a non-air state without fluid whose block or tags qualify. */
    public static boolean isRepairable(class_2680 base) {
        if (base == null || base.method_26215()
            || !base.method_26227().method_15769()) {
            return false;
        }
        class_2248 block = base.method_26204();
        // instanceof also catches subclasses of these four block classes, whatever tags they
        // carry.
        if (block instanceof class_2343 || block instanceof class_2323
            || block instanceof class_2244 || block instanceof class_2320) {
            return false;
        }
        if (block == ModContent.POLICE_DESK
            || block == ModContent.BUILDER_WORKBENCH
            || block == ModContent.LAMPLIGHTER_POST
            || block == ModContent.FEED_TROUGH
            || block == ModContent.EXPEDITION_TABLE
            || block == ModContent.TOWN_HALL_DESK) {
            return false; // the mod's own job blocks
        }
        // Checked before TAGS, so these tags override an inclusion.
        if (base.method_26164(class_3481.field_20341)
            || base.method_26164(SAPLINGS)
            || base.method_26164(class_3481.field_15503)
            || base.method_26164(class_3481.field_20339)
            || base.method_26164(class_3481.field_16443)
            || base.method_26164(class_3481.field_15495)
            || base.method_26164(class_3481.field_29822)
            || base.method_26164(class_3481.field_15466)) {
            return false;
        }
        for (class_6862<class_2248> tag : TAGS) {
            if (base.method_26164(tag)) {
                return true;
            }
        }
        // Reached only when no tag in TAGS matched.
        return BLOCKS.contains(block);
    }
}
