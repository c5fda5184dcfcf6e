/*
 * Builds the read-only status text shown for a role villager. workstation maps each role to its
 * block, and describe checks a fixed sequence of blocking conditions (baby, asleep, missing or
 * wrong workstation, no village) before switching on the role to report from the RoleState fields
 * its controller keeps. It reads the villager and its RoleState without assigning to either.
 */
package com.galdalix.role;

import com.galdalix.Config;
import com.galdalix.ModContent;

import java.util.Locale;

import net.minecraft.class_1646;
import net.minecraft.class_2248;
import net.minecraft.class_2338;

/**
 * Read-only status lines: every role reports its current behaviour from the live villager state.
 */
public final class RoleStatus {

    private RoleStatus() {}

    /** The workstation block of each role. */
    public static class_2248 workstation(final VillageRole role) {
        // The switch expression has no default, so a constant added to VillageRole without a case
        // here stops the build instead of returning nothing.
        return switch (role) {
            case POLICE -> ModContent.POLICE_DESK;
            case BUILDER -> ModContent.BUILDER_WORKBENCH;
            case NIGHT_SCOUT -> ModContent.LAMPLIGHTER_POST;
            case BREEDER -> ModContent.FEED_TROUGH;
            case EXPLORER -> ModContent.EXPEDITION_TABLE;
            case MAYOR -> ModContent.TOWN_HALL_DESK;
            case DOCTOR -> ModContent.APOTHECARY_TABLE;
            case SHOPKEEPER -> ModContent.SHOP_COUNTER;
        };
    }

    /** The one-line current behaviour, from live state. */
    public static String describe(
            final class_1646 villager, final VillageRole role, final RoleState state) {
        // These checks come before the workstation lookup, so a sleeping or baby villager reports
        // that state even when it has no workstation.
        if (villager.method_6109()) return "baby (roles are adults only)";
        if (villager.method_6113()) return "asleep";
        final class_2338 post = RoleUtil.jobSite(villager, workstation(role));
        // jobSite with an expected block returns null both when nothing is claimed and when the
        // claimed block differs; the second call with null tells those two cases apart. POLICE and
        // MAYOR skip this branch because needsWorkstation excludes them.
        if (post == null && Staffing.needsWorkstation(role)) {
            return RoleUtil.jobSite(villager, null) == null
                    ? "NO WORKSTATION claimed (needs a " + name(workstation(role)) + ")"
                    : "workstation claimed but it is not a " + name(workstation(role));
        }
        // The radius is cast to int for display, so a configured 48.7 shows as 48.
        if (state.village == null) return "NO VILLAGE found (needs a bell or a claimed bed within " + (int) Config.get().villageRadius + " blocks)";
        // From here state.village is non-null, which the BREEDER, MAYOR and DOCTOR cases rely on.
        return switch (role) {
            case POLICE -> state.target != null
                    ? "engaging " + state.target.method_5864().method_5897().getString()
                    : state.golem != null ? "guarding the golem"
                            : "on watch (no golem found)";
            case BUILDER -> {
                if (state.site == null) yield "idle — no build or repair work in range";
                final String what = state.site.isRepair() ? "repairing" : "building";
                // Example: a non-repair site with 12 remaining tasks, 5 blocks carried and a
                // 3-entry scaffold yields "building at <anchor> (12 left, carrying 5, ramp 3)".
                yield what + " at " + state.site.anchor().method_23854() + " (" + state.site.remainingCount()
                        + " left, carrying " + state.carrying
                        + (state.site.hasScaffold() ? ", ramp " + state.site.scaffold().size() : "") + ")";
            }
            case NIGHT_SCOUT -> state.torches > 0
                    ? "lighting (" + state.torches + " torches, " + state.torchesPlaced + " placed tonight)"
                    : "out of torches — restocking";
            case BREEDER -> "tending livestock (feed " + state.feed + ", pens " + state.village.pens().size() + ")";
            case EXPLORER -> state.phase.name().toLowerCase(Locale.ROOT) + " (rations " + state.rations
                    + (state.geared ? ", geared" : ", no gear") + ")";
            case MAYOR -> state.isMayor
                    ? "in office — village priority: " + state.village.priority().name().toLowerCase(Locale.ROOT)
                    : "resigning (this village already has a mayor)";
            case DOCTOR -> {
                final int waiting = state.village.graves().size();
                // A set targetGrave means a revival trip is under way; otherwise the waiting count
                // is reported as pending until dawn.
                yield waiting == 0 ? "no one to revive"
                        : waiting + " awaiting revival" + (state.targetGrave != null ? " (working on one)" : " (waits for dawn)");
            }
            case SHOPKEEPER -> "minding the shop";
        };
    }

    private static String name(final class_2248 block) {
        // Uses the block's display name text.
        return block.method_9518().getString();
    }
}
