/*
 * Maps each managed role to the workstation block it must claim, and turns a villager plus its
 * `RoleState` into a single status sentence. `describe` checks, in this order, whether the
 * villager is a baby, whether it is asleep, whether it has claimed the right workstation and
 * whether a village is known. Only then does it pick a role-specific sentence from the state
 * fields. It only reads the villager and the state and changes neither.
 */
package com.galdalix.v1_21_11_fabric.role;

import com.galdalix.v1_21_11_fabric.Config;
import com.galdalix.v1_21_11_fabric.ModContent;

import java.util.Locale;

import net.minecraft.class_1646;
import net.minecraft.class_2248;
import net.minecraft.class_2338;

/** Honest, plain-language answers to "what is this villager doing, and why". */
public final class RoleStatus {
    private RoleStatus() {}

    /** The workstation whose claim proves this villager plays the role. */
    public static class_2248 workstation(VillageRole role) {
        // A switch expression over the enum with no default, so adding a `VillageRole` constant
        // fails to compile until it gets a block here.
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

    /** One sentence describing what this villager is doing right now. */
    public static String describe(class_1646 v, VillageRole role, RoleState s) {
        if (v.method_6109()) return "baby (roles are adults only)";
        if (v.method_6113()) return "asleep";
        // Null when nothing is claimed in this dimension, or when the claimed block is not this
        // role's workstation.
        class_2338 post = RoleUtil.jobSite(v, workstation(role));
        // Police and mayors skip this check because `Staffing.needsWorkstation` exempts them. The
        // second `jobSite` call, with no expected block, separates "nothing claimed" from "claimed
        // the wrong block".
        if (post == null && Staffing.needsWorkstation(role)) {
            return RoleUtil.jobSite(v, null) == null
                    ? "NO WORKSTATION claimed (needs a " + name(workstation(role)) + ")"
                    : "workstation claimed but it is not a " + name(workstation(role));
        }
        // Checked before the switch so the BREEDER, MAYOR and DOCTOR branches can dereference
        // `s.village` without a null check.
        if (s.village == null) {
            // The radius is truncated for display, so a configured 48.7 prints as 48.
            return "NO VILLAGE found (needs a bell or a claimed bed within "
                    + (int) Config.get().villageRadius + " blocks)";
        }
        return switch (role) {
            // A current target wins over the golem, and the golem wins over plain watch.
            case POLICE -> s.target != null
                    ? "engaging " + s.target.method_5864().method_5897().getString()
                    : s.golem != null ? "guarding the golem" : "on watch (no golem found)";
            case BUILDER -> {
                if (s.site == null) yield "idle — no build or repair work in range";
                String what = s.site.isRepair() ? "repairing" : "building";
                // For example, a repair site with 12 tasks left, 5 blocks carried and a 3-block
                // scaffold gives "repairing at <pos> (12 left, carrying 5, ramp 3)".
                yield what + " at " + s.site.anchor().method_23854()
                        + " (" + s.site.remainingCount() + " left, carrying " + s.carrying
                        + (s.site.hasScaffold() ? ", ramp " + s.site.scaffold().size() : "")
                        + ")";
            }
            // Any torch count of zero reports restocking, whatever `torchesPlaced` holds.
            case NIGHT_SCOUT -> s.torches > 0
                    ? "lighting (" + s.torches + " torches, " + s.torchesPlaced + " placed tonight)"
                    : "out of torches — restocking";
            case BREEDER -> "tending livestock (feed " + s.feed + ", pens "
                    + s.village.pens().size() + ")";
            // `Locale.ROOT` keeps the lowercased phase stable across default locales, so
            // TRAVELLING always prints as "travelling".
            case EXPLORER -> s.phase.name().toLowerCase(Locale.ROOT)
                    + " (rations " + s.rations + (s.geared ? ", geared" : ", no gear") + ")";
            // `isMayor` false means this villager holds the mayor role but another already holds
            // office.
            case MAYOR -> s.isMayor
                    ? "in office — village priority: "
                            + s.village.priority().name().toLowerCase(Locale.ROOT)
                    : "resigning (this village already has a mayor)";
            case DOCTOR -> {
                int n = s.village.graves().size();
                // Graves are counted across the village, and the suffix only reflects whether this
                // doctor has a grave selected.
                yield n == 0 ? "no one to revive"
                        : n + " awaiting revival" + (s.targetGrave != null ? " (working on one)"
                                : " (waits for dawn)");
            }
            case SHOPKEEPER -> "minding the shop";
        };
    }

    private static String name(class_2248 b) {
        // Uses the block's translated display name resolved to a plain string.
        return b.method_9518().getString();
    }
}
