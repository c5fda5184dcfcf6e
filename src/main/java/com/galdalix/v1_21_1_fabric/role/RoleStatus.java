/*
 * Builds a one-line, readable status for a villager in a given role. Checks run from general to
 * specific: baby, asleep, workstation, cached village, and finally a role-specific summary of the
 * `RoleState` fields. `workstation` maps each role to its block, and `Staffing` also uses it to
 * look for free workstations.
 */
package com.galdalix.v1_21_1_fabric.role;

import com.galdalix.v1_21_1_fabric.Config;
import com.galdalix.v1_21_1_fabric.ModContent;

import java.util.Locale;

import net.minecraft.class_1646;
import net.minecraft.class_2248;
import net.minecraft.class_2338;

/**
 * Human-readable brain status for a villager's role, built from the
 * villager's own role state.
 */
public final class RoleStatus {
    private RoleStatus() {}

    /** The workstation block belonging to a role. */
    public static class_2248 workstation(VillageRole role) {
        // The switch expression has no default, so adding a role without a case here fails to
        // compile.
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

    /**
     * The first matching condition wins. For example, a sleeping baby is reported only as "baby".
     */
    public static String describe(class_1646 villager, VillageRole role, RoleState s) {
        if (villager.method_6109()) return "baby (roles are adults only)";
        if (villager.method_6113()) return "asleep";

        // Null when there is no job-site memory, when the memory points to another dimension, or
        // when the block there is not this role's workstation.
        class_2338 job = RoleUtil.jobSite(villager, workstation(role));
        // Police and mayor skip this check. For other roles, a second lookup with no expected
        // block tells "nothing claimed" apart from "claimed the wrong block".
        if (job == null && Staffing.needsWorkstation(role)) {
            class_2338 any = RoleUtil.jobSite(villager, null);
            return any == null
                    ? "NO WORKSTATION claimed (needs a " + name(workstation(role)) + ")"
                    : "workstation claimed but it is not a " + name(workstation(role));
        }
        // Reads the cached village without resolving it again, so this reflects the last lookup
        // result.
        if (s.village == null) {
            return "NO VILLAGE found (needs a bell or a claimed bed within "
                    + (int) Config.get().villageRadius + " blocks)";
        }

        // From here `s.village` is non-null, which lets the breeder, mayor and doctor cases
        // dereference it.
        return switch (role) {
            case POLICE -> {
                // A current target takes precedence over guarding the golem.
                if (s.target != null) yield "engaging " + s.target.method_5864().method_5897().getString();
                if (s.golem != null) yield "guarding the golem";
                yield "on watch (no golem found)";
            }
            case BUILDER -> {
                // With a site, this reads for example "building at 10, 64, -3 (12 left, carrying
                // 4, ramp 3)". The ramp part appears only when the site has a scaffold.
                if (s.site == null) yield "idle — no build or repair work in range";
                String verb = s.site.isRepair() ? "repairing" : "building";
                yield verb + " at " + s.site.anchor().method_23854()
                        + " (" + s.site.remainingCount() + " left, carrying " + s.carrying
                        + (s.site.hasScaffold() ? ", ramp " + s.site.scaffold().size() : "") + ")";
            }
            // Depends only on the torch count, so a scout with zero torches always reads as
            // restocking.
            case NIGHT_SCOUT -> s.torches > 0
                    ? "lighting (" + s.torches + " torches, " + s.torchesPlaced + " placed tonight)"
                    : "out of torches — restocking";
            case BREEDER -> "tending livestock (feed " + s.feed + ", pens "
                    + s.village.pens().size() + ")";
            // The phase name is lowercased, giving for example "travelling (rations 3, geared)".
            case EXPLORER -> s.phase.name().toLowerCase(Locale.ROOT)
                    + " (rations " + s.rations + (s.geared ? ", geared" : ", no gear") + ")";
            // The `isMayor` flag alone chooses between in office and resigning.
            case MAYOR -> s.isMayor
                    ? "in office — village priority: " + s.village.priority().name().toLowerCase(Locale.ROOT)
                    : "resigning (this village already has a mayor)";
            // The grave count gives the number waiting. A chosen target grave means one is in
            // progress; otherwise the text says it waits for dawn.
            case DOCTOR -> {
                int waiting = s.village.graves().size();
                yield waiting == 0 ? "no one to revive"
                        : waiting + " awaiting revival"
                                + (s.targetGrave != null ? " (working on one)" : " (waits for dawn)");
            }
            case SHOPKEEPER -> "minding the shop";
        };
    }

    /**
     * Uses the block's display name text, not its registry id.
     */
    private static String name(class_2248 block) {
        return block.method_9518().getString();
    }
}
