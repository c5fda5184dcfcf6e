/*
 * Builds a short, readable status line for a role villager and supplies the workstation block each
 * role claims. describe checks blockers in a fixed order (baby, asleep, missing or wrong
 * workstation, no village) and returns the first that applies. Only when none applies does it pick
 * role-specific text from the RoleState fields. Staffing also uses workstation to look up the
 * matching point-of-interest type.
 */
package com.galdalix.v1_21_8_fabric.role;

import com.galdalix.v1_21_8_fabric.Config;
import com.galdalix.v1_21_8_fabric.ModContent;

import java.util.Locale;

import net.minecraft.class_1646;
import net.minecraft.class_2248;
import net.minecraft.class_2338;

/**
 * Human-readable status of a role villager, naming the specific reason when it
 * cannot work.
 */
public final class RoleStatus {

    private RoleStatus() {
    }

    /** The workstation block each role claims. */
    public static class_2248 workstation(VillageRole role) {
        // The switch has no default, so adding a VillageRole constant without a case here fails to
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

    public static String describe(class_1646 villager, VillageRole role, RoleState s) {
        if (villager.method_6109()) return "baby (roles are adults only)";
        if (villager.method_6113()) return "asleep";
        class_2338 job = RoleUtil.jobSite(villager, workstation(role));
        // Calling jobSite with the expected block returns null both when nothing is claimed and
        // when the claimed block is a different one. The second call, which accepts any block,
        // tells those two cases apart. Police and mayor skip this check because they need no
        // workstation.
        if (job == null && Staffing.needsWorkstation(role))
            return RoleUtil.jobSite(villager, null) == null
                    ? "NO WORKSTATION claimed (needs a " + name(workstation(role)) + ")"
                    : "workstation claimed but it is not a " + name(workstation(role));
        // The cast truncates the configured radius, so a radius of 48.7 is shown as 48.
        if (s.village == null) return "NO VILLAGE found (needs a bell or a claimed bed within "
                + (int) Config.get().villageRadius + " blocks)";

        // The breeder, mayor and doctor branches read s.village without a null check; they rely on
        // the early return above.
        return switch (role) {
            case POLICE -> s.target != null ? "engaging " + s.target.method_5864().method_5897().getString()
                    : s.golem != null ? "guarding the golem"
                    : "on watch (no golem found)";
            case BUILDER -> {
                if (s.site == null) yield "idle \u2014 no build or repair work in range";
                String what = s.site.isRepair() ? "repairing" : "building";
                yield what + " at " + s.site.anchor().method_23854()
                        + " (" + s.site.remainingCount() + " left, carrying " + s.carrying
                        + (s.site.hasScaffold() ? ", ramp " + s.site.scaffold().size() : "") + ")";
            }
            case NIGHT_SCOUT -> s.torches > 0
                    ? "lighting (" + s.torches + " torches, " + s.torchesPlaced + " placed tonight)"
                    : "out of torches \u2014 restocking";
            case BREEDER -> "tending livestock (feed " + s.feed + ", pens "
                    + s.village.pens().size() + ")";
            case EXPLORER -> s.phase.name().toLowerCase(Locale.ROOT)
                    + " (rations " + s.rations + (s.geared ? ", geared" : ", no gear") + ")";
            case MAYOR -> s.isMayor
                    ? "in office \u2014 village priority: "
                    + s.village.priority().name().toLowerCase(Locale.ROOT)
                    : "resigning (this village already has a mayor)";
            case DOCTOR -> {
                // With zero graves nothing else is reported. Otherwise the count is followed by
                // whether targetGrave is currently set.
                int waiting = s.village.graves().size();
                yield waiting == 0 ? "no one to revive"
                        : waiting + " awaiting revival" + (s.targetGrave != null
                        ? " (working on one)" : " (waits for dawn)");
            }
            case SHOPKEEPER -> "minding the shop";
        };
    }

    /**
     * Uses the block's display name rather than its registry id.
     */
    private static String name(class_2248 block) {
        return block.method_9518().getString();
    }
}
